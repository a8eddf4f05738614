/*
 * Stops ConnectionHelper on any broadcast it receives, without reading the intent;
 * NewMessageWorker registers one shared instance on each run.
 */
package com.brisazo.monarch.conntections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.network.ConnectionHelper;

class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectionHelper.stop();
    }
}
