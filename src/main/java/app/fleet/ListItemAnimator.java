/*
 * Fades and slides RecyclerView rows in when they first appear and out on exit, staggering rows by
 * adapter position so that each animation ends 450 ms after it is started. animateForPosition
 * remembers the furthest position already animated, so rows revisited while scrolling are shown at
 * once instead of animating again. Reversed mode tracks the lowest position instead. Every public
 * entry point does nothing, or resets the view, when AnimationUtils.animationsEnabled is false.
 */
package app.fleet;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import io.sentry.android.core.SentryLogcatAdapter;

public class ListItemAnimator {
    private boolean reversed = false;
    private int lastPosition = -1;

    public ListItemAnimator() {
    }

    public ListItemAnimator(String key) {
        // Any key containing "REVERSED" selects reversed tracking; a null key throws
        // NullPointerException.
        if (key.contains("REVERSED")) {
            reversed = true;
        }
    }

    private static ViewPropertyAnimator resetZ(ViewPropertyAnimator animator) {
        return animator.translationZ(0);
    }

    private static ViewPropertyAnimator transferElevation(View view, ViewPropertyAnimator animator) {
        // Moves the view's elevation into the animation: the combined height is read, the view is
        // flattened, and translationZ is animated back up to that height.
        float z = view.getElevation() + view.getTranslationZ();

        view.setElevation(0);
        view.setTranslationZ(0);

        return animator.translationZ(z);
    }

    private static void animateIn(View view, int position) {
        if (view.getAnimation() != null) {
            return;
        }

        // Worked timing: position 0 gives timeStart 360, duration 450 and delay 0; position 2
        // gives 180, 270 and 180; position 6 gives 90, 180 and 270. Delay plus duration is always
        // 450, so later rows start later and run shorter.
        int timeStart = (int) (360f / ((position + 2) / 2f));
        int duration = timeStart + 90;
        int delay = 360 - timeStart;

        SentryLogcatAdapter.d(ListItemAnimator.class.getName(), "anim " + delay + " / " + duration + " = 450");

        view.setAlpha(0);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the animation is started on one layout pass only.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                view.setTranslationY(AnimationUtils.slideOffset);

                transferElevation(view,
                        view
                                .animate()
                                .setDuration(duration)
                                .setStartDelay(delay)
                                .setInterpolator(new DecelerateInterpolator())
                                .alpha(1)
                                .translationY(0)
                                .setListener(new AnimationUtils.AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        view.setTranslationY(0);
                                    }
                                }));
            }
        });
    }

    private static void animateOut(View view, int position) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        // mainTime is 90 and startDelay 360; position 0 runs 450 ms with no delay, and position 2
        // runs 270 ms after a 180 ms delay.
        int mainTime = (int) (450 * 0.2);

        int startDelay = 450 - mainTime;
        int expectedTime = (int) (startDelay / ((position + 2) / 2f));

        // setListener(null) clears the end listener left by animateIn, which would otherwise reset
        // translationY to 0 when this exit slide ends.
        resetZ(
                view
                        .animate()
                        .setDuration(mainTime + expectedTime)
                        .setStartDelay(startDelay - expectedTime)
                        .setInterpolator(new AccelerateInterpolator())
                        .alpha(0)
                        .setListener(null)
                        .translationY(-AnimationUtils.slideOffset));
    }

    public static void animateEntry(View view, int position) {
        if (!AnimationUtils.animationsEnabled) {
            AnimationUtils.resetView(view);
        } else {
            animateIn(view, position);
        }
    }

    public void animateForPosition(RecyclerView recyclerView, RecyclerView.ViewHolder holder, int position) {
        if (!AnimationUtils.animationsEnabled) {
            return;
        }

        if (!MapUtils.isLastItemVisible(recyclerView)) {
            return;
        }

        if (reversed) {
            if (lastPosition < 0) {
                lastPosition = position;
            }

            // The first call seeds lastPosition, so that row animates; after that only positions
            // at or below the lowest seen animate. For example, seeded at 20, row 19 animates and
            // row 21 is shown at once.
            if (position <= lastPosition) {
                animateIn(holder.itemView, position);
                lastPosition = position;
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setAlpha(1);
                holder.itemView.setTranslationY(0);
            }

        } else {
            if (position > lastPosition) {
                animateIn(holder.itemView, position);
                lastPosition = position;
            } else {
                // Rows that are not animated are forced fully visible, since a recycled view may
                // still carry alpha 0 or an offset from an earlier animation.
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setAlpha(1);
                holder.itemView.setTranslationY(0);
            }
        }
    }

    public void animateExit(View view, int position) {
        if (!AnimationUtils.animationsEnabled) {
            return;
        }

        animateOut(view, position);
    }
}
