/*
 * Shows a short toast from an Activity, from any Context, or with no Context at all. The toast is
 * shown on the UI thread when the activity can show it now: it is not finishing, not changing
 * configuration and, for a BaseActivity, resumed. Otherwise the message goes to AppBroadcasts
 * after 1000 ms. The Context variants first walk the ContextWrapper chain to find an Activity.
 */
package app.fleet;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import base.BaseActivity;

public final class ToastHelper {

    public static void showToast(final Activity activity, final int messageId) {
        // 0 is never a valid resource id, so it means there is no message.
        if (messageId == 0) {
            return;
        }

        if (activity == null) {
            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one, so these delayed paths need a Looper thread.
            new Handler().postDelayed(() -> showToastLater(messageId), 1000);
        } else if (activity.isFinishing() || activity.isChangingConfigurations() || ((activity instanceof BaseActivity) && !((BaseActivity) activity).isActivityResumed())) {
            // The string is resolved from the activity only when the delayed task runs.
            new Handler().postDelayed(() -> showStringLater(activity, messageId), 1000);
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                showInside(activity, activity.getString(messageId));
            } else {
                activity.runOnUiThread(() -> showToastOnUi(activity, messageId));
            }
        }
    }

    public static void showText(final Activity activity, final String message) {
        if (!MapUtils.isNotBlank(message)) {
            return;
        }

        // Unlike showToast, a null activity and an unavailable one take the same delayed path
        // here.
        if (activity == null || activity.isFinishing() || activity.isChangingConfigurations() || ((activity instanceof BaseActivity) && !((BaseActivity) activity).isActivityResumed())) {
            new Handler().postDelayed(() -> showTextLater(message), 1000);
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                showInside(activity, message);
            } else {
                activity.runOnUiThread(() -> showTextOnUi(activity, message));
            }
        }
    }

    public static void showToastInContext(final Context context, final int messageId) {
        if (context == null) {
            return;
        }

        Context current = context;

        // For example, a ContextThemeWrapper around an Activity is resolved on the second step. An
        // Application ends at a base context that is not a ContextWrapper, so the fallback runs.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                showToast((Activity) current, messageId);
                return;
            }

            current = ((ContextWrapper) current).getBaseContext();
        }

        new Handler().postDelayed(() -> showToastFallback(messageId), 1000);
    }

    public static void showTextInContext(final Context context, final String message) {
        if (context == null) {
            return;
        }

        Context current = context;

        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                showText((Activity) current, message);
                return;
            }

            current = ((ContextWrapper) current).getBaseContext();
        }

        new Handler().postDelayed(() -> showTextFallback(message), 1000);
    }

    private static void showInside(final Activity activity, final String message) {
        if (message != null && !message.isEmpty() && activity != null) {
            // Checked again because a task posted with runOnUiThread may run after the activity
            // has left the resumed state; the rerouted text finds no Activity in the application
            // context and reaches the fallback after 1000 ms.
            if (activity instanceof BaseActivity && !((BaseActivity) activity).isActivityResumed()) {
                Log.i("TOAST_HELPER_TAG", "showInside toast for dead activity: " + message);
                showTextInContext(activity.getApplicationContext(), message);
            } else {
                Log.i("TOAST_HELPER_TAG", "showInside toast: " + message);
                // Using the application context keeps the toast from holding a reference to the
                // activity.
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void showTextFallback(String message) {
        AppBroadcasts.showToast(message);
    }

    private static void showToastFallback(int messageId) {
        AppBroadcasts.showToastFromResource(messageId);
    }

    private static void showTextLater(final String message) {
        AppBroadcasts.showToast(message);
    }

    private static void showTextOnUi(final Activity activity, final String message) {
        showInside(activity, message);
    }

    private static void showToastLater(final int messageId) {
        AppBroadcasts.showToastFromResource(messageId);
    }

    private static void showStringLater(final Activity activity, final int messageId) {
        AppBroadcasts.showToast(activity.getString(messageId));
    }

    private static void showToastOnUi(final Activity activity, final int messageId) {
        showInside(activity, activity.getString(messageId));
    }
}
