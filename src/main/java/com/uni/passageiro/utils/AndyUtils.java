/*
 * Keeps one static progress dialog. Removing it dismisses the dialog if showing and always clears
 * the reference, so repeated calls do nothing more.
 */
package com.uni.passageiro.utils;

import android.app.Dialog;

public class AndyUtils {
    private static Dialog mProgressDialog;

    public static void removeCustomProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }
}
