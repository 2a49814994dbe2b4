/*
 * Downloads one URL on a background thread and saves the bytes either to a new file in a directory
 * or to a new document under a storage-access tree URI. The constructor used decides the target:
 * the directory constructor sets only directory, and the context constructor sets only treeUri.
 * doInBackground opens the connection and picks a file name. It streams the body in chunks and
 * publishes progress at most about every 300 ms. It returns the saved file path or document URI,
 * or null on any failure. onPostExecute then calls onSuccess or onFailure on the listener, unless
 * the task was cancelled.
 */
package com.garrotor.advert.internal.action;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.garrotor.advert.internal.AdRequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Random;

public class ImageDownloadTask extends AsyncTask<Void, DownloadProgress, String> {

	/**
	 * These callbacks are reached only through onProgressUpdate and onPostExecute, so AsyncTask
	 * runs them on the main thread.
	 */
	public interface DownloadListener {
		void onProgress(DownloadProgress progress);
		void onSuccess(String path);
		void onFailure(String url);
	}

	private final String url;
	private final DownloadListener listener;
	/**
	 * Exactly one of directory and treeUri is non-null. doInBackground checks treeUri to choose
	 * between a plain file and a document.
	 */
	private File directory;
	private String treeUri;
	/**
	 * Held weakly so the task does not keep the context alive. If it has been collected,
	 * openDocumentStream returns null and the download ends as a failure.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * Set as a side effect of openDocumentStream and read after the copy finishes, to return the
	 * document URI as the result.
	 */
	private Uri savedUri;

	public ImageDownloadTask(String url, File directory, DownloadListener listener) {
		this.url = url;
		this.directory = directory;
		this.listener = listener;
	}

	ImageDownloadTask(Context context, String url, String treeUri, DownloadListener listener) {
		this.contextRef = new WeakReference<>(context);
		this.url = url;
		this.treeUri = treeUri;
		this.listener = listener;
	}



	@Override
	protected String doInBackground(Void... params) {

		// Minimum gap in milliseconds between two progress reports during the copy.
		final long timeBetweenProgress = 300;

		HttpURLConnection conn = null;
		InputStream imageIn = null;

		try {

			final AdRequestOptions.ConnectionParams connectionParams = new AdRequestOptions.ConnectionParams();
			connectionParams.retries = 5;

			conn = AdRequestOptions.openConnection(url, connectionParams);

			imageIn = conn.getInputStream();

			// -1 means the length is unknown. It stays -1 when the Content-Length header is
			// missing or is not a number, such as "abc".
			double contentLength = -1;
			String host = null;

			host = conn.getURL().getHost();

			String contentLengthStr = AdRequestOptions.getHeader(conn, "Content-Length");
			if (!TextUtils.isEmpty(contentLengthStr)) {
				try {
					contentLength = Double.parseDouble(contentLengthStr);
				} catch (NumberFormatException e) {
					contentLength = -1;
				}
			}

			File imageFile=null;
			String filename;
			if(treeUri!=null){
				filename =fileNameFor(conn);
			}else{
				imageFile = uniqueFile(conn);
				filename = imageFile.getName();
			}


			// The first report carries -1 when the length is unknown and 0 when it is known, so a
			// listener can tell the two cases apart. The value is then reset to 0 to count the
			// bytes written.
			double progressValue = contentLength == -1 ? -1 : 0;

			publishProgress(new DownloadProgress[]{new DownloadProgress(contentLength, progressValue, host, filename)});

			long lastTime = System.currentTimeMillis();

			OutputStream imageOut = null;
			progressValue = 0;

			try {
				if(imageFile!=null){
					imageOut = new FileOutputStream(imageFile);
				}else{
					imageOut = openDocumentStream(filename);
				}
				if(imageOut!=null){
					byte[] buffer = new byte[4 * 1024];

					// Copies in 4 KiB chunks until read returns -1. A chunk is reported only if
					// more than 300 ms have passed since the last report, so the final byte count
					// may never be published.
					int len = imageIn.read(buffer);
					while (len >= 0) {
						progressValue += len;
						imageOut.write(buffer, 0, len);
						long new_time = System.currentTimeMillis();
						if(new_time - lastTime > timeBetweenProgress) {
							lastTime = new_time;
							publishProgress(new DownloadProgress[]{new DownloadProgress(contentLength, progressValue, host, filename)});
						}

						len = imageIn.read(buffer);
					}
				}
			} finally {
                // Closing before the result is returned ends the write. An IOException from close
                // reaches the outer catch, and the task then returns null.
                if (imageOut != null) imageOut.close();
			}
            // In directory mode the result is the file path. In tree mode it is the saved document
            // URI, but only if a stream was opened.
            if(imageFile!=null){
                return imageFile.toString();
            }else{
                // Without an opened document stream nothing was saved, so the download failed
                if(imageOut!=null){
                    return savedUri.toString();
                }
            }

		} catch (IllegalStateException e) {
		} catch (IllegalArgumentException e) {
		} catch (IOException e) {
		} finally {
			// Runs on every outcome, so the input stream and the connection are released even
			// after a failure.
			if (imageIn != null) {
				try {
					imageIn.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		return null;
	}

	/**
	 * Takes the base name and extension from the last path segment of the URL string, and lets an
	 * image Content-Type override the extension. Example: ".../photo.jpg" served as "image/png"
	 * gives photo.png. If that file exists, the loop tries photo-1.png through photo-19.png. From
	 * the 20th try on it adds a random suffix, as in photo-20-kbqtd.png.
	 */
	private File uniqueFile(HttpURLConnection conn) {

		String name;
		String sourcedExtension = "";

		String urlPath = conn.getURL().toString();
		if (urlPath != null) {
			name = new File(urlPath).getName();
		} else {
			name = "";
		}
		if (name.equals("")) {
			name = "image";
		}

		// Requiring dotIndex > 0 keeps a name such as ".hidden" whole, with no extension.
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex > 0) {
			sourcedExtension = name.substring(dotIndex);
			name = name.substring(0, dotIndex);
		}

		final String mimeType = AdRequestOptions.getHeader(conn, "Content-Type");
		if (!TextUtils.isEmpty(mimeType)) {
			// Only the first part of the form image/x counts. For example, "image/svg+xml" yields
			// the extension ".svg+xml".
			for (String param : mimeType.split(";")) {
				String[] paramParts = param.split("/");
				if (paramParts.length == 2 && paramParts[0].equals("image")) {
					final String mimeExtension = "." + paramParts[1];
					if (!sourcedExtension.equals(mimeExtension)) {
						sourcedExtension = mimeExtension;
					}
					break;
				}
			}
		}

		File imageFile = new File(directory, name + sourcedExtension);

		int i = 1;
		while (imageFile.exists()) {
			if (i < 20) {
				// Try to reuse the original name
				imageFile = new File(directory, name + "-" + i + sourcedExtension);
			} else {
				// Worst case - use a random name
				imageFile = new File(directory, name + "-" + i + "-" + randomSuffix() + sourcedExtension);
			}

			i++;
		}

		return imageFile;
	}

	/**
	 * Derives the name in the same way as uniqueFile but skips the existence check, because the
	 * document is created through the tree URI and not in a directory.
	 */
	private String fileNameFor(@NonNull HttpURLConnection conn) {

		String name;
		String sourcedExtension = "";

		String urlPath = conn.getURL().toString();
		if (urlPath != null) {
			name = new File(urlPath).getName();
		} else {
			name = "";
		}
		if (name.equals("")) {
			name = "image";
		}

		int dotIndex = name.lastIndexOf('.');
		if (dotIndex > 0) {
			sourcedExtension = name.substring(dotIndex);
			name = name.substring(0, dotIndex);
		}

		final String mimeType = AdRequestOptions.getHeader(conn, "Content-Type");
		if (!TextUtils.isEmpty(mimeType)) {
			for (String param : mimeType.split(";")) {
				String[] paramParts = param.split("/");
				if (paramParts.length == 2 && paramParts[0].equals("image")) {
					final String mimeExtension = "." + paramParts[1];
					if (!sourcedExtension.equals(mimeExtension)) {
						sourcedExtension = mimeExtension;
					}
					break;
				}
			}
		}
		return name+sourcedExtension;

	}

	/**
	 * Splits off the extension to build the MIME type "image/<ext>" and uses the rest as the
	 * display name. "photo.JPG" becomes the name "photo" with type "image/jpeg", and a name
	 * without a dot defaults to jpeg. Any Throwable, including a failed document creation, yields
	 * null.
	 */
	@Nullable
	private OutputStream openDocumentStream(String filename) {
		Context context = contextRef.get();
		if(context!=null) {
			try {
				String extension = "jpeg";
				int dotIndex = filename.lastIndexOf('.');
				if (dotIndex > -1) {
					extension = filename.substring(dotIndex + 1);
					filename = filename.substring(0, dotIndex);
				}
				if (extension.toLowerCase().startsWith("jpg")) {
					extension = "jpeg";
				}
				DocumentFile pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
				DocumentFile newFile = pickedDir.createFile("image/" + extension, filename);
				savedUri = newFile.getUri();
				return context.getContentResolver().openOutputStream(savedUri);
			} catch (Throwable t) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Builds five letters, each drawn from 'a' to 't', because nextInt(20) returns 0 to 19.
	 */
	private String randomSuffix() {

		StringBuilder sb = new StringBuilder();

		Random rand = new Random();

		for(int i = 0; i < 5; i++) {
			int n = rand.nextInt(20);
			sb.append((char)('a' + n));
		}

		return sb.toString();
	}

	@Override
	protected void onProgressUpdate(DownloadProgress... values) {
		// Each publishProgress call passes a single value, so only the first element is forwarded.
		listener.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);

		// A cancelled task reports neither success nor failure.
		if (isCancelled()) {
			return;
		}

		if (s != null) {
			listener.onSuccess(s);
		} else {
			listener.onFailure(url);
		}
	}
}
