/*
 * Lets the user pick a booking's start and end date and time through four buttons, each opening a
 * managed picker dialog whose listener checks the choice and writes it into one shared TimeFrame.
 * A subclass hands that TimeFrame to the two-argument onCreate, which also reads a fixed
 * reservation length from preferences. When a fixed length is set, the end is always derived as
 * start plus that many minutes and the end buttons are disabled. After every accepted change, and
 * on resume, refreshDates copies both calendars back into the button labels. Every listener edits
 * the same Calendar objects that the dialogs and buttons read from.
 */
package nl.raltedor.wego.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.raltedor.wego.R;
import nl.raltedor.wego.dialogs.CustomDatePickerDialog;
import nl.raltedor.wego.dialogs.IntervalTimePickerDialog;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.DateUtils;
import nl.raltedor.wego.util.date.DateFormatter;

public abstract class StartEndTimeActivity extends DeelautoActivity implements View.OnClickListener {

	/**
	 * Request codes passed to showDialog and matched again in onCreateDialog and onPrepareDialog
	 * to pick the dialog type and listener.
	 */
	static final int START_DATE_DIALOG_ID = 0;
	static final int START_TIME_DIALOG_ID = 1;
	static final int END_DATE_DIALOG_ID = 2;
	static final int END_TIME_DIALOG_ID = 3;

	private TimeFrame timeFrame;
	private Button buttonStartDate;
	private Button buttonStartTime;
	private Button buttonEndDate;
	private Button buttonEndTime;
	private SharedPreferences prefs;
	/**
	 * True only when the preference holds a positive minute count; the end time then follows the
	 * start time instead of being chosen.
	 */
	private boolean isTimeFrameFixed = false;
	private int fixedTimeInMinutes = 0;

	/**
	 * Accepts a new start day only if the resulting moment is strictly later than the current time
	 * as rounded by DateUtils.ceilTime with seconds zeroed. The existing start hour and minute are
	 * kept. The end date is not moved here.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			Calendar selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth, timeFrame.getStartDate().get(Calendar.HOUR_OF_DAY),
					timeFrame.getStartDate().get(Calendar.MINUTE));
			
			Calendar now = DateUtils.ceilTime(new GregorianCalendar());
			now.set(Calendar.SECOND, 0);
			
			if (selectedDate.after(now)) {
				timeFrame.setStartDate(new GregorianCalendar(year, monthOfYear, dayOfMonth, timeFrame.getStartDate().get(Calendar.HOUR_OF_DAY),
						timeFrame.getStartDate().get(Calendar.MINUTE)));
				refreshDates();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.message_date_not_passed), Toast.LENGTH_SHORT).show();
				// Puts the picker back on the stored start date so the rejected day is no longer
				// shown.
				view.updateDate(timeFrame.getStartDate().get(Calendar.YEAR), timeFrame.getStartDate().get(Calendar.MONTH), timeFrame.getStartDate()
						.get(Calendar.DAY_OF_MONTH));

			}

		}
	};

	/**
	 * Changes the start hour and minute, then keeps the end after the start while preserving the
	 * old duration. Example: start 10:00 and end 12:00 give 120 minutes; picking 13:00 puts the
	 * start after the end, so the end becomes 15:00. In fixed mode the end is always start plus
	 * fixedTimeInMinutes.
	 */
	private TimePickerDialog.OnTimeSetListener startDateTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			int durationInMinutes;

			// The clones keep the old values, so the duration is measured before any mutation and
			// the frame can be rolled back.
			Calendar orginalStartTime = (Calendar) timeFrame.getStartDate().clone();
			Calendar orginalEndTime = (Calendar) timeFrame.getEndDate().clone();
			
			if(isTimeFrameFixed){
				durationInMinutes = fixedTimeInMinutes;
			} else{
				durationInMinutes = DateUtils.minutesBetween(orginalStartTime, orginalEndTime);
			}

			timeFrame.getStartDate().set(Calendar.HOUR_OF_DAY, hourOfDay);
			timeFrame.getStartDate().set(Calendar.MINUTE, minute);

			if(isTimeFrameFixed){
				timeFrame.setEndDate((Calendar) timeFrame.getStartDate().clone());
				timeFrame.getEndDate().add(Calendar.MINUTE, Math.abs(durationInMinutes));
			}
			
			if (timeFrame.getStartDate().after(timeFrame.getEndDate())) {
				timeFrame.setEndDate((Calendar) timeFrame.getStartDate().clone());
				timeFrame.getEndDate().add(Calendar.MINUTE, Math.abs(durationInMinutes));
				
			}
			
			
			// Restores both original calendars when the new start lies in the past. This works
			// because setStartDate and setEndDate swap in the untouched clones.
			if(BookingRequestBuilder.isStartTimeInPast(timeFrame)){
				timeFrame.setStartDate(orginalStartTime);
				timeFrame.setEndDate(orginalEndTime);
			}
			refreshDates();
		}
	};

	/**
	 * Accepts a new end day only if it lies strictly after the start time as rounded by ceilTime.
	 * The start is cloned first, so the rounding cannot touch the stored start. Only year, month
	 * and day are written, so the end's time of day is kept.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			Calendar endDate = timeFrame.getEndDate();
			Calendar selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth, endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE),
					endDate.get(Calendar.SECOND));

			if (selectedDate.after(DateUtils.ceilTime((Calendar) timeFrame.getStartDate().clone()))) {
				timeFrame.getEndDate().set(year, monthOfYear, dayOfMonth);
				refreshDates();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.message_end_date_not_before_start_date), Toast.LENGTH_SHORT).show();
				view.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
			}

		}
	};

	/**
	 * Changes the end hour and minute if they stay after the start. Setting the candidate's
	 * seconds to 59 and the start's to 0 means an end in the same minute as the start passes.
	 * Example: start 10:00 and pick 10:00 compares 10:00:59 against 10:00:00, so it is accepted.
	 */
	private TimePickerDialog.OnTimeSetListener endDateTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			Calendar selectedTime = (Calendar) timeFrame.getEndDate().clone();

			selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			selectedTime.set(Calendar.MINUTE, minute);
			selectedTime.set(Calendar.SECOND, 59);
			// align the start time to a whole minute before comparing
			timeFrame.getStartDate().set(Calendar.SECOND, 00);
			
			if (selectedTime.after(timeFrame.getStartDate())) {
				timeFrame.getEndDate().set(Calendar.HOUR_OF_DAY, hourOfDay);
				timeFrame.getEndDate().set(Calendar.MINUTE, minute);
				refreshDates();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.message_end_date_not_before_start_date), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The buttons are only assigned in onCreate(Bundle, TimeFrame), so that method must have run
	 * before this is called.
	 */
	protected void refreshDates() {

		buttonStartDate.setText(DateFormatter.convertToString(timeFrame.getStartDate(), "dd MMM yyyy"));
		buttonStartTime.setText(DateFormatter.convertToString(timeFrame.getStartDate(), "HH:mm"));
		buttonEndDate.setText(DateFormatter.convertToString(timeFrame.getEndDate(), "dd MMM yyyy"));
		buttonEndTime.setText(DateFormatter.convertToString(timeFrame.getEndDate(), "HH:mm"));
	}

	/**
	 * Overload, not a lifecycle callback. It stores the frame the listeners and dialogs edit, and
	 * it must run during creation before onResume calls refreshDates.
	 */
	public void onCreate(Bundle savedInstanceState, TimeFrame tFrame) {
		super.onCreate(savedInstanceState);
		this.timeFrame = tFrame;
		
		prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		// A default of -1 marks an unset preference. Example: a value of 90 sets the end to start
		// plus 90 minutes.
		fixedTimeInMinutes = prefs.getInt("PARAM_FIXED_RESERVATION_MINUTES",-1);
		isTimeFrameFixed = fixedTimeInMinutes > 0;
		
		if(isTimeFrameFixed){
			// tFrame and timeFrame are the same object, so this adjusts the frame the screen works
			// on.
			tFrame.setEndDate((Calendar) tFrame.getStartDate().clone());
			tFrame.getEndDate().add(Calendar.MINUTE,fixedTimeInMinutes);
		}
		
		buttonStartDate = (Button) findViewById(R.id.startDateDatepicker);
		buttonStartDate.setOnClickListener(this);
		buttonStartTime = (Button) findViewById(R.id.startDateTimepicker);
		buttonStartTime.setOnClickListener(this);
		buttonEndDate = (Button) findViewById(R.id.endDateDatepicker);
		buttonEndDate.setOnClickListener(this);
		buttonEndDate.setEnabled(!isTimeFrameFixed);
		buttonEndTime = (Button) findViewById(R.id.endDateTimepicker);
		buttonEndTime.setOnClickListener(this);
		buttonEndTime.setEnabled(!isTimeFrameFixed);
		refreshDates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshDates();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case START_DATE_DIALOG_ID:
			dialog = new CustomDatePickerDialog(this, startDateSetListener, this.timeFrame.getStartDate());
			break;
		case START_TIME_DIALOG_ID:
			// Time pickers get only the hour and minute, while date pickers get the whole
			// Calendar.
			dialog = new IntervalTimePickerDialog(this, startDateTimeSetListener, this.timeFrame.getStartDate().get(Calendar.HOUR_OF_DAY), this.timeFrame
					.getStartDate().get(Calendar.MINUTE), true);
			break;
		case END_DATE_DIALOG_ID:
			dialog = new CustomDatePickerDialog(this, endDateSetListener, this.timeFrame.getEndDate());
			break;
		case END_TIME_DIALOG_ID:
			dialog = new IntervalTimePickerDialog(this, endDateTimeSetListener, this.timeFrame.getEndDate().get(Calendar.HOUR_OF_DAY), this.timeFrame
					.getEndDate().get(Calendar.MINUTE), true);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case START_DATE_DIALOG_ID:
			break;
		case START_TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(this.timeFrame.getStartDate().get(Calendar.HOUR_OF_DAY), this.timeFrame.getStartDate().get(Calendar.MINUTE));
			break;

		case END_DATE_DIALOG_ID:
			break;
		case END_TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(this.timeFrame.getEndDate().get(Calendar.HOUR_OF_DAY), this.timeFrame.getEndDate().get(Calendar.MINUTE));

			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Views are compared by reference against the four stored buttons. A click on any other
		// view does nothing.
		if (v == buttonStartDate) {
			showDialog(START_DATE_DIALOG_ID);
		} else if (v == buttonStartTime) {
			showDialog(START_TIME_DIALOG_ID);
		} else if (v == buttonEndDate) {
			showDialog(END_DATE_DIALOG_ID);
		} else if (v == buttonEndTime) {
			showDialog(END_TIME_DIALOG_ID);
		}
	}
}
