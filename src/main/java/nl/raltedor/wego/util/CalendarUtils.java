/*
 * Links bookings to the device calendar through the Android calendar content provider.
 * addCalendarEvent inserts an event, with an optional reminder, into the calendar whose id
 * chooseCalendar stored in preferences; when no calendar is chosen it writes nothing. The event
 * title is built from the resource alias and the booking id. getCalendarEvent finds an event again
 * by that exact title, and this is how updateCalendarEvent and deleteCalendarEvent locate the
 * event for a booking. getCalenderName looks up a calendar's display name by its id.
 */
package nl.raltedor.wego.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import nl.raltedor.wego.R;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.CalendarItem;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.model.comparators.CalendarComparator;

public class CalendarUtils {

	private static final String LOG_TAG = "CalendarUtils";
	/**
	 * Calendar provider tables; the column names used below, such as dtstart, calendar_id and
	 * event_id, belong to these tables.
	 */
	private static Uri EVENTS_URI = Uri.parse("content://com.android.calendar/events");
	private static Uri REMINDERS_URI = Uri.parse("content://com.android.calendar/reminders");
	private static Uri CALENDARS_URI = Uri.parse("content://com.android.calendar/calendars");

	public static void addCalendarEvent(final SharedPreferences prefs,
			Context context,
			BookingRequest request,
			int bookingId) {

		// Uses the request's own time frame for the event times.
		addCalendarEvent(prefs, context, request.getTimeFrame(), request, bookingId);
	}

	/**
	 * tf supplies the event times and may differ from the request's time frame. The request
	 * supplies the remark and the resource, which must be a CarResource or the cast fails.
	 */
	public static void addCalendarEvent(final SharedPreferences prefs,
			Context context, TimeFrame tf,
			BookingRequest request,
			int bookingId) {

		// -1 means no calendar was chosen or the choice was reset, and the method then does
		// nothing.
		int calendarId = prefs.getInt("paramUserCalendarId", -1);
		if (calendarId != -1) {

			// Reminders default to on when the key is absent, including after chooseCalendar
			// removes it.
			boolean useReminders = prefs.getBoolean("paramUseNotifications", true);

			ContentResolver cr = context.getContentResolver();
			CarResource resource = (CarResource) request.getResource();

			ContentValues values = new ContentValues();

			// Both times are epoch milliseconds, so tf must have both a start and an end.
			values.put("dtstart", tf.getStartDate().getTimeInMillis());
			values.put("dtend", tf.getEndDate().getTimeInMillis());
			// This title must stay identical to the one getCalendarEvent rebuilds, or update and
			// delete will not find the event.
			values.put("title", String.format(context.getString(R.string.calendar_event_title), resource.getAlias(), bookingId));
			values.put("description", String.format(context.getString(R.string.calendar_event_description),
					request.getRemark(),
					resource.getAlias(),
					resource.getLicensePlateNumber(),
					resource.getLocationText()));

			values.put("calendar_id", calendarId);
			values.put("eventLocation", request.getResource().getLocationText());
			values.put("eventTimezone", TimeZone.getDefault().getID());
			Uri result = cr.insert(EVENTS_URI, values);

			// get the event ID that is the last element in the Uri
			long eventID = Long.parseLong(result.getLastPathSegment());

			// The reminder is tied to the event through the id parsed from the Uri that insert
			// returned.
			if (useReminders) {
				values = new ContentValues();
				// reminder 15 minutes before event begins, as an alert
				values.put("minutes", 15);
				values.put("event_id", eventID);
				values.put("method", 1);
				cr.insert(REMINDERS_URI, values);
			}
		}
	}

	/**
	 * When no event has the booking's title, getCalendarEvent returns -1 and nothing is deleted.
	 */
	public static void deleteCalendarEvent(Context context, Booking booking) {
		int eventId = getCalendarEvent(context, booking);
		if (eventId >= 0) {
			Uri deleteUri = ContentUris.withAppendedId(EVENTS_URI, eventId);
			context.getContentResolver().delete(deleteUri, null, null);
		}
	}

	/**
	 * Moves the found event to the booking's actual start and end. The title is unchanged, so
	 * later lookups still match.
	 */
	public static void updateCalendarEvent(Context context, Booking booking) {
		int eventId = getCalendarEvent(context, booking);
		if (eventId >= 0) {
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();

			values.put("dtstart", booking.getActual().getStartDate().getTimeInMillis());
			values.put("dtend", booking.getActual().getEndDate().getTimeInMillis());

			Uri updateUri = ContentUris.withAppendedId(EVENTS_URI, eventId);
			cr.update(updateUri, values, null, null);
		}
	}

	/**
	 * Rebuilds the title that addCalendarEvent wrote and returns the _id of the first event with
	 * that title, or -1 when none matches. The cursor is closed in finally on both paths.
	 */
	private static int getCalendarEvent(Context context, Booking booking) {
		String title = String.format(context.getString(R.string.calendar_event_title),
				booking.getResource().getAlias(), booking.getBookingId());

		ContentResolver cr = context.getContentResolver();

		String[] projection = new String[] { "_id" };
		String where = "(title = ?)";
		String[] whereArgs = new String[] { title };

		Cursor cur = cr.query(EVENTS_URI, projection, where, whereArgs, null);

		try {
			if (cur.moveToNext()) {
				return cur.getInt(0);
			}
		} finally {
			cur.close();
		}

		return -1;
	}

	/**
	 * Returns the display name of the calendar with that id, or null when no row matches; the id
	 * is passed as a string selection argument.
	 */
	public static String getCalenderName(Context context, int calendarId) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "calendar_displayName" };
		String where = "(_id = ?)";
		String[] whereArgs = new String[] { "" + calendarId };
		Cursor cur = cr.query(CALENDARS_URI, projection, where, whereArgs, null);
		try {
			if (cur.moveToNext()) {
				return cur.getString(0);
			}
		} finally {
			cur.close();
		}
		return null;
	}

	/**
	 * Lists every calendar in a dialog below a no-calendar entry and stores the chosen id for
	 * addCalendarEvent.
	 */
	public static void chooseCalendar(final SharedPreferences prefs, final Context context) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "account_name", "calendar_displayName", "_id" };
		Cursor cur = cr.query(CALENDARS_URI, projection, null, null, null);

		final List<CalendarItem> options = new ArrayList<CalendarItem>();
		// Index 0 is the no-calendar entry with id -1, which the click handler treats as clearing
		// the choice.
		options.add(new CalendarItem(-1, context.getString(R.string.option_no_calendar_item)) );

		List<CalendarItem> unsortedOptions = new ArrayList<CalendarItem>();
		while (cur.moveToNext()) {
			// Column 2 is _id and column 1 is the display name, following their order in the
			// projection.
			unsortedOptions.add(new CalendarItem(cur.getLong(2), cur.getString(1)));
		}
		cur.close();

		// Only the calendars are sorted, so the no-calendar entry stays first.
		Collections.sort(unsortedOptions, new CalendarComparator());

		// append after the "no calendar" option
		options.addAll(unsortedOptions);
		
		// Names are copied in the same order as options, so the clicked position indexes options
		// directly.
		List<String> stringOptions = new ArrayList<String>();
		for (CalendarItem ci : options) {
			stringOptions.add(ci.getName());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true)
				.setTitle(context.getString(R.string.dialog_choose_calendar));

		builder.setItems(stringOptions.toArray(new String[0]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						SharedPreferences.Editor editor = prefs.edit();
						long calendarId = options.get(item).getId();
						// Removing both keys makes addCalendarEvent skip events and returns the
						// reminder setting to its default of on.
						if (calendarId == -1) {
							editor.remove("paramUserCalendarId");
							editor.remove("paramUseNotifications");
						} else {
							// The long id is narrowed to int, the type addCalendarEvent reads back
							// with getInt.
							editor.putInt("paramUserCalendarId", (int) calendarId);
						}
						editor.commit();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

}
