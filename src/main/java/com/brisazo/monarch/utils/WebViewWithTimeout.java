/*
 * Loads a page and runs a callback once if the page has not reached full progress within a given
 * time. A single-thread scheduler ticks every pollIntervalMs off the main thread, and each tick
 * posts a check to the main looper. The check advances elapsedMs and either stops polling once
 * progress hits 100 or, past the limit, stops polling and runs the callback. The scheduler
 * reference and the counter are shared state: a null scheduler means polling is stopped. A plain
 * loadUrl and cancelTimeout both stop any running poll.
 */
package com.brisazo.monarch.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebViewWithTimeout extends WebView {

    private static final String TAG = WebViewWithTimeout.class.getSimpleName();

    private ScheduledExecutorService scheduler;
    private final int pollIntervalMs = 500;
    private int elapsedMs = 0;

    public WebViewWithTimeout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shutting the executor down stops further periodic ticks. Resetting elapsedMs makes the next
     * load count from zero.
     */
    private void stopPolling() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = null;
        elapsedMs = 0;
    }

    private void postTimeoutCheck(int maxTimeOutMs, final Runnable doOnTimeout) {
        // WebView state such as getProgress belongs to the UI thread, so the scheduler thread only
        // posts the check and never reads the view itself.
        Handler mainHandler = new Handler(Looper.getMainLooper()); //Runnable containing the UI work
        mainHandler.post(() -> checkTimeout(maxTimeOutMs, doOnTimeout));
    }

    /**
     * The counter grows before the check. With maxTimeOutMs 2000 the callback runs once, on the
     * fourth tick, and polling stops there; ticks already posted then do nothing.
     */
    private void checkTimeout(int maxTimeOutMs, final Runnable doOnTimeout) {
        if (scheduler == null) return;
        Log.d(TAG, "timeout counter: " + elapsedMs);
        elapsedMs += pollIntervalMs;
        // A finished page ends polling without calling the callback.
        if (getProgress() >= 100) {
            stopPolling();
        } else if (elapsedMs >= maxTimeOutMs) {
            stopPolling();
            doOnTimeout.run();
        }
    }

    private void startPolling(int maxTimeOutMs, final Runnable doOnTimeout) {
        // The initial delay is 0, so the first check is posted at once.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> onPollTick(maxTimeOutMs, doOnTimeout), 0, pollIntervalMs, TimeUnit.MILLISECONDS);
    }

    public void loadUrlWithTimeout(String url, int maxTimeOutMs, final Runnable doOnTimeout) {
        // The load is issued first and any earlier poll is replaced, so a timeout from a previous
        // page cannot fire against this one.
        super.loadUrl(url);
        stopPolling(); //stop prev polls
        startPolling(maxTimeOutMs, doOnTimeout);
    }

    @Override
    public void loadUrl(String url) {
        // A load without a timeout cancels whatever timeout is pending.
        stopPolling();
        super.loadUrl(url);
    }

    private void onPollTick(int maxTimeOutMs, final Runnable doOnTimeout) {
        postTimeoutCheck(maxTimeOutMs, doOnTimeout);
    }

    public void cancelTimeout() {
        stopPolling();
    }
}
