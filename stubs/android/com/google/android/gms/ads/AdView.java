/*
 * Stand-in for the ad service's banner AdView (the real ad SDK is not served by a registry).
 * A loaded banner shows a plain "Ad" placeholder; nothing is fetched from an ad network, so
 * pause and resume have nothing to do.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setText(null);
    }
}
