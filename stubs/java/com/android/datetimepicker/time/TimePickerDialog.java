package com.android.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * Stands in for the time picker of the AOSP datetimepicker library (not served): a platform
 * DialogFragment that shows the framework's time picker dialog on the given time, in 24-hour or
 * 12-hour mode, and reports the picked time to its listener. A dialog cancelled without a time
 * reports onTimeCleared.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);

        void onTimeCleared(RadialPickerLayout view);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
                                               boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int m) {
                if (listener != null) {
                    listener.onTimeSet(new RadialPickerLayout(view.getContext()), h, m);
                }
            }
        }, hourOfDay, minute, is24HourMode);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null && getActivity() != null) {
            listener.onTimeCleared(new RadialPickerLayout(getActivity()));
        }
    }
}
