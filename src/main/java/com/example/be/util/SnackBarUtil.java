package com.example.be.util;

import android.content.Context;

import com.example.be.bewebview.Webview;
import com.nispok.snackbar.Snackbar;

public class SnackBarUtil {
    /**
     * The snackbar is attached to Webview.mActivity, not to the passed context.
     */
    public static void showSnackBar(Context context,String str){
       Snackbar.with(context).text(str).show(Webview.mActivity);
    }
}
