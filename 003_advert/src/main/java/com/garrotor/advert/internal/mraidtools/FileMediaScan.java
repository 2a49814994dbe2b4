/*
 * Asks the system media scanner to index a single file. The constructor creates the connection,
 * connect() starts binding, and onMediaScannerConnected then scans the path with a null MIME type,
 * so the type is inferred from the file extension. When onScanCompleted arrives, the connection
 * disconnects itself, so callers only need to call connect() once.
 */
package com.garrotor.advert.internal.mraidtools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FileMediaScan implements MediaScannerConnection.MediaScannerConnectionClient {

   private MediaScannerConnection scannerConnection;
   private String filePath;

   public FileMediaScan(Context appContext, String filePath) {
      super();
      this.filePath = filePath;
      this.scannerConnection = new MediaScannerConnection(appContext, this);
   }

   /**
    * Connects to the media scanner.
    */
   public void connect() {
      scannerConnection.connect();
   }

   @Override
   public void onMediaScannerConnected() {
      // Scanning can only start after the connection is established, which is why it runs in this
      // callback and not in connect().
      scannerConnection.scanFile(filePath, null);
   }

   @Override
   public void onScanCompleted(String path, Uri uri) {
      // scan complete, disconnect
      scannerConnection.disconnect();
   }

}
