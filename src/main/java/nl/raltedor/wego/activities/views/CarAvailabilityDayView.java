/*
 * Draws one day's car availability as a horizontal 24-hour bar: a white strip, a red block for
 * each booking that overlaps the day, black border lines, one vertical line per hour and labelled
 * ticks at 6, 12 and 18 hours. showAvailability stores the day bounds and bookings and invalidates
 * the view, and onDraw reads that state on the next draw. Geometry is in units that equal pixels
 * at high density; scale converts them to the device's density.
 */
package nl.raltedor.wego.activities.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Calendar;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.util.CollectionUtils;
import nl.raltedor.wego.util.DateUtils;

public class CarAvailabilityDayView extends View {
	private Paint paint = new Paint();
	private Calendar beginOfDay = null;
	private Calendar endOfDay = null;
	private List<Booking> bookings = null;

	private final int hourWidth = 18;
	private final int hourHeight = 17;
	/**
	 * Multiplied into every coordinate to turn layout units into pixels: 1.0 at 240 dpi, 2.0 at
	 * 480 dpi.
	 */
	private float scale = getContext().getResources().getDisplayMetrics().densityDpi
			/ (float) DisplayMetrics.DENSITY_HIGH;

	public CarAvailabilityDayView(Context context) {
		super(context);
	}

	public CarAvailabilityDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarAvailabilityDayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int calendarYShow = 20;
		int calendarYStart = 0;
		// Teken kalender eerst
		int startX = calendarYStart;
		int borderTopHour = 36;
		int borderBottomHour = hourHeight + 2;
		int borderLeftRight = 0 + 1;
		int calendarLength = startX + (hourWidth * 24);

		paint.setStrokeWidth(0.0f);
		paint.setColor(Color.WHITE);
		canvas.drawRect(borderLeftRight * scale, calendarYShow * scale, calendarLength * scale,
				(borderTopHour - 1) * scale, paint);

		// Bookings are drawn only after showAvailability has set both day bounds and given a
		// non-empty list; otherwise the bar stays white.
		if (beginOfDay != null && endOfDay != null && CollectionUtils.isFilled(bookings)) {
			paint.setColor(Color.RED);
			paint.setStrokeWidth(0.0f);
			for (Booking booking : bookings) {
				// Keeps only bookings that overlap the day; one ending exactly at the day's start
				// still counts.
				if (!booking.getActual().getEndDate().before(beginOfDay)
						&& !booking.getActual().getStartDate().after(endOfDay)) {
					// deze booking moeten we laten zien.
					Calendar clipStart = (Calendar) booking.getActual().getStartDate().clone();
					if (clipStart.before(beginOfDay)) {
						// Clip tot minimum van start van de dag
						clipStart = (Calendar) beginOfDay.clone();
					}

					Calendar clipEnd = (Calendar) booking.getActual().getEndDate().clone();
					if (clipEnd.after(endOfDay)) {
						// Clip tot maximum van end van de dag
						clipEnd = (Calendar) endOfDay.clone();
					}

					int totalMinutesBeforeBlock = DateUtils.minutesBetween(beginOfDay, clipStart);
					int hoursBeforeBlock = totalMinutesBeforeBlock / 60;
					int minutesBeforeBlock = totalMinutesBeforeBlock - (hoursBeforeBlock * 60);

					// Example: a start 90 minutes into the day gives 1 * 18 + (30 * 18) / 60 = 27
					// units.
					int blockStartX = (hoursBeforeBlock * hourWidth)
							+ (minutesBeforeBlock * hourWidth) / 60;

					int totalMinutesBlock = DateUtils.minutesBetween(clipStart, clipEnd);
					int hoursBlock = totalMinutesBlock / 60;
					int minutesBlock = totalMinutesBlock - (hoursBlock * 60);

					// For a block starting at midnight the width comes from the clock time of
					// clipEnd instead of the minute difference, so a booking from 00:00 to 10:30
					// gives 10 hours and 30 minutes.
					if (clipStart.get(Calendar.HOUR_OF_DAY) == 0 && clipStart.get(Calendar.MINUTE) == 0) {
						// De start is midnight, dan moeten we dus echt tot de
						// eindtijd tekenen.
						hoursBlock = clipEnd.get(Calendar.HOUR_OF_DAY);
						minutesBlock = clipEnd.get(Calendar.MINUTE);
					}

					// The start offset truncates partial hours but the width rounds them: 45
					// minutes is 13.5 units, 13 for a start and 14 here, plus one border unit.
					int blockWidth = (hoursBlock * hourWidth) + borderLeftRight
							+ Math.round((minutesBlock * hourWidth) / (float) 60);

					paint.setStrokeWidth(0.0f);
					paint.setColor(Color.RED);
					canvas.drawRect((blockStartX + borderLeftRight) * scale, calendarYShow * scale, (blockStartX
							+ blockWidth)
							* scale, (borderTopHour + 1) * scale, paint);
				}
			}
		}

		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		// Horizontal borders of the day bar
		canvas.drawLine(startX * scale, borderBottomHour * scale, (calendarLength + borderLeftRight) * scale,
				borderBottomHour * scale, paint);
		canvas.drawLine(startX * scale, borderTopHour * scale, (calendarLength + borderLeftRight) * scale,
				borderTopHour * scale, paint);

		// Twenty-five passes put lines at x = 0, 18, ..., 432, one at each end of the bar.
		for (int i = 0; i < 25; i++) {
			// vertical hour lines
			canvas.drawLine(startX * scale, borderTopHour * scale, startX * scale, borderBottomHour * scale, paint);

			if (i > 0 && i < 23 && (i % 6) == 0) {
				// Add a tick every 6 hours.
				canvas.drawLine(startX * scale, 2 * scale, startX * scale, borderBottomHour * scale, paint);

				// drawPosText places each character at its own point, here four characters 8 units
				// apart on one baseline, 5 units above the line at y 19.
				float[] charPositions = new float[8];
				charPositions[0] = scale * (startX + 3);
				charPositions[1] = scale * (borderBottomHour - 5);
				charPositions[2] = scale * (startX + 3 + 8);
				charPositions[3] = scale * (borderBottomHour - 5);
				charPositions[4] = scale * (startX + 3 + 16);
				charPositions[5] = scale * (borderBottomHour - 5);
				charPositions[6] = scale * (startX + 3 + 24);
				charPositions[7] = scale * (borderBottomHour - 5);
				canvas.drawPosText(i + getContext().getString(R.string.unit_hour), charPositions, paint);

			}
			startX += hourWidth;
		}
	}

	public void showAvailability(Calendar date, List<Booking> bookings) {
		// Each DateUtils call gets its own clone, so the caller's Calendar is not passed on; the
		// bookings list is kept by reference.
		this.beginOfDay = DateUtils.getStartOfDay((Calendar) date.clone());
		this.endOfDay = DateUtils.getEndOfDay((Calendar) date.clone());
		this.bookings = bookings;

		refreshDrawableState();
		invalidate();
	}
}
