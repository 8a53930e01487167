/*
 * Shows a seven-day availability calendar for one car, starting at startDate, with week navigation
 * by buttons or horizontal swipes. onCreate takes the car and start date from the selected booking
 * or the pending booking request when either matches the resourceId extra, and otherwise fetches
 * the car in the background first. Each showCalendar call runs a GetCalendarTask that asks the
 * service for the car's bookings over the seven days from the start of startDate's day, and
 * fillCalendar then builds one row per day, each followed by a separator line. startDate is shared
 * mutable state: navigation moves it in place, and fillCalendar reads it when the results arrive,
 * not when they were requested.
 */
package nl.raltedor.wego.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.gestures.SimpleGestureFilter;
import nl.raltedor.wego.activities.gestures.SimpleGestureListener;
import nl.raltedor.wego.activities.views.CarAvailabilityDayView;
import nl.raltedor.wego.activities.views.CustomTextView;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.DateUtils;
import nl.raltedor.wego.util.date.DateFormatter;

public class CarCalendarActivity extends DeelautoActivity implements
		SimpleGestureListener {

	private static final String LOG_TAG = "CarCalendarActivity";

	private TableLayout calendarTable;
	private ProgressDialog progDialog;
	/**
	 * First day shown; moved in place by seven days forward or back on each navigation.
	 */
	private Calendar startDate;
	private SimpleGestureFilter detector;

	private CarResource carResource;
	private Context currentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.car_calendar);
		tracker.trackPageView("/CarCalendarActivity");
		this.currentActivity = this;

		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		detector = new SimpleGestureFilter(this, this);

		calendarTable = (TableLayout) findViewById(R.id.calendar_table);

		// Defaults to now and is replaced below when a matching booking or request supplies a
		// start date.
		startDate = new GregorianCalendar();
		// The resourceId extra is required; it decides which car is shown.
		final int resourceId = getIntent().getExtras().getInt("resourceId");

		Booking selectedBooking = BookingSelector.getInstance()
				.getSelectedBooking();
		if (selectedBooking != null
				&& selectedBooking.getResource() != null
				&& selectedBooking.getResource().getId() == resourceId) {
			carResource = (CarResource) selectedBooking.getResource();
			// Cloned because Calendar.add mutates, so paging through weeks must not shift the
			// booking's own start date.
			startDate = (Calendar) selectedBooking.getActual().getStartDate().clone();
			showCalendar(carResource);
		} else if (BookingRequestBuilder.getInstance().getBookingRequest() != null
				&& BookingRequestBuilder.getInstance().getBookingRequest()
						.getResource() != null
				&& BookingRequestBuilder.getInstance().getBookingRequest()
						.getResource().getId() == resourceId) {
			carResource = (CarResource) BookingRequestBuilder.getInstance()
					.getBookingRequest().getResource();
			// Cloned for the same reason, keeping the request's time frame untouched by week
			// navigation.
			startDate = (Calendar) BookingRequestBuilder.getInstance().getBookingRequest()
					.getTimeFrame().getStartDate().clone();
			showCalendar(carResource);
		} else {
			// The car is not known locally, so the calendar is shown only once GetResourceTask has
			// fetched it.
			performGetResource(resourceId);
		}

		Button buttonNextWeek = (Button) findViewById(R.id.buttonNextWeek);
		buttonNextWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the same Calendar object; a Monday start becomes the following Monday,
				// then a new task loads that week.
				startDate.add(Calendar.DATE, 7);
				showCalendar(carResource);
			}
		});

		Button buttonPreviousWeek = (Button) findViewById(R.id.buttonPreviousWeek);
		buttonPreviousWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDate.add(Calendar.DATE, -7);
				showCalendar(carResource);
			}
		});
	}

	private void performGetResource(int resourceId) {
		progDialog.setMessage(getString(R.string.spinner_retreiving_resource));
		progDialog.show();

		GetResourceTask task = new GetResourceTask();
		task.execute(new Integer[] { resourceId });
	}

	private void showCalendar(CarResource car) {
		GetCalendarTask task = new GetCalendarTask();
		// The task receives the live startDate object and copies it before use.
		task.execute(car, startDate);
	}

	private class GetCalendarTask extends
			AsyncTask<Object, Integer, List<Booking>> {
		@Override
		protected List<Booking> doInBackground(final Object... params) {
			// Copied so computing the range on the background thread does not touch the shared
			// startDate.
			Calendar calendar = (Calendar) ((Calendar) params[1]).clone();

			Calendar sDate = DateUtils.getStartOfDay(calendar);
			Calendar eDate = (Calendar) sDate.clone();
			// The end is seven days after the start of the first day, so the range covers exactly
			// the seven rows fillCalendar builds.
			eDate.add(Calendar.DATE, 7);
			return ((WeGoApplication) getApplicationContext()).getBmuService()
					.getAvailability((CarResource) params[0], sDate, eDate);
		}

		@Override
		protected void onPostExecute(List<Booking> result) {
			fillCalendar(result);
		}
	}

	private class GetResourceTask extends
			AsyncTask<Integer, Integer, CarResource> {
		@Override
		protected CarResource doInBackground(final Integer... params) {
			return (CarResource) ((WeGoApplication) getApplicationContext())
					.getBmuService().getResource(params[0]);
		}

		@Override
		protected void onPostExecute(CarResource result) {
			// The fetched car is stored before the calendar is loaded, so later week changes use
			// it.
			carResource = result;
			progDialog.dismiss();
			showCalendar(carResource);
		}
	}

	private void fillCalendar(List<Booking> calendarList) {
		// Clears the previous week's rows and separators before adding the new ones.
		calendarTable.removeAllViewsInLayout();
		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A copy is advanced one day per row so startDate itself stays on the first day.
		Calendar availbilityDay = (Calendar) startDate.clone();
		for (int day = 0; day < 7; day++) {
			View rowView = inflater.inflate(R.layout.calendar_row, null);

			CustomTextView dayDescription = (CustomTextView) rowView
					.findViewById(R.id.dayDescription);
			dayDescription.setText(DateUtils.dayAsString(currentActivity,
					availbilityDay.get(Calendar.DAY_OF_WEEK))
					+ " "
					+ DateFormatter.convertToString(availbilityDay,
							"dd MMM yyyy"));

			CarAvailabilityDayView dayView = (CarAvailabilityDayView) rowView
					.findViewById(R.id.dayAvailability);
			// Each day view receives the whole week's booking list together with the day it stands
			// for.
			dayView.showAvailability(availbilityDay, calendarList);
			calendarTable.addView(rowView, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

			// A separator line follows every day row, including the last one.
			View orangeLine = inflater.inflate(R.layout.orange_line, null);
			calendarTable.addView(orangeLine, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

			availbilityDay.add(Calendar.DATE, 1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	@Override
	public void onSwipe(int direction) {

		switch (direction) {

		// A swipe left moves forward a week and a swipe right moves back a week, the same as the
		// buttons; any other direction is ignored.
		case SimpleGestureFilter.SWIPE_LEFT: {
			startDate.add(Calendar.DATE, 7);
			showCalendar(carResource);
		}
			break;
		case SimpleGestureFilter.SWIPE_RIGHT: {
			startDate.add(Calendar.DATE, -7);
			showCalendar(carResource);
		}
			break;

		}
	}

	@Override
	public void onDoubleTap() {
		// do nothing
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Call onTouchEvent of SimpleGestureFilter class
		this.detector.onTouchEvent(me);
		// The detector only watches the event; normal dispatch still happens, so buttons keep
		// working.
		return super.dispatchTouchEvent(me);
	}
}
