package app.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brisazo.monarch.activities.DownloadingActivity;

import app.fleet.AnimationUtils;

/**
 * Tracks whether the fragment has passed Z0 once, so ready callbacks can wait for it and later
 * passes reach onFragmentResumed.
 */
public abstract class BaseListFragment extends Fragment {

    private boolean fragmentCreated = false;
    private ReadyCallback pendingCallback;

    @Override
    public void Y0(Bundle state) {
        super.Y0(state);
        // Saved so a recreated fragment does not treat its next Z0 as the first.
        state.putBoolean("FRAGMENT_WAS_CREATED",fragmentCreated);
    }

    @Override
    public void Z0() {
        super.Z0();
        // A callback queued by runWhenReady runs once, on the first Z0 after it was queued.
        if (pendingCallback != null) {
            pendingCallback.onReady();
            pendingCallback = null;
        }
        // The first Z0 only marks the fragment created; every later one calls onFragmentResumed.
        if (fragmentCreated)
            onFragmentResumed();
        else
            fragmentCreated = true;
    }

    public void runWhenReady(ReadyCallback callback) {
        if (fragmentCreated) {
            callback.onReady();
        } else {
            // Only one callback is kept; a newer one replaces an older one that has not run yet.
            pendingCallback = callback;
        }
    }

    public void onFragmentResumed() {
        // Called from Z0 on every call after the first
    }

    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored from the state written in Y0, defaulting to false.
            fragmentCreated = savedInstanceState.getBoolean("FRAGMENT_WAS_CREATED", false);
        }
    }

    public String getTitle(Context context) {
        // Return the desired title for the fragment
        return null;
    }

    protected DownloadingActivity getDownloadingActivity() {
        return (DownloadingActivity) u();
    }

    public boolean isRefreshable() {
        return false;
    }

    public void runWhenLoaded(AnimationUtils.AnimationEndListener listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    public void runAfterHide(AnimationUtils.AnimationEndListener listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    public interface ReadyCallback {
        void onReady();
    }
}
