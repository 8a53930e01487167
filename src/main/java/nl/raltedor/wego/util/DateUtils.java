/*
 * Static helpers for Calendar values: reading a date-time out of free text, day and minute
 * differences, rounding to quarter hours, weekday names and day boundaries. The rounding and
 * day-boundary methods change the Calendar they are given and return that same object, so a caller
 * that needs the original must pass a clone.
 */
package nl.raltedor.wego.util;

import android.content.Context;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.raltedor.wego.R;
import nl.raltedor.wego.util.date.DateFormatter;

public class DateUtils {

	/**
	 * line must not be null. Each position is tested for a 14-character shape with '-' at offsets
	 * 2 and 5, a space at 8 and ':' at 11, such as dd-MM-yy HH:mm. A later match overwrites an
	 * earlier one, so the last parsable match wins. The result is null when nothing matches or
	 * every match fails to parse.
	 */
	public static final Calendar scan(String line) {

		Calendar retval = null;

		// accept times written with " uur " as separator between hours and minutes
		String text = line.replaceAll(" uur ", ":");
		if (text != null && text.length() >= 14) {
			char[] chars = new char[text.length()];
			text.getChars(0, text.length(), chars, 0);

			// The bound keeps i + 13 inside the array.
			for (int i = 0; i <= chars.length - 14; i++) {

				if (chars[i + 2] == '-'
						&& chars[i + 5] == '-'
						&& chars[i + 8] == ' '
						&& chars[i + 11] == ':') {
					try {
						StringBuffer sb = new StringBuffer(text.substring(i, i + 14));
						// Offset 6 is where the two-digit year starts, so the century goes in
						// front of it, giving dd-MM-20yy HH:mm:00 after the seconds are appended.
						sb.insert(6, "20");
						sb.append(":00");

						retval = DateFormatter.convertCalendarFromString(sb.toString());

					} catch (ParseException e) {
						// A failed parse is only printed; scanning goes on and any earlier result
						// stays.
						e.printStackTrace();
					}

				}
			}
		}

		return retval;
	}

	/**
	 * Subtracts the second date from the first date and returns the difference
	 * in days, based on the day of year of both dates.
	 * 
	 * @param gc1
	 *            the date to subtract from
	 * @param gc2
	 *            the date to subtract
	 * @return the difference in days.
	 */
	public static int subtractDays(Calendar gc1, Calendar gc2) {

		int days1 = 0;
		int days2 = 0;

		// find the largest year
		int maxYear = Math.max(gc1.get(Calendar.YEAR), gc2.get(Calendar.YEAR));

		// calculate day of year for gc1
		GregorianCalendar gctmp = (GregorianCalendar) gc1.clone();
		for (int year = gctmp.get(Calendar.YEAR); year < maxYear; year++) {
			days1 += gctmp.getActualMaximum(Calendar.DAY_OF_YEAR);
			gctmp.add(Calendar.YEAR, 1);
		}

		// calculate day of year for gc2
		gctmp = (GregorianCalendar) gc2.clone();
		for (int year = gctmp.get(Calendar.YEAR); year < maxYear; year++) {
			days2 += gctmp.getActualMaximum(Calendar.DAY_OF_YEAR);
			gctmp.add(Calendar.YEAR, 1);
		}

		// When both dates fall in the same year, neither loop runs and the result is the plain
		// day-of-year difference; for example, day 40 minus day 33 gives 7.
		days1 += gc1.get(Calendar.DAY_OF_YEAR) - 1;
		days2 += gc2.get(Calendar.DAY_OF_YEAR) - 1;

		return days1 - days2;
	}

	/**
	 * Always moves forward, by a full 15 minutes when already on a quarter: 10:07 becomes 10:15,
	 * and 10:15 becomes 10:30. Seconds and milliseconds are left as they are.
	 */
	public static Calendar ceilTime(Calendar date) {
		int rest = date.get(Calendar.MINUTE) % 15;
		date.add(Calendar.MINUTE, 15 - rest);
		return date;
	}

	/**
	 * Moves back to the quarter at or before the time: 10:07 becomes 10:00, and 10:15 stays 10:15.
	 */
	public static Calendar floorTime(Calendar date) {
		int rest = date.get(Calendar.MINUTE) % 15;
		date.add(Calendar.MINUTE, -rest);
		return date;
	}

	/**
	 * Truncates toward zero and is negative when cal2 is before cal1; 90 minutes 40 seconds gives
	 * 90.
	 */
	public static int minutesBetween(Calendar cal1, Calendar cal2) {
		long diff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
		return (int) (diff / 1000f / 60f);
	}

	/**
	 * day is a Calendar weekday constant, with SUNDAY through SATURDAY mapping to day_1 through
	 * day_7; any other value returns "Unknown".
	 */
	public static String dayAsString(Context context, int day) {
		String retval = "Unknown";

		switch (day) {
		case Calendar.SUNDAY:
			retval = context.getString(R.string.day_1);
			break;
		case Calendar.MONDAY:
			retval = context.getString(R.string.day_2);
			break;
		case Calendar.TUESDAY:
			retval = context.getString(R.string.day_3);
			break;
		case Calendar.WEDNESDAY:
			retval = context.getString(R.string.day_4);
			break;
		case Calendar.THURSDAY:
			retval = context.getString(R.string.day_5);
			break;
		case Calendar.FRIDAY:
			retval = context.getString(R.string.day_6);
			break;
		case Calendar.SATURDAY:
			retval = context.getString(R.string.day_7);
			break;

		default:
			break;
		}

		return retval;
	}

	/**
	 * Sets the last millisecond of the same day, in place.
	 */
	public static Calendar getEndOfDay(Calendar date) {
		date.set(Calendar.HOUR_OF_DAY, 23);
		date.set(Calendar.MINUTE, 59);
		date.set(Calendar.SECOND, 59);
		date.set(Calendar.MILLISECOND, 999);
		return date;
	}

	/**
	 * Sets midnight at the start of the same day, in place.
	 */
	public static Calendar getStartOfDay(Calendar date) {
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date;
	}

}
