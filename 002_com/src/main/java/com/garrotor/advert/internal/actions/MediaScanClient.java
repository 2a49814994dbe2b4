/*
 * Asks the media scanner to index one file. connect binds the scanner, the connected callback
 * requests a scan with no MIME type, and completion disconnects, so each instance serves a single
 * scan.
 */
package com.garrotor.advert.internal.actions;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

  private MediaScannerConnection connection;
  private String filePath;

  public MediaScanClient(Context context, String filePath) {
    this.filePath = filePath;
    this.connection = new MediaScannerConnection(context, this);
  }

  public void connect() {
    connection.connect();
  }

  @Override
  public void onMediaScannerConnected() {
    connection.scanFile(filePath, null);
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    connection.disconnect();
  }
}
