package io.ralvobex.navcode.Utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

/**
 * One ProgressDialog shared across the whole app.
 */
public class MyProgressDialog {

    private static ProgressDialog pDialog = null;

    //private constructor
    private MyProgressDialog() {
    }

    /**
     * A dialog made for another context (a screen that may be gone) is dismissed and replaced, so
     * the dialog shows on the calling screen. While it is showing, the new message is not applied.
     */
    public static void showProgressDialog(Context mContext, String msg) {
        if (pDialog != null && ((ContextWrapper) pDialog.getContext()).getBaseContext() != mContext) {
            dismissProgressDialog();
            pDialog = null;
        }
        if (pDialog == null)
            pDialog = new ProgressDialog(mContext);

        if (!pDialog.isShowing()){
            pDialog.setMessage(msg);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * The dialog is reset to null if it was showing, even when its window is already gone, so the
     * next show builds one for the new context. Errors are only logged.
     */
    public static void dismissProgressDialog() {
        try {
            if (pDialog != null ){
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        }catch (Exception e) {
            Log.d("dismissProgressDialog", "dismissProgressDialog: "+e);
            pDialog = null;
        }

    }
}
