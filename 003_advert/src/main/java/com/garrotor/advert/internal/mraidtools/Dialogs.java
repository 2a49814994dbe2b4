/*
 * Builds the two dialog kinds used in this package and forwards the user's choice to a
 * caller-supplied listener. A confirmation dialog is built and shown at once, with one button for
 * each listener method. A progress dialog is returned without being shown, so the caller must call
 * show() and later dismiss it. In both cases the listener is invoked before the dialog is
 * dismissed. A null listener therefore fails only when the user acts on the dialog.
 */
package com.garrotor.advert.internal.mraidtools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialogs {

   /**
    * Exactly one of these methods runs per dialog, depending on which button is pressed.
    */
   public interface ConfirmationDialogListener {
      void onConfirmed();

      void onCancel();
   }

   public interface ProgressDialogListener {
      void onCancel();
   }

   /**
    * Shows an alert dialog with a confirm and a cancel button.
    */
   public static void showConfirmationDialog(Context context,
                                             final ConfirmationDialogListener listener, String message,
                                             String confirmText, String cancelText) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(message);
      builder.setPositiveButton(confirmText,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // The listener runs before dismissal, so it sees the dialog still on screen
                  // while it reacts.
                  listener.onConfirmed();
                  dialog.dismiss();
               }
            });
      builder.setNegativeButton(cancelText,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  listener.onCancel();
                  dialog.dismiss();
               }
            });
      // The dialog is shown immediately, so context must be able to host a window, typically an
      // Activity.
      builder.show();
   }

   /**
    * Prepare a cancelable, indeterminate ProgressDialog object.
    */
   public static ProgressDialog createProgressDialog(Context context, final ProgressDialogListener listener,
                                                     String message, String cancelText) {
      // The dialog is only configured here, and the caller decides when to call show().
      ProgressDialog progress = new ProgressDialog(context);
      progress.setMessage(message);
      progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      // Indeterminate mode with the horizontal style gives a moving bar without any progress
      // values to maintain.
      progress.setIndeterminate(true);
      // Cancelable lets the back key cancel the dialog, which reaches the listener through the
      // OnCancelListener below.
      progress.setCancelable(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            listener.onCancel();
            dialog.dismiss();
         }
      });
      // The cancel button reports through the same listener method as back-key cancellation, so
      // the caller treats both the same way.
      progress.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            listener.onCancel();
            dialog.dismiss();
         }
      });
      return progress;
   }

}
