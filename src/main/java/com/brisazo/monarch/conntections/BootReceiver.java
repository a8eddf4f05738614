/*
 * Starts ConnectionHelper each time any broadcast reaches this receiver, after logging it; the
 * intent's action is not checked, so every broadcast it is registered for triggers a start.
 */
package com.brisazo.monarch.conntections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.network.ConnectionHelper;

public class BootReceiver extends BroadcastReceiver {

    private final static String TAG = BootReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "boot received #conn");
        ConnectionHelper.start();
    }
}
