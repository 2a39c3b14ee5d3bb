/*
 * Shows a dialog where the user sets a timer interval from 1 to 30 on a number picker and turns
 * delay and timer on or off with two switches. Every change goes straight to the TimerButton2
 * given to show. The dialog keeps its own copies of the two flags, seeded by show and flipped on
 * each switch event, and the picker is visible only while the timer flag is on. show must run
 * before dismiss or either toggle, because it creates the dialog and views and stores the button
 * they report to.
 */
package com.obnelor.lenx;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;

public class SpinBoxDialog implements NumberPicker.OnValueChangeListener {
    private Dialog dialog;

    private TimerButton2 timerButton = null;
    private NumberPicker numberPicker;
    private Switch timerSwitch;
    private Switch delaySwitch;
    private boolean delayEnabled = false;
    private boolean timerEnabled = false;

    private Context context;

    public SpinBoxDialog() {}

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        if (timerButton == null) {
            Log.i("LenxSpinBox", "TimerButton2 is not initialized");
        } else {
            timerButton.setTimeInterval(newValue);
        }

    }

    public void show(Context context, TimerButton2 timerButton, int initialTime, boolean initialDelay, boolean initialTimer) {
        this.context = context;
        this.timerButton = timerButton;
        delayEnabled = initialDelay;
        timerEnabled = initialTimer;

        Log.i("LenxSpinBox", "timerStatus = " + String.valueOf(initialTimer));


        dialog = new Dialog(context);
        dialog.setTitle("Timer");
        dialog.setContentView(R.layout.dialog_spinbox);

        numberPicker = (NumberPicker)dialog.findViewById(R.id.numberPicker1);
        numberPicker.setMaxValue(30);
        numberPicker.setMinValue(1);
        // With wrapping off, scrolling stops at 1 and at 30 instead of jumping from one end to the
        // other.
        numberPicker.setWrapSelectorWheel(false);

        numberPicker.setOnValueChangedListener(this);

        numberPicker.setValue(initialTime);

        if (!initialTimer) {
            numberPicker.setVisibility(View.GONE);
        }


        delaySwitch = (Switch)dialog.findViewById(R.id.delay_state);
        // setChecked runs before the listener is attached, because checking the switch after that
        // would fire toggleDelay and flip delayEnabled away from initialDelay. The handlers ignore
        // the new checked state and just flip the stored flag, so the flag matches the switch only
        // because both start from the same value.
        delaySwitch.setChecked(initialDelay);
        delaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                toggleDelay();
            }
        });

        timerSwitch = (Switch)dialog.findViewById(R.id.timer_state);
        timerSwitch.setChecked(initialTimer);
        timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                toggleTimer();
            }
        });

        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void toggleDelay() {
        delayEnabled = !delayEnabled;
        timerButton.setDelayStatus(delayEnabled);
    }

    public void toggleTimer() {
        timerEnabled = !timerEnabled;
        timerButton.setTimerStatus(timerEnabled);

        // Hiding the picker while the timer is off means the interval can only be changed when it
        // will be used.
        if (timerEnabled) {
            numberPicker.setVisibility(View.VISIBLE);
        } else {
            numberPicker.setVisibility(View.GONE);
        }

    }

}
