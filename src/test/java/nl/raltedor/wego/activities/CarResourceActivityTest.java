/*
 * Checks the car details screen: every label against the host's car data, the picture pager, the
 * gas-station and calendar buttons, the reserve menu item, and the lifetime of the gallery's
 * paging thread. Reserving from the menu must take the car being shown. With no time chosen, the
 * reservation starts from now rounded up by DateUtils.ceilTime.
 */
package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.views.GalleryView;
import nl.raltedor.wego.host.HostTest;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.DateUtils;
import nl.raltedor.wego.util.date.DateFormatter;

public class CarResourceActivityTest extends HostTest {

	@Test
	public void theRidesCarShowsEveryDetailItsPicturesGasStationsAndCalendar() throws Exception {
		HomeActivity home = ride(101);
		click(home, R.id.buttonAutoinfo);
		final CarResourceActivity details = next(home, CarResourceActivity.class);
		// Expected texts and label ids are parallel arrays matched by index; rates and costs go
		// through money so they follow the currency format.
		String[] expected = { "Blauwe Swift", "Suzuki Swift", "12-ABC-3", "5", "Prinsengracht 263, Amsterdam", "Benzine", "1234",
				"Zuinige stadsauto", money(details, 0.25f), money(details, 4.5f), money(details, 35), money(details, 180), money(details, 70) };
		int[] labels = { R.id.labelCarAlias, R.id.labelCarModelType, R.id.labelCarRegistrationNumber, R.id.labelNrOfSeats,
				R.id.labelCarLocation, R.id.labelCarFuelType, R.id.labelCarFualCardCode, R.id.labelCarNotes,
				R.id.labelCarKilometerRate, R.id.labelCarHourRate, R.id.labelCarCostsPerDay, R.id.labelCarCostsPerWeek,
				R.id.labelCarCostsPerWeekend };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(expected[i], text(details, labels[i]));
		}
		// Options are only checked to contain one entry, which leaves the rest of the list free.
		assertEquals(true, text(details, R.id.labelCarOptions).contains("Airco"));
		until(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) details.findViewById(R.id.pageViewer);
				// The single page must hold a loaded drawable, not just an empty image view.
				return pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
			}
		});

		click(details, R.id.labelGasStations);
		assertStarted(GazStationsAvitivity.class, details);
		click(details, R.id.buttonCarCalendar);
		Intent calendar = assertStarted(CarCalendarActivity.class, details);
		// The calendar is opened for the car shown, 101.
		assertEquals(101, calendar.getIntExtra("resourceId", 0));
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void reserveFromTheHomeTabStartsNowWhenNoTimeWasChosen() throws Exception {
		login("jan@example.com");
		book(101, at(-10), at(120));
		HomeActivity home = tab(MainTabActivity.class, 0);
		until(shows(home, R.id.viewCurrentRideDriver, View.VISIBLE));
		click(home, R.id.buttonAutoinfo);
		CarResourceActivity details = next(home, CarResourceActivity.class);
		shadowOf(details).clickMenuItem(R.id.menuItemReserve);
		CreateReservation reserve = next(details, CreateReservation.class);
		assertEquals("Blauwe Swift", text(reserve, R.id.labelCarAlias));
		// With no time in the request the start is the current time rounded up by ceilTime,
		// formatted the way the label shows it.
		assertEquals(DateFormatter.convertToString(DateUtils.ceilTime(new GregorianCalendar()), "dd-MM-yyyy HH:mm"),
				text(reserve, R.id.labelStartTime));
	}

	/**
	 * Counts live threads whose class name starts with GalleryView's, which takes in classes
	 * nested in it because their names carry it as a prefix.
	 */
	private static int pagingThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(GalleryView.class.getName())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void onePagingThreadServesThePicturesAndEndsWithTheScreen() throws Exception {
		HomeActivity home = ride(103);
		// The baseline is taken before the screen opens, so threads from earlier tests do not skew
		// the count.
		final int before = pagingThreads();
		click(home, R.id.buttonAutoinfo);
		ActivityController<CarResourceActivity> details = Robolectric.buildActivity(CarResourceActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		final GalleryView gallery = (GalleryView) details.get().findViewById(R.id.home_etelage);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return gallery.getPictureList() != null;
			}
		});
		// Setting the same list again must not start a second thread: the count is exactly one
		// more than before.
		gallery.setPictureList(gallery.getPictureList());
		assertEquals(before + 1, pagingThreads());
		// Destroying the screen must end the thread, and the count returning to the baseline shows
		// that it did.
		details.pause().stop().destroy();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return pagingThreads() == before;
			}
		});
	}

	private static String money(CarResourceActivity details, float value) {
		// Formats a value with the app's currency pattern, as the screen does.
		return String.format(details.getString(R.string.currency_value), value);
	}

	/**
	 * The request holds car 103 while the screen is opened for car 105; reserving must follow the
	 * screen.
	 */
	@Test
	public void reserveBooksTheCarShownNotTheOneTheRequestHeld() throws Exception {
		login("jan@example.com");
		// The request covers the hour that starts one hour from now.
		TimeFrame frame = new TimeFrame(new GregorianCalendar());
		frame.getStartDate().add(Calendar.HOUR, 1);
		frame.setEndDate((Calendar) frame.getStartDate().clone());
		frame.getEndDate().add(Calendar.HOUR, 1);
		BookingRequestBuilder.getInstance().setTimeFrame(frame);
		BookingRequestBuilder.getInstance().setResource(new CarResource(103));

		Intent intent = new Intent(app, CarResourceActivity.class).putExtra("resourceId", 105);
		final CarResourceActivity details = Robolectric.buildActivity(CarResourceActivity.class, intent).setup().get();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return text(details, R.id.labelCarAlias).length() > 0;
			}
		});
		shadowOf(details).clickMenuItem(R.id.menuItemReserve);
		CreateReservation reserve = next(details, CreateReservation.class);
		assertEquals("Groene Yaris", text(reserve, R.id.labelCarAlias));
	}
}
