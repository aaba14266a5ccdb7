/*
 * Stand-in for com.github.jjobes.slidedatetimepicker.SlideDateTimeListener (the library is not
 * served): what SlideDateTimePicker calls back with the chosen date and time, or on cancel.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
