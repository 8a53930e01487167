/*
 * Opens the car calendar from the reservation screen for car 103 with one booking on day 53 and
 * reads back the red blocks each day row draws. It then pages between two weeks with the buttons
 * and with touch swipes. Each page is waited for by its first row's date, since the rows fill in
 * after loading.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.raltedor.wego.R;
import nl.raltedor.wego.activities.views.CarAvailabilityDayView;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.date.DateFormatter;

public class CarCalendarActivityTest extends HostTest {

	/** Waits until the first of the seven rows shows the given day. */
	private static ViewGroup week(CarCalendarActivity activity, Calendar first) throws Exception {
		final ViewGroup table = (ViewGroup) activity.findViewById(R.id.calendar_table);
		final String date = DateFormatter.convertToString(first, "dd MMM yyyy");
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Fourteen children are seven days of two views each, which is why booked reads
				// child 2 * day.
				return table.getChildCount() == 14
						&& text(table.getChildAt(0), R.id.dayDescription).endsWith(date);
			}
		});
		return table;
	}

	/** The red blocks the row of the given day draws, in the view's units of 18 per hour. */
	private static List<String> booked(ViewGroup week, int day) {
		CarAvailabilityDayView view = (CarAvailabilityDayView) week.getChildAt(2 * day).findViewById(R.id.dayAvailability);
		// The view scales by densityDpi / 240, so dividing by it gives the same units at any test
		// density; at 160 dpi the scale is about 0.667.
		final float scale = view.getResources().getDisplayMetrics().densityDpi / 240f;
		final List<String> blocks = new ArrayList<String>();
		// A Canvas subclass records red rectangles instead of drawing, so onDraw can be called
		// directly without a bitmap.
		view.onDraw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				if (paint.getColor() == Color.RED) {
					blocks.add(Math.round(left / scale) + "-" + Math.round(right / scale));
				}
			}
		});
		return blocks;
	}

	private static void swipe(CarCalendarActivity activity, float from, float to) {
		for (int i = 0; i <= 3; i++) {
			// Sends down, two moves and up along y = 300, 10 ms apart; from 100 to 400 the x
			// values are 100, 200, 300 and 400.
			activity.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, from + (to - from) * i / 3, 300, 0));
		}
	}

	@Test
	public void theWeekShowsTheBookedPartsAndMovesByButtonAndSwipe() throws Exception {
		login("jan@example.com");
		book(103, day(53, 10, 45), day(53, 11, 45));
		// The request's start picks the week shown, with day 53 as its first row.
		BookingRequestBuilder.getInstance().setTimeFrame(new TimeFrame(day(53, 10, 0)));
		BookingRequestBuilder.getInstance().setResource(service().getResource(103));
		CreateReservation reservation = Robolectric.setupActivity(CreateReservation.class);
		click(reservation, R.id.buttonCarCalendar);
		CarCalendarActivity activity = next(reservation, CarCalendarActivity.class);

		ViewGroup week = week(activity, day(53, 0, 0));
		// 10:45 is 10.75 hours of 18 units, after the border of 1; the hour ends a unit later
		assertEquals("[194-212]", booked(week, 0).toString());
		assertEquals("[]", booked(week, 1).toString());

		click(activity, R.id.buttonNextWeek);
		week(activity, day(60, 0, 0));
		// Paging through weeks leaves the request's start time untouched.
		assertEquals(day(53, 10, 0).getTimeInMillis(), BookingRequestBuilder.getInstance().getBookingRequest().getTimeFrame().getStartDate().getTimeInMillis());
		// A rightward swipe goes back a week and a leftward one goes forward.
		swipe(activity, 100, 400);
		week(activity, day(53, 0, 0));
		swipe(activity, 400, 100);
		week(activity, day(60, 0, 0));
		click(activity, R.id.buttonPreviousWeek);
		assertEquals("[194-212]", booked(week(activity, day(53, 0, 0)), 0).toString());
	}
}
