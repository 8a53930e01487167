package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.service.BMUService;
import nl.raltedor.wego.suzuki.SuzukiMainTabActivity;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.BookingSelector;

/** Shared setup of the home and car screens: nothing running on the stand-in now, and a ride for jan. */
public abstract class RideTest extends HostTest {

	protected BMUService service;

	@Before
	@After
	public void freeNow() {
		service = ((WeGoApplication) app).getBmuService();
		BookingSelector.getInstance().setSelectedBooking(null);
		BookingRequestBuilder.getInstance().clear();
		// What other tests made on the stand-in could be the current ride or block the cars.
		synchronized (server) {
			for (Map<String, Object> b : server.bookings()) {
				if (!b.get("Id").equals(501L)) {
					b.put("Status", "canceled");
				}
			}
			for (Map<String, Object> item : server.calendarItems()) {
				if (!item.get("Id").equals(601L)) {
					item.put("start", 0L);
					item.put("end", 0L);
				}
			}
		}
	}

	/**
	 * Books the car for the logged in driver from now, or blocks it for the owner from ten minutes ago (an own use
	 * counts from its first whole minute), until two hours from now.
	 */
	protected void book(int car) {
		BookingRequest request = new BookingRequest();
		request.setResource(new CarResource(car));
		TimeFrame frame = new TimeFrame(new GregorianCalendar());
		frame.getStartDate().add(Calendar.MINUTE, -10);
		frame.setEndDate(new GregorianCalendar());
		frame.getEndDate().add(Calendar.HOUR, 2);
		request.setTimeFrame(frame);
		assertTrue(service.createBooking(request));
	}

	/** Opens the main tabs and goes to the home tab. */
	protected static HomeActivity home(Class<? extends TabActivity> main, int tab) {
		TabActivity tabs = Robolectric.buildActivity(main).setup().get();
		tabs.getTabHost().setCurrentTab(tab);
		return (HomeActivity) tabs.getLocalActivityManager().getCurrentActivity();
	}

	protected static Callable<Boolean> shows(final Activity activity, final int id, final int visibility) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(id).getVisibility() == visibility;
			}
		};
	}

	/** Jan's home once it shows his ride on the car. */
	protected HomeActivity ride(int car) throws Exception {
		login("jan@example.com");
		book(car);
		HomeActivity home = home(SuzukiMainTabActivity.class, 1);
		until(shows(home, R.id.viewCurrentRideDriver, View.VISIBLE));
		return home;
	}

	/** Key and value of the issue the stand-in got after the given number of reports, for the car. */
	protected String report(final int before, int car) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return server.reports().size() > before;
			}
		});
		Map<String, Object> report = server.reports().get(before);
		assertEquals((long) car, report.get("CarId"));
		Map<?, ?> attribute = (Map<?, ?>) ((List<?>) report.get("attributes")).get(0);
		return attribute.get("key") + "=" + attribute.get("value");
	}

	/** The dialog with the title, once it shows. */
	protected static AlertDialog dialog(final String title) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && title.equals("" + shadowOf(dialog).getTitle());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The intent the activity started, once it did. */
	protected static Intent started(final Activity activity) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void toast(final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Presses the dialog's button; its listener runs on the main looper. */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}
}
