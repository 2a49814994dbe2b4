/*
 * Fetches one URL on a background thread with an Apache HttpClient and streams the body into a new
 * file in the given directory. doInBackground takes the final request's host, the size from
 * Content-Length and a non-clashing file name. It then copies the body in 4 KB chunks while
 * publishing throttled progress. On the main thread, progress goes to the listener, and the result
 * ends in onFinished with the saved path or onFailed with the original URL.
 */
package com.garrotor.advert.internal.actions;

import android.os.AsyncTask;

import com.garrotor.advert.internal.HttpClientFactory;
import com.garrotor.advert.internal.action.DownloadProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class DownloadTask extends AsyncTask<Void, DownloadProgress, String> {

  private DownloadListener callback;
  private String url;
  private File directory;

  public DownloadTask(String url, File cacheDirectory, DownloadListener callback) {
    this.url = url;
    this.directory = cacheDirectory;
    this.callback = callback;
  }

  @Override
  protected String doInBackground(Void... p) {
    HttpClient httpclient = HttpClientFactory.createHttpClient();
    HttpEntity entity = null;
    // reported holds the time of the last progress event, and reportInterval limits events to
    // about one per 300 ms.
    long reported = 0;
    int reportInterval = 300;

    try {
      HttpGet httpget = new HttpGet(url);
      HttpContext context = new BasicHttpContext();
      HttpResponse response = null;

      response = httpclient.execute(httpget, context);
      entity = response.getEntity();
      if (entity == null) {
        return null;
      }

      InputStream is = null;
      double total = -1;

      is = entity.getContent();
      HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
      String hostName = currentReq.getURI().getHost();

      Header lengthHeader = response.getFirstHeader("Content-Length");
      if (lengthHeader != null) {
        try {
          // A missing or unparsable header leaves total at -1, meaning the size is unknown.
          total = Double.parseDouble(lengthHeader.getValue());
        } catch (NumberFormatException e) {
          // no op
        }
      }

      File saveFile = resolveFile(currentReq.getURI().toString(), response);
      // The first event reports 0 of total, or -1 for both when the size is unknown.
      publishProgress(new DownloadProgress(total, total == -1 ? -1 : 0, hostName, saveFile.getName()));

      reported = System.currentTimeMillis();

      FileOutputStream dest = null;
      try {
        dest = new FileOutputStream(saveFile);
        byte[] tmp = new byte[4096];

        int l;
        double downloaded = 0;
        l = is.read(tmp);

        while (l >= 0) {
          downloaded += l;
          dest.write(tmp, 0, l);

          long now = System.currentTimeMillis();
          // For example, if reads arrive 100 ms apart, an event is published only once more than
          // 300 ms have passed, so roughly every fourth read.
          if (now - reported > reportInterval) {
            reported = now;
            publishProgress(new DownloadProgress(total, downloaded, hostName, saveFile.getName()));
          }

          l = is.read(tmp);
        }

      } finally {
        if (dest != null) {
          dest.close();
        }
      }

      // Every caught exception falls through to return null, which onPostExecute turns into
      // onFailed; any partly written file stays on disk.
      return saveFile.toString();
    } catch (IllegalStateException e) {
      // no-op
    } catch (java.lang.IllegalArgumentException e) {
      // no-op
    } catch (ClientProtocolException e) {
      // no-op
    } catch (IOException e) {
      // no-op
    } finally {
      // Consuming the entity releases the connection even after an error, and a failure while
      // doing so is ignored.
      if (entity != null) {
        try {
          entity.consumeContent();
        } catch (IOException e) {
        }
      }
    }

    return null;
  }

  private File resolveFile(String url, HttpResponse response) {
    String filename = "";
    String extension = "";
    if (url != null) {
      File file = new File(url);
      filename = file.getName();
    }

    // sanity checks
    if (filename.equals("")) {
      filename = "image";
    }

    // separate extension to its own variable
    int index = filename.lastIndexOf(".");
    // index > 0 keeps a name whose only dot comes first, such as .png, whole as the base name.
    if (index > 0) {
      extension = filename.substring(index);
      filename = filename.substring(0, index);
    }

    Header typeHeader = response.getFirstHeader("Content-Type");
    if (typeHeader != null) {
      // The first part of the form image/subtype replaces the URL's extension, so image/png turns
      // cat.jpg into cat.png. Non-image types keep the URL's extension.
      String[] parts = typeHeader.getValue().split(";");
      for (String p : parts) {
        String[] ct = p.split("/");
        if (ct.length == 2 && ct[0].equals("image")) {
          String newExt = "." + ct[1];
          if (!extension.equals(newExt)) {
             extension = newExt;
          }
          break;
        }
      }
    }


    // find non-existent name
    File res = new File(directory, filename + extension);

    int counter = 1;
    // Taken names are tried as -1 up to -19. From 20 on, a random five-letter suffix is added as
    // well, and the loop continues until a free name is found.
    while (res.exists()) {
      if (counter < 20) {
        res = new File(directory, filename + "-" + counter + extension);
      } else {
        res = new File(directory, filename + "-" + counter + "-" + randomSuffix() + extension);
      }

      counter++;
    }

    return res;
  }

  private String randomSuffix() {
    StringBuilder builder = new StringBuilder();
    Random rnd = new Random();

    for(int i = 0; i < 5; i++) {
      // nextInt(20) yields lowercase letters a through t.
      int c = 97 + rnd.nextInt(20);
      builder.append((char)c);
    }

    return builder.toString();
  }

  @Override
  protected void onProgressUpdate(DownloadProgress ... params) {
    DownloadProgress p = params[0];
    callback.onProgress(p);
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    // A cancelled task calls neither listener method.
    if (isCancelled()) {
      return;
    }

    if (result != null) {
      callback.onFinished(result);
    } else {
      callback.onFailed(url);
    }
  }

  public interface DownloadListener {

    void onFailed(String message);
    void onFinished(String result);
    void onProgress(DownloadProgress progress);
  }
}
