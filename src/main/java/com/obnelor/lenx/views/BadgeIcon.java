package com.obnelor.lenx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The timer badge: shows the timer's seconds on the timer icon, and nothing while it is off.
 */
public class BadgeIcon extends TextView {
    public BadgeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBadgeText(String text) {
        setText(text);
    }
}
