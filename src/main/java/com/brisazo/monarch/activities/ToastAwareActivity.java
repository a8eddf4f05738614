/*
 * Base activity that shows toasts from local SHOW_TOAST broadcasts and reports whether it is
 * resumed through isActivityResumed. The receiver is registered in onCreate and unregistered in
 * onDestroy. If creation or pausing throws IllegalStateException, the exception is logged through
 * Sentry and the activity keeps running.
 */
package com.brisazo.monarch.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.sentry.android.core.SentryLogcatAdapter;

import app.fleet.ToastHelper;

import base.BaseActivity;

public abstract class ToastAwareActivity extends AppCompatActivity implements BaseActivity {
    private static final String LOG_TAG = ToastAwareActivity.class.getName();

    /**
     * Set true after super.onResume and false at the start of onPause.
     */
    private boolean resumed = false;

    /**
     * Only a non-null, non-empty MESSAGE_STRING extra is shown; anything else is ignored.
     */
    private final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().getString("MESSAGE_STRING") != null && !intent.getExtras().getString("MESSAGE_STRING").isEmpty()) {
                ToastHelper.showText(ToastAwareActivity.this, intent.getExtras().getString("MESSAGE_STRING"));
            }
        }
    };


    public void registerToastReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("SHOW_TOAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(toastReceiver, filter);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The receiver is registered only when the first super.onCreate succeeds. The retry path
        // below does not register it.
        try {
            super.onCreate(savedInstanceState);
            registerToastReceiver();
        } catch (final IllegalStateException e) {
            SentryLogcatAdapter.e(LOG_TAG, "onCreate: Received error on activity creation", e);

            try {
                // retry without the saved state
                super.onCreate(null);
            } catch (IllegalStateException ex) {
                // A second failure is only logged, and the activity goes on without a saved state.
                SentryLogcatAdapter.e(LOG_TAG, "onCreate: Received error on activity creation - already created", ex);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterToastReceiver();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the activity reads as not resumed even if pausing
        // throws.
        resumed = false;

        try {
            super.onPause();
        } catch (final IllegalStateException e) {
            SentryLogcatAdapter.e(LOG_TAG, "onPause: Unable to pause activity", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    public void unregisterToastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver);
    }

    @Override
    public boolean isActivityResumed() {
        return resumed;
    }
}
