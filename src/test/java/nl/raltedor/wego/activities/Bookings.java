package nl.raltedor.wego.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.service.BMUService;

/**
 * Base of the tests of the booking screens. The stand-in server lives as long as the test run, so a test starts from
 * a clean slate: no bookings and no owner calendar items but the seed's.
 */
abstract class Bookings extends HostTest {

	BMUService service() {
		return ((WeGoApplication) app).getBmuService();
	}

	void clear() {
		for (Map<String, Object> b : server.bookings()) {
			if (!Long.valueOf(501).equals(b.get("Id"))) {
				b.put("Status", "canceled");
			}
		}
		for (Map<String, Object> item : server.calendarItems()) {
			if (!Long.valueOf(601).equals(item.get("Id"))) {
				item.put("start", 0L);
				item.put("end", 0L);
			}
		}
	}

	static Calendar at(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/** The given day from today at the given hour. */
	static Calendar day(int days, int hour) {
		Calendar c = at(days * 1440);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	/**
	 * A booking of the car by the logged-in driver, or a calendar item of the logged-in owner, through the app's
	 * service; a start in the past, which the protocol cannot book, is set on the server afterwards.
	 */
	Map<String, Object> book(int car, Calendar start, Calendar end) {
		BookingRequest request = new BookingRequest();
		request.setResource(service().getResource(car));
		request.setTimeFrame(new TimeFrame(start));
		request.getTimeFrame().setEndDate(end);
		assertTrue(service().createBooking(request));
		List<Map<String, Object>> all = service().getUser().isDriver() ? server.bookings() : server.calendarItems();
		Map<String, Object> b = all.get(all.size() - 1);
		b.put("start", start.getTimeInMillis() / 60000 * 60000);
		return b;
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T tab(Class<? extends MainTabActivity> main, int index) {
		MainTabActivity tabs = Robolectric.buildActivity(main).setup().get();
		tabs.switchTo(index);
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static int id(Map<String, Object> booking) {
		return ((Long) booking.get("Id")).intValue();
	}

	static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		};
	}

	static Callable<Boolean> children(final ViewGroup group, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return group.getChildCount() == count;
			}
		};
	}

	static Callable<Boolean> shows(final Activity activity, final int id, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(activity, id));
			}
		};
	}

	static Callable<Boolean> filled(final ViewGroup group) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return group.getChildCount() > 0;
			}
		};
	}

	static Callable<Boolean> started(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		};
	}

	static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}
}
