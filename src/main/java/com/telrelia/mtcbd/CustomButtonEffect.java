/*
 * Gives any View a press effect: on touch down it shrinks the view and plays a click sound, and on
 * release, cancel or a drag out of its bounds it animates back to the scale it had when the effect
 * was attached. The constructor installs a touch listener that feeds handleTouchEvent, which calls
 * animateScale with the push or release settings. The chainable setters change those settings for
 * later touches. A static SoundPool and sound id are shared by all instances and are created by
 * the first constructor call.
 */
package com.telrelia.mtcbd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class CustomButtonEffect {
    /**
     * This is an absolute scale, not a fraction of the rest scale, so a view resting at 1.2 still
     * shrinks to 0.96.
     */
    public final static float DEFAULT_PUSH_SCALE = 0.96f;
    /**
     * Both durations are in milliseconds, since they go to Animator.setDuration: the push takes 50
     * ms and the release 125 ms.
     */
    public final static long DEFAULT_PUSH_DURATION = 50;
    public final static long DEFAULT_RELEASE_DURATION = 125;
    public final static AccelerateDecelerateInterpolator DEFAULT_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private float pushScale = DEFAULT_PUSH_SCALE;
    private long durationPush =DEFAULT_PUSH_DURATION;
    private long durationRelease =DEFAULT_RELEASE_DURATION;
    private AccelerateDecelerateInterpolator interpolatorPush =DEFAULT_INTERPOLATOR;
    private AccelerateDecelerateInterpolator interpolatorRelease =DEFAULT_INTERPOLATOR;

    private final View view;
    private final float defaultScale;

    private Rect rect;
    private boolean isOutSide;

    /**
     * Records the current scaleX as the rest scale, so a view already scaled to 1.2 returns to 1.2
     * rather than 1.0, and scaleY is restored to that same value.
     */
    public CustomButtonEffect(View view) {
        this.view = view;
        this.defaultScale = view.getScaleX();
        // With onTouch returning false, a non-clickable view's own onTouchEvent would not consume
        // ACTION_DOWN, so MOVE and UP would never reach this listener and the view would stay
        // shrunk.
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouchEvent(event);
                // Returning false lets the view's own touch handling run, so click listeners and
                // pressed state still work.
                return false;
            }
        });
        // One pool serves every effect, so buttons and recreated screens don't each hold native
        // audio resources. Only one stream plays at a time, so a new click cuts off a sound still
        // playing. Loading is asynchronous, so a press before it finishes plays nothing.
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundId = soundPool.load(view.getContext(), R.raw.click, 1);
        }

    }

    private void handleTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                isOutSide = false;
                // Bounds are taken in the parent's coordinates on each press, and MOVE converts
                // touch points into that same space.
                rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                animateScale(pushScale, durationPush, interpolatorPush);
                playClickSound();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                // UP and CANCEL restore the scale even after a drag has already done so, which
                // just re-runs a release to the same value.
                animateScale(defaultScale, durationRelease, interpolatorRelease);
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                if(!isOutSide && rect!=null){
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Event coordinates are relative to the view, so adding left and top maps them
                    // into parent space. With left 100 and right 300, a touch at x 250 maps to
                    // 350, which is outside, and the view springs back once; isOutSide then blocks
                    // further releases until the next DOWN.
                    if(!rect.contains(view.getLeft()+x, view.getTop()+y)){
                        isOutSide = true;
                        animateScale(defaultScale, durationRelease, interpolatorRelease);
                    }
                }
                break;
            }
        }

    }


    /**
     * Animates only toward a target, so each run starts from the current scale: a release during
     * an unfinished push reverses from wherever the push had reached. The X and Y animators start
     * together in one set.
     */
    private void animateScale(float scale, long duration, TimeInterpolator interpolator) {
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", scale);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", scale);

        scaleDownX.setInterpolator(interpolator);
        scaleDownX.setDuration(duration);
        scaleDownY.setInterpolator(interpolator);
        scaleDownY.setDuration(duration);

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.play(scaleDownX).with(scaleDownY);
        scaleDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        scaleDown.start();

    }

    private static SoundPool soundPool;
    private static int soundId;

    private void playClickSound() {
        // Plays at full volume on both channels, with priority 0, no loop and normal rate 1.0.
        soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * Each setter returns this for chaining, and handleTouchEvent reads the fields on every touch,
     * so a change applies from the next press.
     */
    public CustomButtonEffect setPushScale(float pushScale) {
        this.pushScale = pushScale;
        return this;
    }

    public CustomButtonEffect setDurationPush(long durationPush) {
        this.durationPush = durationPush;
        return this;
    }

    public CustomButtonEffect setDurationRelease(long durationRelease) {
        this.durationRelease = durationRelease;
        return this;
    }

    public CustomButtonEffect setInterpolatorPush(AccelerateDecelerateInterpolator interpolatorPush) {
        this.interpolatorPush = interpolatorPush;
        return this;
    }

    public CustomButtonEffect setInterpolatorRelease(AccelerateDecelerateInterpolator interpolatorRelease) {
        this.interpolatorRelease = interpolatorRelease;
        return this;
    }
}
