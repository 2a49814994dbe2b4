/*
 * Asks the system media scanner to scan one path: connect() opens the connection, the scan starts
 * once it is connected, and the connection closes when that scan completes.
 */
package com.garrotor.advert.internal.action;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection scanner;
    private final String path;

    MediaScanClient(Context context, String path) {
        this.path = path;
        this.scanner = new MediaScannerConnection(context, this);
    }

    void connect() {
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }

}
