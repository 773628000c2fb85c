package io.ralvobex.navcode.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import io.ralvobex.navcode.R;

/**
 * The app's two alert forms: a question with OK and Cancel, and a notice with OK.
 */
public class MyAlertDialog {

    private MyAlertDialog() {
    }

    /**
     * OK runs onConfirm; Cancel only closes the dialog.
     */
    public static void confirmAlert(Context context, String title, String message, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onConfirm)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void simpleAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
