package app.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brisazo.monarch.activities.DownloadingActivity;

import app.fleet.AnimationUtils;

/**
 * Tracks whether the fragment has passed onStart once, so ready callbacks can wait for it and later
 * passes reach onFragmentResumed.
 */
public abstract class BaseListFragment extends Fragment {

    private boolean fragmentCreated = false;
    private ReadyCallback pendingCallback;

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved so a recreated fragment does not treat its next onStart as the first.
        state.putBoolean("FRAGMENT_WAS_CREATED",fragmentCreated);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A callback queued by runWhenReady runs once, on the first onStart after it was queued.
        if (pendingCallback != null) {
            pendingCallback.onReady();
            pendingCallback = null;
        }
        // The first onStart only marks the fragment created; every later one calls onFragmentResumed.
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
        // Called from onStart on every call after the first
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored from the state written in onSaveInstanceState, defaulting to false.
            fragmentCreated = savedInstanceState.getBoolean("FRAGMENT_WAS_CREATED", false);
        }
    }

    public String getTitle(Context context) {
        // Return the desired title for the fragment
        return null;
    }

    protected DownloadingActivity getDownloadingActivity() {
        return (DownloadingActivity) getActivity();
    }

    public boolean isRefreshable() {
        return false;
    }

    public void runWhenLoaded(AnimationUtils.AnimationEndListener2 listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    public void runAfterHide(AnimationUtils.AnimationEndListener2 listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    public interface ReadyCallback {
        void onReady();
    }
}
