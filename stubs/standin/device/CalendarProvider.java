// Stand-in for the device calendar provider (content://com.android.calendar): in-memory calendars,
// events and reminders, with one calendar to choose.
package standin.device;

import android.content.ContentValues;
import android.net.Uri;

public class CalendarProvider extends TableProvider {

	@Override
	public boolean onCreate() {
		ContentValues calendar = new ContentValues();
		calendar.put("account_name", "Telefoon");
		calendar.put("name", "Persoonlijk");
		calendar.put("calendar_displayName", "Persoonlijk");
		insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
		return true;
	}
}
