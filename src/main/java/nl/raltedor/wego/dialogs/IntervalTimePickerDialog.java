/*
 * Wraps the caller's listener so that every reported minute and every shown minute goes through
 * minute - minute % 15.
 */
package nl.raltedor.wego.dialogs;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A time picker in the 15-minute steps of the time frames: the minute shown and the minute
 * reported are rounded down to a multiple of 15.
 */
public class IntervalTimePickerDialog extends TimePickerDialog {
	private static final int INTERVAL = 15;

	public IntervalTimePickerDialog(Context context, final OnTimeSetListener callBack, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// For example, 14:44 is reported as 14:30, and 14:45 stays 14:45.
				callBack.onTimeSet(view, hourOfDay, minute - minute % INTERVAL);
			}
		}, hourOfDay, minute - minute % INTERVAL, is24HourView);
	}

	@Override
	public void updateTime(int hourOfDay, int minute) {
		super.updateTime(hourOfDay, minute - minute % INTERVAL);
	}
}
