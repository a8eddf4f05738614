/*
 * Extends AsyncTaskLoader with an optional periodic reload. onStartLoading, guarded by a lock,
 * forces one load and, when the subclass interval is positive, starts a Timer. Each tick posts to
 * a Handler, which runs onLoadInBackground in a new AsyncTask. onStopLoading and onReset cancel
 * the load and stop the timer. The overridable hooks default to no repeat, duplicate checking on,
 * no old list, and saving to the database.
 */
package com.brisazo.monarch.loaders;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DownloadingLoader<T> extends AsyncTaskLoader<T> {

    public static final int SINGLE_LOCATION_LOADER = 3;
    public static final int LOCATION_GROUP_CONTENER_LOADER=2;
    public static final int BREADCRUMB_LOADER = 4;
    public static final int LOCATION_GROUP_LOADER = 6;
    public static final int DRIVER_LOADER = 1;
    public static final int BREADCRUMB_FRESHENER_LOADER = 5;

    private static final String TAG = DownloadingLoader.class.getName();
    private Timer downloaderTimer;
    private TimerTask downloaderTimerTask;
    /**
     * Makes repeated onStartLoading calls do nothing until onStopLoading clears the flag.
     */
    private boolean loadingStarted = false;
    private final Object loadingStartedLock = new Object();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the loader, and
     * timer ticks are posted there.
     */
    private final Handler downloaderHandler = new Handler();

    public DownloadingLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    /**
     * The interval is in minutes; a value of zero or less disables repeating.
     */
    protected float getDownloadingContinuouslyInterval() {
        return -1f;
    }

    protected boolean checkDoubledRecordsFlag() {
        return true;
    }

    protected List getOldListOfAllElements() {
        return null;
    }

    protected boolean saveInDB() {
        return true;
    }

    private void startDownloaderTimer() {
        Log.d(TAG, "[downloading] startDownloaderTimer");
        float interval = getDownloadingContinuouslyInterval();
        // Any previous timer is cancelled first, so at most one timer runs per loader.
        stopDownloaderTimer();

        if (interval <= 0.0f) {
            return;
        }

        downloaderTimer = new Timer();
        initializeDownloaderTimerTask();
        // interval is given in minutes
        downloaderTimer.schedule(downloaderTimerTask, (int) (interval * 60000), (int) (interval * 60000));
    }

    private void stopDownloaderTimer() {
        Log.d(TAG, "[downloading] stopDownloaderTimer");
        if (downloaderTimer != null) {
            downloaderTimer.cancel();
            downloaderTimer = null;
        }
    }

    @Override
    public void deliverResult(T data) {
        // Results are dropped after a reset or while the loader is stopped.
        if ((!isReset()) && isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        Log.d(TAG, "[downloading] onCanceled");
        stopDownloaderTimer();
    }

    @Override
    protected void onStartLoading() {
        synchronized (loadingStartedLock) {
            if (!loadingStarted) {
                loadingStarted = true;
                Log.d(TAG, "[downloading] interval value " + getDownloadingContinuouslyInterval());
                if (getDownloadingContinuouslyInterval() > 0.0f) {
                    Log.d(TAG, "[downloading] Start Downloading Continously");
                    startDownloaderTimer();
                }
                forceLoad();
            }
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
        synchronized (loadingStartedLock) {
            loadingStarted = false;
            Log.d(TAG, "[downloading] Loader Stopped");
            stopDownloaderTimer();
        }
    }

    /**
     * Hops from the Timer thread to the Handler's thread before starting the AsyncTask, which
     * Android expects to be executed from the main thread.
     */
    private void initializeDownloaderTimerTask() {
        downloaderTimerTask = new TimerTask() {
            public void run() {
                downloaderHandler.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "[downloading] download by Timer");
                        new AsyncTask<Void, Void, Void>() {
                            protected final Void doInBackground(Void... params) {
                                onLoadInBackground();
                                return null;
                            }
                        }.execute();
                    }
                });
            }
        };
    }
}
