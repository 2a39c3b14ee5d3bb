package com.obnelor.lenx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The zoom bar of the help screen.
 */
public class LenxSeekBar extends SeekBar {
    public LenxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
