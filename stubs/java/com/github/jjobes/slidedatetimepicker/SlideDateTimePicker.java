/*
 * Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimePicker (the library is not
 * served): a dialog with a date and a time, opened on the initial date, with the latest date
 * allowed; OK hands the chosen date and time (seconds 0) to the listener, Cancel calls its
 * onDateTimeCancel.
 *
 * How a test or the start runner picks a date: show() adds a support DialogFragment (tag
 * SlideDateTimePicker.TAG) whose dialog is a plain android.app.AlertDialog, so it is the newest
 * shown AlertDialog (ShadowDialog.getShownDialogs / AppTestBase.alert()). Its view holds one
 * DatePicker (id DATE_PICKER_ID) and one TimePicker (id TIME_PICKER_ID):
 *     AlertDialog d = alert();
 *     ((DatePicker) d.findViewById(SlideDateTimePicker.DATE_PICKER_ID)).updateDate(2024, 0, 31);
 *     TimePicker t = (TimePicker) d.findViewById(SlideDateTimePicker.TIME_PICKER_ID);
 *     t.setHour(13); t.setMinute(5);
 *     d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // OK -> onDateTimeSet
 *     d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // Cancel -> onDateTimeCancel
 * then idle the main looper. The DatePicker keeps the day within the latest date; the time is
 * not capped (as in the library), so a later time on that day reaches the listener.
 */
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SlideDateTimePicker {
    public static final String TAG = "SlideDateTimePicker";
    public static final int DATE_PICKER_ID = 0x00d47e01;
    public static final int TIME_PICKER_ID = 0x00d47e02;

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date maxDate;

    public SlideDateTimePicker(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void setListener(SlideDateTimeListener listener) {
        this.listener = listener;
    }

    public void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void show() {
        DialogFragment old = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
        if (old != null) {
            old.dismissAllowingStateLoss();
        }
        SlideDateTimeDialogFragment dialog = new SlideDateTimeDialogFragment();
        dialog.listener = listener;
        dialog.initialDate = initialDate == null ? new Date() : initialDate;
        dialog.maxDate = maxDate;
        dialog.show(fragmentManager, TAG);
    }

    /** The dialog; kept across a configuration change, as the library keeps its listener. */
    public static class SlideDateTimeDialogFragment extends DialogFragment {
        SlideDateTimeListener listener;
        Date initialDate;
        Date maxDate;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar initial = Calendar.getInstance();
            initial.setTime(initialDate);

            final DatePicker datePicker = new DatePicker(getActivity());
            datePicker.setId(DATE_PICKER_ID);
            if (maxDate != null) {
                datePicker.setMaxDate(maxDate.getTime());
            }
            datePicker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
                    initial.get(Calendar.DAY_OF_MONTH));

            final TimePicker timePicker = new TimePicker(getActivity());
            timePicker.setId(TIME_PICKER_ID);
            timePicker.setIs24HourView(true);
            timePicker.setHour(initial.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(initial.get(Calendar.MINUTE));

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);

            return new AlertDialog.Builder(getActivity())
                    .setView(layout)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDateTimeSet(new GregorianCalendar(datePicker.getYear(),
                                    datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getHour(), timePicker.getMinute()).getTime());
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDateTimeCancel();
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            listener.onDateTimeCancel();
        }

        @Override
        public void onDestroyView() {
            // A retained DialogFragment would otherwise lose its dialog on rotation.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }
}
