/*
 * Builds and shows the timer dialog in one call. The setters store a title, a CaptureTimer and a
 * listener, and show reads the timer to seed a number picker and two switches. Each widget then
 * passes its changes straight to the listener, and nothing here writes back to the timer. setValue
 * and setListener must come before show, since show reads the timer at once and every change calls
 * the listener.
 */
package com.obnelor.lenx.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.obnelor.lenx.R;
import com.obnelor.lenx.core.CaptureTimer;

/**
 * The main screen's timer dialog: capture seconds from 1 to 30, the timer and the start delay. It
 * starts from the timer's values and reports each change to its listener.
 */
public class LenxSpinBox2 {

    /**
     * Receives each change as the user makes it: seconds from the picker, the timer switch and the
     * start-delay switch.
     */
    public interface TimerListener {
        void setTimerDelay(int seconds);

        void setTimerEnabled(boolean enabled);

        void setTimerOption(boolean startDelay);
    }

    public static class TimerDialogBuilder {
        private final Context context;
        private String title;
        private CaptureTimer timer;
        private TimerListener listener;

        public TimerDialogBuilder(Context context) {
            this.context = context;
        }

        public TimerDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public TimerDialogBuilder setValue(CaptureTimer timer) {
            this.timer = timer;
            return this;
        }

        public TimerDialogBuilder setListener(TimerListener listener) {
            this.listener = listener;
            return this;
        }

        public Dialog show() {
            Dialog dialog = new Dialog(context);
            dialog.setTitle(title);
            dialog.setContentView(R.layout.dialog_spinbox);

            NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
            picker.setMinValue(1);
            picker.setMaxValue(30);
            // With wrapping off, the wheel stops at 1 and 30 instead of going round.
            picker.setWrapSelectorWheel(false);
            // The picker works in seconds and the timer in milliseconds, so a duration of 2000
            // shows as 2; integer division drops any part of a second.
            picker.setValue(timer.getDuration() / 1000);
            // Each listener is set after its widget's starting value, so seeding the widgets
            // reports nothing back.
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                    listener.setTimerDelay(newValue);
                }
            });

            Switch timerSwitch = (Switch) dialog.findViewById(R.id.timer_state);
            timerSwitch.setChecked(timer.isEnabled());
            timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    listener.setTimerEnabled(checked);
                }
            });

            Switch delaySwitch = (Switch) dialog.findViewById(R.id.delay_state);
            delaySwitch.setChecked(timer.hasStartDelay());
            delaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    listener.setTimerOption(checked);
                }
            });

            dialog.show();
            return dialog;
        }
    }
}
