/*
 * Downloads one URL on a background thread into a file it picks inside a given directory and
 * reports the outcome to a single listener. doInBackground streams the response to disk and
 * publishes progress at most every 300 ms. The framework delivers those updates to
 * onProgressUpdate on the UI thread, and the final path to onPostExecute, which becomes
 * progressUpdate, then successful or failed. chooseFile derives a name from the URL and the
 * Content-Type and appends counters until it finds a path that does not exist yet. Any I/O, state
 * or argument exception makes the result null, which the listener receives as failed.
 */
package com.garrotor.advert.internal.mraidtools;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.action.DownloadProgress;
import com.garrotor.advert.internal.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Random;

/* Takes in an image resource url (String) and does the
 * actual downloading, reporting various stages of success.
 *
 */
public class DownloadImageTask extends AsyncTask<Void, DownloadProgress, String> {

   public interface DownloadImageTaskListener {
      public void failed(String url);
      public void successful(String imageFullPath);
      public void progressUpdate(DownloadProgress update);
   }

   private String url;
   private File saveDirectory;
   private DownloadImageTaskListener listener;

   public DownloadImageTask(String url, File saveDirectory,
                            DownloadImageTaskListener listener) {
      this.url = url;
      this.saveDirectory = saveDirectory;
      this.listener = listener;
   }

   /**
    * Returns the absolute path of the saved file, or null on any caught exception; the connection
    * and the input stream are closed in every case.
    */
   protected String downloadImage(Void... params) {
      final int updatePeriodMillis = 300;

      HttpURLConnection connection = null;
      InputStream inputStream = null;

      try {
         connection = AdRequestOptions.openConnection(url, new AdRequestOptions.ConnectionParams());

         double totalLength = -1.0;
         inputStream = connection.getInputStream();
         String host = connection.getURL().getHost();
         String contentLenStr = connection.getHeaderField("Content-Length");
         // A missing or unparsable Content-Length leaves totalLength at -1, and downstream that
         // value means unknown size.
         if (!TextUtils.isEmpty(contentLenStr)) {
            try {
               totalLength = Double.parseDouble(contentLenStr);
            } catch (NumberFormatException e) {}
         }
         File fileAbsolutePath = chooseFile(connection);
         // The first report carries a current size of 0 when the length is known and -1 otherwise,
         // so the notification starts either at a determinate zero or as an indeterminate bar.
         publishProgress(new DownloadProgress(totalLength, totalLength == -1.0 ? -1.0 : 0.0, host, fileAbsolutePath.getName()));

         long lastProgressReportMillis = System.currentTimeMillis();

         double downloadedSize = 0;
         FileOutputStream fileOutput = null;
         try {
            fileOutput = new FileOutputStream(fileAbsolutePath);

            // 1. download, 2. report progress, repeat until end of stream
            byte[] buffer = new byte[4096];
            int bytesRead = inputStream.read(buffer);

            // read returns -1 only at end of stream, so a zero-byte read keeps looping; every
            // chunk is written before any progress is reported.
            while (bytesRead >= 0) {
               downloadedSize += bytesRead;
               fileOutput.write(buffer, 0, bytesRead);

               long timeMillis = System.currentTimeMillis();
               // Updates are throttled so that more than 300 ms must pass between reports; a
               // download that finishes quickly may publish nothing beyond the first report.
               if (timeMillis - lastProgressReportMillis > updatePeriodMillis) {
                  lastProgressReportMillis = timeMillis;
                  publishProgress(new DownloadProgress(totalLength, downloadedSize, host, fileAbsolutePath.getName()));
               }
               bytesRead = inputStream.read(buffer);
            }
         } finally {
            // The output file is closed before the path is returned, so the listener and the media
            // scanner see the complete file.
            if (fileOutput != null)
               fileOutput.close();
         }

         return fileAbsolutePath.toString();
      } catch (IllegalStateException | IllegalArgumentException | IOException e) {
         return null;
      } finally {
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (IOException e) {
               Logger.logDebug("DownloadImageTask - cannot close input stream.");
            }
         }
         if (connection != null) {
            connection.disconnect();
         }
      }
   }

   /**
    * Return a series of files until a free one is found, adding a counter to the name
    * and, from the 20th try on, a random suffix as well.
    * @param connection
    * @return File
    */
   private File chooseFile(HttpURLConnection connection) {
      String name = "";
      String suffix = "";

      // use the last part of the url as base name
      String imageUrl = connection.getURL().toString();
      // The base name is the last URL path segment, for example "cat.jpg" for ".../img/cat.jpg";
      // an empty segment becomes "image".
      if (imageUrl != null) name = new File(imageUrl).getName();

      // check for empty filename
      if (name.equals("")) name = "image";

      // split into name and ext
      int splitPosition = name.lastIndexOf(".");
      // Requiring a position above 0 keeps a name such as ".hidden" whole instead of giving it an
      // empty base name.
      if (splitPosition > 0) {
         suffix = name.substring(splitPosition);
         name = name.substring(0, splitPosition);
      }   

      // ensure correct suffix
      String type = connection.getHeaderField("Content-Type");
      if (!TextUtils.isEmpty(type)) {
         String[] split = type.split(";");
         for (String s : split) {
            String[] typeSplit = s.split("/");
            // The first segment of the form image/x sets the extension; for example, "image/png;
            // charset=x" turns "cat.jpg" into "cat.png". Non-image types leave the URL's extension
            // unchanged.
            if (typeSplit.length == 2 && typeSplit[0].equals("image")) {
               String newSuffix = "." + typeSplit[1];
               if (!suffix.equals(newSuffix)) suffix = newSuffix;
               break;
            }
         }
      }

      // try until a name is found that isn't taken
      File file;
      int counter = 1;
      file = new File(saveDirectory, name + suffix);
      // Existing files are never overwritten: if "cat.png" is taken, "cat-1.png" through
      // "cat-19.png" are tried, and from counter 20 a random part is added, as in
      // "cat-20-abcde.png".
      while(file.exists()) {
         if (counter < 20) 
            file = new File(saveDirectory, name + "-" + counter + suffix);
         else
            file = new File(saveDirectory, name + "-" + counter + "-" + randomSuffix() + suffix);
         counter++;
      }

      return file;
   }

   private String randomSuffix() {
      StringBuilder sb = new StringBuilder();
      Random random = new Random();
      for (int i=0;i<5;i++) {
         // Produces five letters drawn from 'a' to 't', since nextInt(20) returns 0 to 19.
         sb.append((char) ('a' + random.nextInt(20)));
      }
      return sb.toString();
   }

   protected void reportProgress(DownloadProgress... values) {
      // Only the first value is forwarded, because each publishProgress call passes a single
      // DownloadProgress.
      listener.progressUpdate(values[0]);
   }

   protected void deliverResult(String result) {
      super.onPostExecute(result);
      // A cancelled task reports neither success nor failure, so the handler leaves its last
      // notification as it was.
      if (isCancelled()) return;
      if (result != null) {
         // we are sure to have the saved image
         listener.successful(result);
      } else {
         // a general error during download
         listener.failed(url);
      }
   }

   @Override
   protected void onProgressUpdate(DownloadProgress... values) {
      reportProgress(values);
   }

   @Override
   protected void onPostExecute(String result) {
      deliverResult(result);
   }

   @Override
   protected String doInBackground(Void... params) {
      return downloadImage(params);
   }

}
