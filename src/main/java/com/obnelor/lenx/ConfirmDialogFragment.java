/*
 * Wraps an AlertDialog with an optional icon, a title, a message and up to three buttons, and
 * reports each button press or a cancel to a Callback. configure must be called before the dialog
 * is created, because onCreateDialog reads the fields it sets. Those fields are not saved to the
 * Bundle, so the fragment is retained across configuration changes to keep them.
 */
package com.obnelor.lenx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A confirm dialog fragment class which handles a simple alert dialog
 */
public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener{


    private int iconResId;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String neutralText;
    private Callback callback;

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        callback.onCancelled();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The which value picks the matching callback; any other value is ignored and no callback
        // fires.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                callback.onPositiveClick();
                break;

            case AlertDialog.BUTTON_NEUTRAL:
                callback.onNeutralClick();
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                callback.onNegativeClick();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Android resource ids are never zero, so zero here means no icon.
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }

        builder.setTitle(title);
        builder.setMessage(message);

        // The fragment handles all three buttons and onClick tells them apart by the which value.
        // A null or empty label leaves that button out of the dialog.
        builder.setPositiveButton(positiveText, this);
        builder.setNeutralButton(neutralText, this);
        builder.setNegativeButton(negativeText, this);

        builder.setOnCancelListener(this);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance()) {
            // Clearing the dismiss message keeps a retained fragment's dialog from being dismissed
            // when its view is torn down during a configuration change.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public void configure(int iconResId, String title, String message, String positiveText, String neutralText, String negativeText, Callback callback) {
        this.iconResId = iconResId;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.neutralText = neutralText;
        this.negativeText = negativeText;
        this.callback = callback;
    }

    public interface Callback {
        void onPositiveClick();
        void onNeutralClick();
        void onNegativeClick();

        void onCancelled();
    }
}
