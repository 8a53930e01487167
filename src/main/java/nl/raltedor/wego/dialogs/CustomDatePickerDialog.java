/*
 * Passes the year, month and day of the Calendar to the base constructor. The month stays
 * zero-based, as both Calendar and DatePickerDialog expect.
 */
package nl.raltedor.wego.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * A date picker opened on the date of the given calendar.
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	public CustomDatePickerDialog(Context context, OnDateSetListener callBack, Calendar calendar) {
		super(context, callBack, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH));
	}
}
