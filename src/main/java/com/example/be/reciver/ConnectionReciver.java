/*
 * Reacts to each delivered broadcast by checking connectivity. When offline it shows a snackbar
 * and calls Webview.mActivity.Login(), otherwise loginNetwork(). Both branches rely on
 * Webview.mActivity already being set.
 */
package com.example.be.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.be.bewebview.R;
import com.example.be.bewebview.Webview;
import com.example.be.util.SnackBarUtil;
import com.example.be.util.Validate;

public class ConnectionReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (!Validate.isNetworkConnected(context)) {
            SnackBarUtil.showSnackBar(context, context.getString(R.string.network_not_available));
            Webview.mActivity.Login();
        }else {
            Webview.mActivity.loginNetwork();
        }
    }

}
