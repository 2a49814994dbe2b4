package com.garrotor.advert.internal.actions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

  /**
   Shows a confirmation dialog
   @param context Context to use for dialog
   @param listener Callback functor for confirm/abort
   @param message Message text for dialog
   @param ok Confirm button label
   @param cancel Abort button label
   */
  public static void showConfirmDialog(Context context, final ConfirmDialogListener listener, String message, String ok, String cancel) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(message);
    // Each button calls the listener before dismissing, so listener must not be null.
    builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        listener.onPositive();
        dialog.dismiss();
      }
    });

    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        listener.onNegative();
        dialog.dismiss();
      }
    });

    // Built and shown at once with no handle returned, so only the buttons or a cancel close it.
    builder.show();
  }

  /**
   Creates a progress dialog
   @param context Context to use for dialog
   @param listener Callback for progress dialog
   @param message Message text for dialog
   @param cancel Abort button label
   */
  public static ProgressDialog createProgressDialog(Context context, final ProgressCancelListener listener, String message, String cancel) {
    // Returned unshown; the caller shows it and dismisses it when the work ends.
    ProgressDialog d = new ProgressDialog(context);

    d.setMessage(message);
    d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // Indeterminate because no progress values are ever set on this dialog.
    d.setIndeterminate(true);
    d.setCancelable(true);
    // A back press and the Cancel button both end in onProgressCancelled, so the listener cannot
    // tell them apart.
    d.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        listener.onProgressCancelled();
        dialog.dismiss();
      }
    });

    d.setButton(ProgressDialog.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        listener.onProgressCancelled();
        dialog.dismiss();
      }
    });

    return d;
  }

  public interface ConfirmDialogListener {

    void onPositive();

    void onNegative();
  }

  public interface ProgressCancelListener {

    void onProgressCancelled();
  }
}
