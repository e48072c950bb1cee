/*
 * A thread whose run method starts the stored animation on the stored view through its
 * startAnimation call.
 */
package com.paypal.android.c;

import android.view.animation.Animation;

public final class l_2 extends Thread {

    private i_2 view;
    private Animation animation;

    public l_2(i_2 view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public final void run() {
        view.startAnimation(this.animation);
    }
}
