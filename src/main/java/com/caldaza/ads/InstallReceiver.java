/*
 * Broadcast receiver that posts to the install-check URL when it gets the Play Store
 * install-referrer action.
 */
package com.caldaza.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldaza.ads.utils.Constants;
import com.caldaza.ads.utils.NetUtils;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Calling equalsIgnoreCase on the constant makes a null action give false instead of
            // throwing.
            if ("com.android.vending.INSTALL_REFERRER".equalsIgnoreCase(intent.getAction())) {
                NetUtils.postAsyc(context, Constants.URL_CHECK_INSTALL, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
