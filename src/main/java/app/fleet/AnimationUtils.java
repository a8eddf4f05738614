/*
 * Wraps ViewPropertyAnimator, ValueAnimator and ObjectAnimator behind static helpers for fading,
 * sliding, resizing and moving views. The public methods are thin aliases that fill in defaults
 * and funnel into fade, slide and resize. fade and slide attach a finisher that sets the end
 * visibility and then calls the caller's listener, while resize changes layout params frame by
 * frame through setSize. The static switches are read on every call, so turning animationsEnabled
 * off affects only animations started afterwards. All calls touch views and so belong on the main
 * thread.
 */
package app.fleet;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

/**
 * The app's view animations. Every helper honours animationsEnabled: when it is false the view
 * jumps to the end state at once and the end listener is still called.
 *
 * Slides take (delay, duration, direction) to move a view in and (delay, direction, duration) to
 * move it out. The direction "UP" or "DOWN" moves the view by slideOffset that way, any other
 * direction only fades it. A view moved out is left INVISIBLE.
 */
public class AnimationUtils {

    /** The animations switch of the settings screen, stored as SETTINGS_SET_ANIMATIONS_PREF. */
    public static boolean animationsEnabled = true;

    /** Distance in px a sliding view travels; set to 150 dp at start. */
    public static int slideOffset;

    /** Whether map camera moves animate. */
    public static boolean animateCamera = true;

    /**
     * The default length in ms for fades, slides, height changes, translateY and elevation.
     */
    private static final int DURATION = 300;
    /**
     * The tilt in degrees about the X axis used by animateRotation: a view slides in from this
     * angle and out to its negative.
     */
    private static final float ROTATION = 30f;
    /**
     * One interpolator instance serves every animation, since AccelerateDecelerateInterpolator
     * keeps no state between calls.
     */
    private static final TimeInterpolator EASE = new AccelerateDecelerateInterpolator();

    /**
     * Called when an animation has ended.
     */
    public interface AnimationEndListener2 {
        void onAnimationEnd();
    }

    /**
     * An Animator listener that only needs onAnimationEnd(). A chained listener, when given, runs
     * after it.
     */
    public abstract static class AnimationEndListener implements Animator.AnimatorListener, AnimationEndListener2 {
        /**
         * The listener chained after this one's own onAnimationEnd(); null ends the chain.
         */
        private final AnimationEndListener2 next;

        public AnimationEndListener() {
            this(null);
        }

        public AnimationEndListener(AnimationEndListener2 next) {
            this.next = next;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        /**
         * Runs the subclass's end work first so that, for example, a view is already GONE when the
         * chained listener sees it.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            onAnimationEnd();
            end(next);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * A null-tolerant call, used wherever the caller's listener is optional.
     */
    private static void end(AnimationEndListener2 listener) {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    /**
     * Every ViewPropertyAnimator helper gets the same start delay, duration and EASE from here.
     * Each caller sets the listener itself because the view's animator keeps the last one set.
     */
    private static ViewPropertyAnimator animator(View view, int delay, int duration) {
        return view.animate().setStartDelay(delay).setDuration(duration).setInterpolator(EASE);
    }

    /**
     * Ends a fade or slide: a view faded out fully gets endVisibility (an animation taken over by
     * a newer one leaves it alone), then the listener runs.
     */
    private static AnimationEndListener finisher(final View view, final int endVisibility, AnimationEndListener2 listener) {
        return new AnimationEndListener(listener) {
            @Override
            public void onAnimationEnd() {
                // An end visibility of VISIBLE never changes anything, which is how fade-ins and
                // setViewVisible keep the view's visibility.
                if (endVisibility != View.VISIBLE && view.getAlpha() == 0f) {
                    view.setVisibility(endVisibility);
                }
            }
        };
    }

    private static void fade(View view, int delay, int duration, float alpha, int endVisibility, AnimationEndListener2 listener) {
        // A fade-in of a hidden view starts from alpha 0 so it does not flash at its old alpha; a
        // view already VISIBLE fades from whatever alpha it has.
        if (alpha > 0 && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
        }
        AnimationEndListener finisher = finisher(view, endVisibility, listener);
        if (!animationsEnabled) {
            // A running animation is cancelled first so it cannot overwrite the jump to the end
            // state afterwards.
            view.animate().cancel();
            view.setAlpha(alpha);
            // Calling the Animator overload with null runs the finisher and then the chained
            // listener, just as at a real end.
            finisher.onAnimationEnd(null);
            return;
        }
        animator(view, delay, duration).alpha(alpha).setListener(finisher);
    }

    private static void slide(View view, int delay, int duration, String direction, float rotation, boolean in,
                              AnimationEndListener2 listener) {
        // Positive translationY is downward, so "UP" starts an incoming view slideOffset below its
        // place and sends an outgoing one slideOffset above it. For example, with slideOffset 300,
        // "UP" in goes from translationY 300 to 0, and "UP" out goes from the current place to
        // -300.
        float shift = "UP".equals(direction) ? slideOffset : "DOWN".equals(direction) ? -slideOffset : 0;
        // Only a slide-in sets a start state; a slide-out animates from the view's current alpha,
        // translation and rotation.
        if (in) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(0);
            view.setTranslationY(shift);
            view.setRotationX(rotation);
        }
        float alpha = in ? 1 : 0;
        float translation = in ? 0 : -shift;
        float rotationX = in ? 0 : -rotation;
        // Slides always end INVISIBLE rather than GONE, so the view keeps its space in the layout.
        // For slide-ins, the finisher's alpha test keeps the view visible.
        AnimationEndListener finisher = finisher(view, View.INVISIBLE, listener);
        if (!animationsEnabled) {
            view.animate().cancel();
            view.setAlpha(alpha);
            view.setTranslationY(translation);
            view.setRotationX(rotationX);
            finisher.onAnimationEnd(null);
            return;
        }
        animator(view, delay, duration).alpha(alpha).translationY(translation).rotationX(rotationX).setListener(finisher);
    }

    /**
     * Animates a layout size (the height, or the width) from one px value to another. A growing
     * view is shown first.
     */
    private static void resize(final View view, final boolean width, int from, int to, int duration,
                               TimeInterpolator interpolator, final AnimationEndListener2 listener) {
        // The view is shown before sizing so a GONE view takes part in the animation; a shrinking
        // view keeps its current alpha.
        view.setVisibility(View.VISIBLE);
        if (to > from) {
            view.setAlpha(1);
        }
        if (!animationsEnabled) {
            // With animations off, the size jumps straight to the target and the listener runs
            // before resize returns.
            setSize(view, width, to);
            end(listener);
            return;
        }
        // The from size is applied before the start so the first frame does not jump from the
        // view's old size.
        setSize(view, width, from);
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator != null ? interpolator : EASE);
        animator.addUpdateListener(update -> setSize(view, width, (Integer) update.getAnimatedValue()));
        // The empty subclass exists only to reach the chained listener, which runs when the
        // ValueAnimator ends.
        animator.addListener(new AnimationEndListener(listener) {
            @Override
            public void onAnimationEnd() {
            }
        });
        animator.start();
    }

    private static void setSize(View view, boolean width, int px) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params is left as it is, and resize still runs its listener.
        if (params == null) {
            return;
        }
        if (width) {
            params.width = px;
        } else {
            params.height = px;
        }
        // setLayoutParams is called again so the changed size leads to a new layout.
        view.setLayoutParams(params);
    }

    // region fades

    public static void fadeIn(View view) {
        // A plain fade at the default duration; the view ends VISIBLE and opaque.
        fade(view, 0, DURATION, 1, View.VISIBLE, null);
    }

    public static void fadeIn(View view, int delay, int duration, String direction, AnimationEndListener2 listener) {
        // Despite the fade name, this is a slide-in: with "UP" or "DOWN" the view also moves by
        // slideOffset.
        slide(view, delay, duration, direction, 0, true, listener);
    }

    /** Fades the view out and leaves it INVISIBLE. */
    public static void fadeOut(View view) {
        fadeOut(view, false);
    }

    /** Fades the view out and leaves it GONE, or INVISIBLE when gone is false. */
    public static void fadeOut(View view, boolean gone) {
        fade(view, 0, DURATION, 0, gone ? View.GONE : View.INVISIBLE, null);
    }

    public static void fadeOut(View view, int delay, int duration, String direction) {
        // A slide-out, which ends INVISIBLE whatever the direction.
        slide(view, delay, duration, direction, 0, false, null);
    }

    public static void fadeOutView(View view) {
        fadeOut(view, false);
    }

    /** Fades the view out (it stays INVISIBLE), then calls the listener. */
    public static void fadeOutThen(View view, AnimationEndListener2 listener) {
        fade(view, 0, DURATION, 0, View.INVISIBLE, listener);
    }

    /** Fades the view out to GONE, then calls the listener. */
    public static void hideAnimated(View view, AnimationEndListener2 listener) {
        fade(view, 0, DURATION, 0, View.GONE, listener);
    }

    /** Fades the view out of sight, GONE or INVISIBLE, then calls the listener. */
    public static void animateVisibility(View view, boolean gone, AnimationEndListener2 listener) {
        fade(view, 0, DURATION, 0, gone ? View.GONE : View.INVISIBLE, listener);
    }

    public static void animateVisibility(View view, boolean gone) {
        animateVisibility(view, gone, null);
    }

    /** Fades the view in (visible) or out (alpha 0) without changing its visibility or layout. */
    public static void setViewVisible(View view, boolean visible) {
        fade(view, 0, DURATION, visible ? 1 : 0, View.VISIBLE, null);
    }

    public static void hideView(View view) {
        hideView(view, true);
    }

    public static void hideView(View view, boolean gone) {
        fadeOut(view, gone);
    }

    public static void showWithAnimation(View view) {
        fadeIn(view);
    }

    public static void showProgress(View progressBar) {
        fadeIn(progressBar);
    }

    public static void hideProgress(View progressBar) {
        // Progress bars are left GONE so they give up their space.
        fadeOut(progressBar, true);
    }

    /** Blinks the view three times; its visibility stays as it is. */
    public static void startFlashing(View view) {
        if (!animationsEnabled) {
            // With animations off, the view is only made opaque, without any blink.
            view.setAlpha(1);
            return;
        }
        // Keyframes 1, 0.2 and 1 over 600 ms, played once and repeated twice: three blinks, about
        // 1.8 s in all, ending opaque.
        ObjectAnimator flash = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.2f, 1f);
        flash.setDuration(600);
        flash.setRepeatCount(2);
        flash.start();
    }

    // endregion

    // region immediate visibility

    public static void show(View view) {
        // Alpha is reset too, since a faded-out view would otherwise become VISIBLE but stay
        // transparent.
        view.setAlpha(1);
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        hide(view, true);
    }

    public static void hide(View view, boolean gone) {
        view.setVisibility(gone ? View.GONE : View.INVISIBLE);
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Puts a row back to its resting state: visible, opaque, not moved. */
    public static void resetView(View view) {
        // Cancels first so a running fade or slide cannot move the row again after it is reset.
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1);
        view.setTranslationY(0);
    }

    // endregion

    // region slides

    public static void animateIn(View view, AnimationEndListener2 listener) {
        // An empty direction matches neither "UP" nor "DOWN", so this only fades in.
        slide(view, 0, DURATION, "", 0, true, listener);
    }

    public static void animateIn(View view, int delay, int duration, String direction, AnimationEndListener2 listener) {
        slide(view, delay, duration, direction, 0, true, listener);
    }

    public static void animateOut(View view, int delay, String direction, int duration, AnimationEndListener2 listener) {
        slide(view, delay, duration, direction, 0, false, listener);
    }

    public static void animateOut(View view, int delay, String direction, int duration) {
        animateOut(view, delay, direction, duration, null);
    }

    /** Slides the view in while it turns about its horizontal axis. */
    public static void animateRotation(View view, int delay, int duration, String direction) {
        slide(view, delay, duration, direction, ROTATION, true, null);
    }

    /** Slides the view out while it turns about its horizontal axis. */
    public static void animateRotation(View view, int delay, String direction, int duration) {
        slide(view, delay, duration, direction, ROTATION, false, null);
    }

    /**
     * Despite its name, this slides the view out.
     */
    public static void animateSlide(View view, int delay, String direction, int duration, AnimationEndListener2 listener) {
        animateOut(view, delay, direction, duration, listener);
    }

    public static void animateHeaderIn(View view, int delay, int duration, String direction, AnimationEndListener2 listener) {
        animateIn(view, delay, duration, direction, listener);
    }

    public static void animateHeaderOut(View view, int delay, String direction, int duration, AnimationEndListener2 listener) {
        animateOut(view, delay, direction, duration, listener);
    }

    public static void animateViewIn(View view, int delay, int duration, String direction) {
        animateIn(view, delay, duration, direction, null);
    }

    public static void animateViewOut(View view, int delay, String direction, int duration) {
        animateOut(view, delay, direction, duration, null);
    }

    /** Shows the view, sliding it up into place. */
    public static void reveal(View view) {
        // 450 ms is longer than the default 300, with the view rising slideOffset px into place.
        animateIn(view, 0, 450, "UP", null);
    }

    // endregion

    // region sizes and positions

    /**
     * Animates the height from one px value to another; from -1 takes the current height, to -1
     * collapses to 0. At the end the view is GONE when hideAtEnd, and wraps its content when
     * wrapAtEnd.
     */
    public static void animateHeight(final View view, int from, int to, final AnimationEndListener2 listener,
                                     final boolean hideAtEnd, final boolean wrapAtEnd, int duration, boolean decelerate) {
        resizeHeight(view, from, to, listener, hideAtEnd, wrapAtEnd, duration, decelerate ? new DecelerateInterpolator() : null);
    }

    public static void animateHeight(View view, int from, int to, AnimationEndListener2 listener, boolean hideAtEnd) {
        animateHeight(view, from, to, listener, hideAtEnd, false, DURATION, false);
    }

    public static void animateExpand(View view, int from, int to, AnimationEndListener2 listener, boolean hideAtEnd,
                                     boolean wrapAtEnd) {
        animateHeight(view, from, to, listener, hideAtEnd, wrapAtEnd, DURATION, false);
    }

    private static void resizeHeight(final View view, int from, int to, final AnimationEndListener2 listener,
                                     final boolean hideAtEnd, final boolean wrapAtEnd, int duration,
                                     TimeInterpolator interpolator) {
        // For example, collapse(view) on a view 240 px tall animates from 240 to 0, then sets it
        // GONE and calls the listener; a to of -1 is clamped to 0 by Math.max.
        resize(view, false, from < 0 ? view.getHeight() : from, Math.max(to, 0), duration, interpolator, () -> {
            if (hideAtEnd) {
                view.setVisibility(View.GONE);
            }
            // Wrapping after the animation lets the view follow later content changes instead of
            // keeping a fixed px height.
            if (wrapAtEnd) {
                setSize(view, false, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            end(listener);
        });
    }

    public static void expand(View view, int from, int to) {
        expand(view, from, to, false, null);
    }

    public static void expand(View view, int from, int to, boolean wrapAtEnd) {
        expand(view, from, to, wrapAtEnd, null);
    }

    public static void expand(View view, int from, int to, boolean wrapAtEnd, AnimationEndListener2 listener) {
        animateHeight(view, from, to, listener, false, wrapAtEnd, DURATION, false);
    }

    public static void expandView(View view, int from, int to, boolean wrapAtEnd) {
        expand(view, from, to, wrapAtEnd, null);
    }

    /** Shrinks the view to nothing and leaves it GONE. */
    public static void collapse(View view) {
        collapse(view, null);
    }

    public static void collapse(View view, AnimationEndListener2 listener) {
        animateHeight(view, -1, 0, listener, true, false, DURATION, false);
    }

    /** animateHeight with a decelerating ease of the given factor. */
    public static void collapse(View view, int from, int to, AnimationEndListener2 listener, boolean hideAtEnd,
                                float deceleration, boolean wrapAtEnd) {
        // Bypasses animateHeight so a custom DecelerateInterpolator factor can be passed; a factor
        // of 1 gives the same curve as the decelerate flag.
        resizeHeight(view, from, to, listener, hideAtEnd, wrapAtEnd, DURATION, new DecelerateInterpolator(deceleration));
    }

    /**
     * Brings a hidden view back at its collapsed-sheet size: it grows from 0 to height, then wraps
     * its content, with bottomPadding below it.
     */
    public static void collapseView(View view, int height, int bottomPadding) {
        // Only the bottom padding changes; the other three sides are kept.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
        // The view is made opaque here even when height is 0, where resize would leave its alpha
        // alone.
        view.setAlpha(1);
        expand(view, 0, height, true);
    }

    public static void setWidth(View view, int width) {
        setSize(view, true, width);
    }

    /** Animates the width from one px value to another over 450 ms. */
    public static void setWidthRange(View view, int from, int to) {
        // No listener is passed, so the end of the width change cannot be observed.
        resize(view, true, from, to, 450, null, null);
    }

    public static void setLeftOffset(View view, int left) {
        // The cast is unchecked: the view's params must be MarginLayoutParams, or a
        // ClassCastException is thrown.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = left;
        view.setLayoutParams(params);
    }

    /** Places the view between the left and right px offsets. */
    public static void setOffsetsAndWidth(View view, int left, int right) {
        setLeftOffset(view, left);
        // For example, left 40 and right 200 give leftMargin 40 and width 160.
        setWidth(view, right - left);
    }

    /**
     * Moves the view up or down so that it sits bottomOffset px above its parent's bottom, counted
     * like its bottom margin (the margin itself gives translation 0).
     */
    public static void translateY(View view, int bottomOffset) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int margin = params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).bottomMargin : 0;
        // For example, bottomMargin 16 and bottomOffset 100 give translation -84, moving the view
        // 84 px up; a view without margin params counts its margin as 0.
        float translation = margin - bottomOffset;
        if (!animationsEnabled) {
            view.animate().cancel();
            view.setTranslationY(translation);
            return;
        }
        // The listener is cleared so a finisher left on the view's animator by an earlier fade
        // cannot run when this move ends.
        animator(view, 0, DURATION).translationY(translation).setListener(null);
    }

    /**
     * Moves a card to translation (x, y) and sizes it to width x height px; -1 keeps that size.
     */
    public static void animateCardToPosition(View card, int x, int y, int width, int height, int duration) {
        if (width >= 0) {
            // Width and height run as two independent ValueAnimators alongside the translation,
            // all with the same duration.
            resize(card, true, card.getWidth(), width, duration, null, null);
        }
        if (height >= 0) {
            resize(card, false, card.getHeight(), height, duration, null, null);
        }
        // With animations off, the two resize calls have already jumped to the target sizes.
        if (!animationsEnabled) {
            card.animate().cancel();
            card.setTranslationX(x);
            card.setTranslationY(y);
            return;
        }
        // The listener is cleared for the same reason as in translateY.
        animator(card, 0, duration).translationX(x).translationY(y).setListener(null);
    }

    public static void animateElevation(View view, int elevation) {
        if (!animationsEnabled) {
            view.setElevation(elevation);
            return;
        }
        // The property name resolves to the view's setElevation, animating from the current
        // elevation in px.
        ObjectAnimator.ofFloat(view, "elevation", view.getElevation(), elevation).setDuration(DURATION).start();
    }

    // endregion

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 hides the keyboard unconditionally; the window token ties the request to the
            // window holding the view.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void post(View view, Runnable action) {
        view.post(action);
    }

    public static void postDelayed(View view, int delayMs, Runnable action) {
        view.postDelayed(action, delayMs);
    }
}
