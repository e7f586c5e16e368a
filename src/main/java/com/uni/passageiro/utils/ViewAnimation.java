package com.uni.passageiro.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewAnimation {

    /**
     * Fades the view out and, reversing the same animation, back in.
     */
    public static void fadeOutIn(View view) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(250);
        animation.setRepeatMode(Animation.REVERSE);
        // One repeat in REVERSE plays 1 to 0, then 0 to 1: 500 ms in all, ending fully visible.
        animation.setRepeatCount(1);
        view.startAnimation(animation);
    }
}
