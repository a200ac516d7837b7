/*
 * Builds and immediately shows AlertDialogs for one-button notices, two-button confirmations and
 * option lists. The shorter overloads all funnel into the five-argument showSimpleAlert, which
 * fixes the title and an "OK" button.
 */
package com.cybevex.barcodr.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleAlert {

    /**
     * With a null listener the button only dismisses the dialog.
     */
    public static void showSimpleAlert(Context ctx, String title, String message, String buttonTitle, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTitle, listener)
                .show();
    }

    public static void showSimpleAlert(Context ctx, String title, String message, String buttonTitle) {
        showSimpleAlert(ctx, title, message, buttonTitle, null);
    }

    public static void showWarningAlert(Context ctx, String message) {
        // The title and button text are fixed Portuguese strings rather than resources.
        showSimpleAlert(ctx, "Atenção", message, "OK");
    }

    public static void showErrorAlert(Context ctx, String message) {
        showSimpleAlert(ctx, "Erro", message, "OK");
    }

    public static void showConfirmAlert(Context ctx, String title, String message, String okTitle, DialogInterface.OnClickListener listener,
                                                String cancelTitle, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okTitle, listener)
                .setNegativeButton(cancelTitle, cancelListener)
                .show();
    }

    /**
     * Labels come from the platform's yes/no strings; the negative button has no listener, so it
     * only closes the dialog.
     */
    public static void showConfirmAlertYesOrNo(Context ctx, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Unlike the other methods, this uses the support-library builder; the listener receives the
     * tapped option's index in options, and the neutral cancel button only dismisses.
     */
    public static void showOptionsDialog(Context context, String title, DialogInterface.OnClickListener onClickListener, String... options) {
        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setNeutralButton(android.R.string.cancel, null)
                .setItems(options, onClickListener)
                .show();

    }
}
