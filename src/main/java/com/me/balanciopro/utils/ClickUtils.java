/*
 * Static helpers that play short touch-feedback animations on a View and return at once while the
 * animation runs; each ignores a null view. Property animators change the view's real scale,
 * rotation or translation values, while the legacy view animations only alter how it is drawn.
 */
package com.me.balanciopro.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ClickUtils {

    private ClickUtils() {
        // Prevent instantiation
    }

    /**
     * Gives a quick bounce animation (scale down then up)
     */
    public static void bounce(View view) {
        if (view == null) return;
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f)
        );
        scaleDown.setDuration(100);

        ObjectAnimator scaleUp = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f)
        );
        scaleUp.setDuration(100);

        scaleDown.start();
        // The 100 ms delay matches scaleDown's duration, so the view shrinks to 90% and then grows
        // back, about 200 ms in all.
        view.postDelayed(scaleUp::start, 100);
    }

    /**
     * Fades view in quickly from half opacity
     */
    public static void fade(View view) {
        if (view == null) return;
        // The view's alpha property itself is never changed.
        AlphaAnimation alpha = new AlphaAnimation(0.5f, 1f);
        alpha.setDuration(150);
        view.startAnimation(alpha);
    }

    /**
     * Pulses view slightly scaled (1.1x then back to 1x)
     */
    public static void pulse(View view) {
        if (view == null) return;
        // With the pivot at 0.5 of the view's own size, it grows evenly around its centre.
        ScaleAnimation scale = new ScaleAnimation(
                1f, 1.1f,
                1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scale.setDuration(120);
        // One repeat in REVERSE mode plays 1 to 1.1 and then back, 240 ms in total.
        scale.setRepeatCount(1);
        scale.setRepeatMode(Animation.REVERSE);
        view.startAnimation(scale);
    }

    /**
     * Wiggle left-right
     */
    public static void wiggle(View view) {
        if (view == null) return;
        // Four swings in degrees spread over 250 ms, about 62 ms each.
        ObjectAnimator wiggle = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 10f, -10f, 5f, 0f);
        wiggle.setDuration(250);
        wiggle.start();
    }

    /**
     * Simulates button press depth (translationY)
     */
    public static void press(View view) {
        if (view == null) return;
        // Moves down 4 pixels, then the end action returns it, about 100 ms in total.
        view.animate()
                .translationY(4f)
                .setDuration(50)
                .withEndAction(() ->
                        view.animate()
                                .translationY(0)
                                .setDuration(50)
                                .start()
                )
                .start();
    }
}
