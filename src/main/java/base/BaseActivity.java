/*
 * Implemented by activities; the interface has no state of its own.
 */
package base;

/**
 * An activity that can tell whether it is between onResume and onPause, so toasts and dialogs
 * are shown only on a live screen.
 */
public interface BaseActivity {
    boolean isActivityResumed();
}
