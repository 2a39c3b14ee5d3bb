/*
 * Stand-in for org.adw.library:discreteseekbar, which no registry here serves: a plain SeekBar
 * whose values run from min to max, reported through the library's listener.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Shifts values by min over SeekBar ranging 0 to max minus min: with min 5 and max 15, value 8 is
 * held as 3, reported as 8.
 */
public class DiscreteSeekBar extends SeekBar {
    private int min;
    private int max;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMin(int min) {
        this.min = min;
        super.setMax(max - min);
    }

    @Override
    public void setMax(int max) {
        this.max = max;
        super.setMax(max - min);
    }

    @Override
    public void setProgress(int value) {
        super.setProgress(value - min);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress + min, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }
}
