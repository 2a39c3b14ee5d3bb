/*
 * Draws a hand that follows the dial's centre label while an ObjectAnimator in FTUEActivity feeds
 * it angles through setAngle, which also turns the linked dial.
 */
package com.obnelor.lenx.ftue;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FTUEHandImage extends ImageView {

    private int angle = 0;
    private Context context;

    private FTUEDialView dialer;
    private TextView dialerText;

    public FTUEHandImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setDialer(FTUEDialView dialView) {
        dialer = dialView;
        dialerText = dialer.get0TextView();
    }

    /**
     * Without a dialer only the value is stored. Otherwise the dial is turned first, so the centre
     * label already has its new margins when the hand copies them, placed 60 px further right.
     */
    public void setAngle(int angle) {
        if (dialer != null) {
            dialer.setTotalAngle(angle);
            RelativeLayout.LayoutParams handParams = (RelativeLayout.LayoutParams)getLayoutParams();
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) dialerText.getLayoutParams();

            handParams.topMargin = textParams.topMargin;
            handParams.rightMargin = textParams.rightMargin - 60;

            setLayoutParams(handParams);
        }
        this.angle = angle;
    }
}
