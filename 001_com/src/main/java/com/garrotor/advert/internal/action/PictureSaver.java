/*
 * Builds the two dialogs used around saving a picture: a yes/no confirmation and a cancellable
 * progress dialog. Each dialog's actions forward to a small callback interface and then dismiss
 * the dialog.
 */
package com.garrotor.advert.internal.action;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PictureSaver {

    public interface PictureSaveCallback {
        void onPositive();
        void onNegative();
    }

    public interface CancelCallback {
        void onCancelled();
    }

    /**
     * Shows the dialog immediately. Each button calls the callback before dismissing, so callback
     * must be non-null or the click throws.
     */
    public static void showConfirm(Context context, final PictureSaveCallback callback, String message, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onPositive();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onNegative();
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Returns the dialog without showing it; the caller must call show() and later dismiss it.
     */
    public static ProgressDialog showProgress(Context context, final CancelCallback callback, String message, String cancel) {
        ProgressDialog progress = new ProgressDialog(context);

        progress.setMessage(message);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Indeterminate because no progress values are ever set on this dialog.
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        // setCancelable(true) lets back or an outside touch cancel the dialog. That path and the
        // Cancel button both reach onCancelled.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
                dialog.dismiss();
            }
        });

        progress.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancelled();
                dialog.dismiss();
            }
        });

        return progress;
    }
}
