/*
 * Polls for new messages in two ways: a one-minute timer that enqueues a one-off NewMessageWorker
 * on each tick, and a unique WorkManager job repeating every 15 minutes that runs only while a
 * network is connected. start launches both and stop cancels both.
 */
package app.network;

import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.conntections.NewMessageWorker;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ConnectionHelper {

    private static final String TAG = ConnectionHelper.class.getName();

    /**
     * Replaced rather than reused by startTimer, because a cancelled Timer cannot schedule tasks
     * again.
     */
    private static Timer timer = new Timer();
    private static final WorkManager workManager = WorkManager.getInstance(MonarchApplication.getAppContext());

    private static Constraints buildConstraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    private static void enqueuePeriodicWork() {
        final PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(
                NewMessageWorker.class,
                15L, TimeUnit.MINUTES,
                5L, TimeUnit.MINUTES)
                .setConstraints(buildConstraints())
                .build();

        // KEEP leaves an already scheduled job with this name untouched, so repeated start calls
        // do not reset its 15-minute period or its 5-minute flex window.
        workManager.enqueueUniquePeriodicWork("NEW_MESSAGE_WORKER_JOB_ID",
                ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    private static void startTimer() {
        timer.cancel();

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0, 60000L);
    }

    public static void start() {
        Log.v(TAG, "Creation of worker");
        startTimer();
        enqueuePeriodicWork();
    }

    public static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public static void stop() {
        if (workManager != null) {
            // Cancels only the periodic job; one-off requests already queued by timer ticks have
            // no name and still run.
            workManager.cancelUniqueWork("NEW_MESSAGE_WORKER_JOB_ID");
        }
        cancelTimer();
    }

    private static void enqueueOneTimeWork() {
        // No constraints and no unique name: each tick adds a separate request, even when offline.
        final OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(NewMessageWorker.class).build();

        workManager.enqueue(workRequest);
    }

    static void onTimerTick() {
        enqueueOneTimeWork();
    }
}
