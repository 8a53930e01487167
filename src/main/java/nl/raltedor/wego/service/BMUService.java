/*
 * Wraps a BMUCommunicator so that screens call one method per business action while the class
 * picks the user's role for the remote call, mostly the driver or owner role, sometimes supplier
 * or consumer. The logged-in User is kept in a field. When it is null, getUser logs in again with
 * the email and password stored in preferences, and login fills the roles from the server's role
 * names. Most methods call getUser() and read a role from it straight away, so a login or stored
 * credentials must come first. Two caches are shared between calls: the owner's car list, of which
 * only the first car is used, and a resource map that is emptied two hours after it was started.
 */
package nl.raltedor.wego.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.communication.BMUCommunicator;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.BookingRequest;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.RepeatSchedule;
import nl.raltedor.wego.model.Resource;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.model.User;
import nl.raltedor.wego.model.UserLocation;
import nl.raltedor.wego.model.comparators.FutureBookingsComparator;
import nl.raltedor.wego.persistency.DeelautoPersistencyManager;
import nl.raltedor.wego.provider.Provider;
import nl.raltedor.wego.util.CalendarUtils;
import nl.raltedor.wego.util.CollectionUtils;

/**
 *
 * This class is a level of abstraction. You can call business methods, without realy knowing what
 * is behind this. A logical user may have one or more of the following roles:
 * <ul>
 * 	<li>PersonRole</li>
 * 	<li>ConsumerRole</li>
 * 	<li>CustomerRole</li>
 * 	<li>SupplierRole</li>
 * 	<li>DriverRole</li>
 * 	<li>OwnerRole</li>
 * </ul>
 * Based on the roles of the user it will decide which role is used for a call.
 */
public final class BMUService {

	/**
	 * The six role prefixes are compared with startsWith against each role name the server returns
	 * in login; a name that starts with none of them is ignored.
	 */
	private static final String ROLE_CUSTOMER = "Customer";

	private static final String ROLE_CONSUMER = "Consumer";

	private static final String ROLE_PERSON = "Person";

	private static final String ROLE_OWNER = "Owner";

	private static final String ROLE_DRIVER = "Driver";

	private static final String ROLE_SUPPLIER = "Supplier";

	private static final String LOG_TAG = "BMUService";

	/**
	 * Built once in the constructor and used for every remote call, including login and device
	 * registration.
	 */
	private BMUCommunicator communicator;

	private SharedPreferences prefs;

	private Context context;

	private DeelautoPersistencyManager persistencyManager;
	/**
	 * Null until login succeeds and again after logout; getUser tries a relogin whenever it finds
	 * null here.
	 */
	private User user;

	/**
	 * Resources by id, read and filled only through getCache, which replaces the map once it is
	 * older than two hours.
	 */
	private Map<Integer, Resource> resourceCache;

	/**
	 * Time the current resource map was created; the two-hour limit counts from here, not from the
	 * last read.
	 */
	private Calendar firstCacheUpdate;

	/**
	 * Filled only by getCarsOwner; getAvailabilityOwner and getCurrentRide fetch it only when
	 * CollectionUtils.isFilled reports it as not filled.
	 */
	private List<CarResource> carsOwner;

	/**
	 * Set from the result of login and cleared by logout; registerDevice sends nothing while it is
	 * false.
	 */
	private boolean isLoggedIn;

	public BMUService(SharedPreferences prefs, Context context) {
		this.prefs = prefs;
		this.context = context;
		communicator = new BMUCommunicator(prefs, context);
		persistencyManager = DeelautoPersistencyManager.getInstance(context);
		user = null;
		isLoggedIn = false;
	}

	/**
	 * When no user is held, relogin runs with the stored credentials. A LoginException is logged
	 * and swallowed, so the result can still be null if nothing is stored or the login is refused;
	 * only some callers check for that.
	 */
	public synchronized User getUser() {
		if (user == null) {
			Log.d(LOG_TAG, "User empty. Try to relogin");

			try {
				relogin();
			} catch (LoginException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}

		return user;
	}

	public List<SearchResult> searchResources(Location location, TimeFrame timeFrame, int radius) {
		int searchRadius = radius;
		// With "PARAM_SEARCH_ALL_CARS" on, the caller's radius is replaced by 100000.
		if (prefs.getBoolean("PARAM_SEARCH_ALL_CARS", false)) {
			searchRadius = 100000;
		}

		return communicator.requestSearchResources(getUser().getDriverRole(), location, searchRadius, timeFrame);
	}

	/**
	 * Merges the owner's calendar items and availability for the first owner car only, sorted by
	 * start date. Returns an empty list when there is no user or the owner has no car.
	 */
	public List<Booking> getAvailabilityOwner() {
		List<Booking> availibility = null;

		if (getUser() == null) {
			availibility = new ArrayList<Booking>();
		} else {
			// The owner's cars are fetched at most once here; later calls reuse the cached list.
			if (!CollectionUtils.isFilled(carsOwner)) {
				getCarsOwner();
			}

			// An owner without cars gets an empty list instead of a remote call.
			if (!CollectionUtils.isFilled(carsOwner)) {
				return new ArrayList<Booking>();
			}

			Calendar start = Calendar.getInstance();
			// end is cloned before start is moved back, so the window runs from a week before now
			// to two months after now; for example, called on 10 March it covers 3 March to 10
			// May.
			Calendar end = (Calendar) start.clone();
			// We will only display two months availibility...
			end.add(Calendar.MONTH, 2);
			// But display also the history
			start.add(Calendar.DAY_OF_MONTH, -7);

			availibility = communicator.getCalendar(getUser().getOwnerRole(), carsOwner.get(0), start, end);
			// Calendar items and availability periods for the first car are merged into the list
			// returned by getCalendar, then ordered by their actual start date.
			availibility.addAll(communicator.getAvailability(getUser().getOwnerRole(), carsOwner.get(0), start, end));

			Collections.sort(availibility, new Comparator<Booking>() {

				@Override
				public int compare(Booking object1, Booking object2) {
					return object1.getActual().getStartDate().compareTo(object2.getActual().getStartDate());
			}
			});
		}

		return availibility;
	}

	public List<Booking> getAvailability(CarResource car, Calendar start, Calendar end) {
		List<Booking> availibility = null;

		// Without a driver role or a car, an empty list is returned and no remote call is made.
		if (getUser().getDriverRole() == null || car == null) {
			availibility = new ArrayList<Booking>();
		} else {
			availibility = communicator.getAvailability(getUser().getDriverRole(), car, start, end);
			Collections.sort(availibility, new Comparator<Booking>() {

				@Override
				public int compare(Booking object1, Booking object2) {
					return object1.getActual().getStartDate().compareTo(object2.getActual().getStartDate());
				}
			});
		}

		return availibility;
	}

	/**
	 * The driver role wins when present. An owner-only user is asked about the first cached car,
	 * and a WeGoException is thrown when that user has no car. A user with neither role gets a
	 * WeGoException that names the email address, and no user at all gives null.
	 */
	public Booking getCurrentRide() throws WeGoException {
		Booking booking = null;
		if (getUser() == null) {
			return null;
		} else if (getUser().isDriver()) {
			booking = communicator.getCurrentRide(getUser().getDriverRole());
		} else if (getUser().isOwner()) {
			if (!CollectionUtils.isFilled(carsOwner)) {
				getCarsOwner();
			}

			if (!CollectionUtils.isFilled(carsOwner)) {
				throw new WeGoException(context.getString(R.string.message_owner_no_car));
			}

			booking = communicator.getCurrentRideOwner(getUser().getOwnerRole(), carsOwner.get(0));
		} else {
			throw new WeGoException(context.getString(R.string.message_no_driver_role, getUser().getEmailAddress()));
		}
		return booking;
	}

	/**
	 * Only drivers have a last ride. A missing user gives null, and any other user gets the same
	 * exception as getCurrentRide.
	 */
	public Booking getLastRide() throws WeGoException {
		Booking booking = null;
		if (getUser() == null) {
			return null;
		} else if (getUser().isDriver()) {
			booking = communicator.getLastRide(getUser().getDriverRole());
		} else {
			throw new WeGoException(context.getString(R.string.message_no_driver_role, getUser().getEmailAddress()));
		}
		return booking;
	}

	/**
	 * Returns false without a user and throws for users without a driver role;
	 * PublishLocationService stores a location for retry on either outcome.
	 */
	public boolean locateUser(UserLocation location) throws WeGoException {
		if (getUser() == null) {
			return false;
		} else if (getUser().isDriver()) {
			return communicator.locateUser(getUser().getDriverRole(), location);
		} else {
			throw new WeGoException(context.getString(R.string.message_no_driver_role, getUser().getEmailAddress()));
		}
	}

	public boolean reportIssue(Booking booking, String subject, String description, String mail) {
		return communicator.reportIssue(getUser(), booking.getResourceId(), subject, description, mail);
	}

	public boolean reportIssue(Resource car, String subject, String description, String mail) {
		return communicator.reportIssue(getUser(), car.getId(), subject, description, mail);
	}

	/**
	 * The Booking overloads act as the driver on a booking id and send usage and damage type; the
	 * Resource overloads check the car out or in as owner.
	 */
	public boolean openCar(Booking booking, Location location) {
		return communicator.openCar(getUser().getDriverRole(), booking.getBookingId(), location, booking.getUsage(),
				booking.getDamageCarType());
	}

	public boolean openCar(Resource car, Location location) {
		return communicator.checkOutCar(getUser().getOwnerRole(), car.getId(), location);
	}

	public boolean closeCar(Booking booking, Location location) {
		return communicator.closeCar(getUser().getDriverRole(), booking.getBookingId(), location);
	}

	public boolean closeCar(Resource car, Location location) {
		return communicator.checkInCar(getUser().getOwnerRole(), car.getId(), location);
	}

	/**
	 * The driver lookup needs both the booking id and its resource id, while the owner lookup
	 * needs only the car id.
	 */
	public Location getLastKnownLocationCar(Booking booking) {
		return communicator.getLastKnownLocationCar(getUser().getDriverRole(), booking.getBookingId(), booking.getResource()
				.getId());
	}

	public Location getLastKnownLocationCar(Resource car) {
		return communicator.getLastKnownLocationCar(getUser().getOwnerRole(), car.getId());
	}

	/**
	 * Searches around the location stored on the user, with the radius from getRadius.
	 */
	public List<SearchResult> searchHomeResources(TimeFrame timeFrame) {
		return communicator.requestSearchResources(getUser().getDriverRole(), getUser().getLocation(), getRadius(), timeFrame);
	}

	/**
	 * Runs the same search as searchHomeResources and keeps only results whose resource id is in
	 * the stored favourite list; an empty search gives an empty list.
	 */
	public List<SearchResult> searchFavoriteResources(TimeFrame timeFrame) {
		List<SearchResult> searchResult = communicator.requestSearchResources(getUser().getDriverRole(), getUser()
				.getLocation(), getRadius(), timeFrame);
		List<SearchResult> favoriteResources = new ArrayList<SearchResult>();
		if (CollectionUtils.isFilled(searchResult)) {
			List<Integer> favorites = persistencyManager.getFavoriteCars();

			for (SearchResult r : searchResult) {
				if (favorites.contains(r.getResource().getId())) {
					favoriteResources.add(r);
				}
			}
		}

		return favoriteResources;
	}

	/**
	 * Always goes to the server and replaces the cached carsOwner list, even when it is already
	 * filled.
	 */
	public List<CarResource> getCarsOwner() {
		carsOwner = communicator.getCars(getUser().getOwnerRole());
		return carsOwner;
	}

	/**
	 * Drivers book, either once or as a repeated series. Everyone else gets an owner calendar item
	 * with the fixed remark "Eigen gebruik". bookingId stays -1 until a call returns, and only a
	 * positive id counts as success.
	 */
	public boolean createBooking(BookingRequest bookingRequest) {
		int bookingId = -1;
		if (getUser().isDriver()) {
			if (RepeatSchedule.NoRepeat.equals(bookingRequest.getRepeatSchedule())
					|| bookingRequest.getRepeatEndDate() == null) {
				bookingId = communicator.createBooking(getUser().getDriverRole(), bookingRequest.getOption(),
						bookingRequest.getResource(), bookingRequest.getTimeFrame(), bookingRequest.getRemark());
				if (bookingId > 0) {
					CalendarUtils.addCalendarEvent(prefs, context, bookingRequest, bookingId);
				}
			} else {
				List<TimeFrame> timeFrames = new ArrayList<TimeFrame>();
				// One day is added so that an occurrence ending on the repeat end date is still
				// included. For example, with a weekly 09:00–11:00 slot starting on the 1st and a
				// repeat end of the 15th at 00:00, end becomes the 16th and frames are built for
				// the 1st, 8th and 15th.
				Calendar end = (Calendar) bookingRequest.getRepeatEndDate().clone();
				end.add(Calendar.DATE, 1);
				Calendar start = (Calendar) bookingRequest.getTimeFrame().getStartDate().clone();
				Calendar endRepeat = (Calendar) bookingRequest.getTimeFrame().getEndDate().clone();
				// The loop tests the end of the next occurrence, so a slot whose end passes the
				// limit is left out even if it starts before it.
				while (endRepeat.before(end)) {
					TimeFrame tf = new TimeFrame();
					// Each frame gets its own copies because start and endRepeat are changed in
					// place on every pass.
					tf.setStartDate((Calendar) start.clone());
					tf.setEndDate((Calendar) endRepeat.clone());
					timeFrames.add(tf);
					switch (bookingRequest.getRepeatSchedule()) {
					case Daily:
						start.add(Calendar.DATE, 1);
						endRepeat.add(Calendar.DATE, 1);
						break;
					case Weekly:
						start.add(Calendar.DATE, 7);
						endRepeat.add(Calendar.DATE, 7);
						break;
					case BiWeekly:
						start.add(Calendar.DATE, 14);
						endRepeat.add(Calendar.DATE, 14);
						break;
					// Calendar.MONTH clamps the day to the month's length, so a slot on 31 January
					// falls on 28 or 29 February and stays on that day number for the following
					// months.
					case Monthly:
						start.add(Calendar.MONTH, 1);
						endRepeat.add(Calendar.MONTH, 1);
						break;
					default:
						break;
					}
				}

				// The whole series goes to the server in one call and yields a single id; a device
				// calendar event is written for every frame only when that id is positive.
				bookingId = communicator.createScheduledBooking(getUser().getDriverRole(), bookingRequest.getOption(),
						bookingRequest.getResource(), timeFrames, bookingRequest.getRemark());

				for (TimeFrame tf : timeFrames) {
					if (bookingId > 0) {
						CalendarUtils.addCalendarEvent(prefs, context, tf, bookingRequest, bookingId);
					}
				}
				
			}
		} else {
			bookingId = communicator.createCalendarItem(getUser().getOwnerRole(), bookingRequest.getResource(),
					bookingRequest.getTimeFrame(), "Eigen gebruik");
		}

		// A successful id is kept under "lastBookingId" with a synchronous commit.
		if (bookingId > 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("lastBookingId", bookingId);
			editor.commit();
		}

		return (bookingId > 0);
	}

	/**
	 * Here the owner role is checked before the driver role, the reverse of getCurrentRide. Only
	 * the driver path removes the device calendar event, and only after the server accepts the
	 * cancellation.
	 */
	public boolean cancelBooking(Booking booking) {
		boolean result;

		if (getUser().isOwner()) {
			result = communicator.cancelCalendarItem(getUser().getOwnerRole(), booking.getResource().getId(),
					booking.getCalendarId());
		} else {
			result = communicator.cancelBooking(getUser().getDriverRole(), booking.getBookingId());
			if (result) {
				CalendarUtils.deleteCalendarEvent(context, booking);
			}
		}

		return result;
	}

	/**
	 * Non-drivers always get false without a remote call.
	 */
	public boolean reviewBooking(Booking booking) {
		boolean result = false;

		if (getUser().isDriver()) {
			result = communicator.review(getUser().getDriverRole(), booking.getBookingId(), booking.getRating(),
					booking.getReviewNote());
		}

		return result;
	}

	/**
	 * Accepting and rejecting act through the supplier role.
	 */
	public boolean acceptBooking(Booking booking) {
		return communicator.acceptBooking(getUser().getSupplierRole(), booking.getBookingId());
	}

	public boolean rejectBooking(Booking booking) {
		return communicator.rejectBooking(getUser().getSupplierRole(), booking.getBookingId());
	}

	/**
	 * Owners change their calendar item, including its remark; drivers change only the booking's
	 * actual time frame, and the device calendar event is updated only when the server agrees.
	 */
	public boolean alterBooking(Booking booking) {
		boolean result = false;

		if (getUser().isOwner()) {
			result = communicator.alterCalendarItem(getUser().getOwnerRole(), booking.getResource().getId(),
					booking.getCalendarId(), booking.getActual(), booking.getRemark());
		} else {
			result = communicator.alterBooking(getUser().getDriverRole(), booking.getBookingId(), booking.getActual());

			if (result) {
				CalendarUtils.updateCalendarEvent(context, booking);
			}

		}

		return result;
	}

	/**
	 * Covers now to one year ahead, through the owner role when present, else the driver role;
	 * earliest start first.
	 */
	public List<Booking> getFutureBookings() {
		Calendar start = new GregorianCalendar();
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.YEAR, 1);

		List<Booking> bookings = getUser().isOwner() ? communicator.getCalendarItems(getUser().getOwnerRole(), start, end)
				: communicator.getBookings(getUser().getDriverRole(), start, end);
		Collections.sort(bookings, new FutureBookingsComparator());
		return bookings;
	}

	/**
	 * The window starts at midnight seven days ago and ends one year from now; end is cloned
	 * before start is moved. Milliseconds are not reset. For example, a call at 14:30 on 10 March
	 * gives 3 March 00:00:00 to 10 March of the next year at 14:30.
	 */
	public List<Booking> getFutureRents() {
		Calendar start = new GregorianCalendar();
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.YEAR, 1);
		start.add(Calendar.DAY_OF_MONTH, -7);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);

		return communicator.getBookings(getUser().getOwnerRole(), start, end);
	}

	/**
	 * Covers the past year up to now through the driver role; the supplier variant below does the
	 * same through the owner role.
	 */
	public List<Booking> getArchivedBookings() {
		Calendar end = new GregorianCalendar();
		Calendar start = (Calendar) end.clone();
		start.add(Calendar.YEAR, -1);

		return communicator.getBookings(getUser().getDriverRole(), start, end);
	}

	public List<Booking> getArchivedSupplierBookings() {
		Calendar end = new GregorianCalendar();
		Calendar start = (Calendar) end.clone();
		start.add(Calendar.YEAR, -1);

		return communicator.getBookings(getUser().getOwnerRole(), start, end);
	}

	/**
	 * Returns false without calling the server when either the stored email or the stored password
	 * is missing.
	 */
	private boolean relogin() throws LoginException {
		boolean result = false;
		String loginName = prefs.getString("paramLoginEmailAddress", null);
		String password = prefs.getString("paramLoginPassword", null);

		if (loginName != null && password != null) {
			Log.e(LOG_TAG, "Performing relogin");
			result = login(loginName, password);
		}

		return result;
	}

	/**
	 * On success a new User is built from the login name and password, and its role slots are
	 * filled. It is then replaced by whatever getUserInfo returns, and the stored device token is
	 * registered. On failure false is returned and the user held before is left in place.
	 */
	public synchronized boolean login(String loginName, String password) throws LoginException {

		isLoggedIn = communicator.login(loginName, password);

		if (isLoggedIn) {
			user = new User(loginName, password);
			List<String> roles = communicator.requestUserRoles();

			// Each role name fills at most one slot; a later name with the same prefix overwrites
			// an earlier one.
			for (String role : roles) {
				if (role.startsWith(ROLE_PERSON)) {
					user.setPersonRole(role);
				} else if (role.startsWith(ROLE_CONSUMER)) {
					user.setConsumerRole(role);
				} else if (role.startsWith(ROLE_CUSTOMER)) {
					user.setCustomerRole(role);
				} else if (role.startsWith(ROLE_SUPPLIER)) {
					user.setSupplierRole(role);
				} else if (role.startsWith(ROLE_DRIVER)) {
					user.setDriverRole(role);
				} else if (role.startsWith(ROLE_OWNER)) {
					user.setOwnerRole(role);
				}
			}

			user = communicator.getUserInfo(user);

			communicator.registerDevice(prefs.getString("device_token", null));
		} else {
			return false;
		}

		return isLoggedIn;
	}

	/**
	 * Stored credentials are kept and only automatic login is switched off, so a later getUser
	 * call can still log in again.
	 */
	public void logout() {
		isLoggedIn = false;
		user = null;

		isLoggedIn = false;
		Log.d(LOG_TAG, "Logged out. User set to null");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("paramLoginAutomatically", false);
		editor.commit();
	}

	/**
	 * Reads the booking through the consumer role and attaches its Resource from the resource
	 * cache.
	 */
	public Booking getBooking(int id) {
		Booking result = communicator.getBooking(getUser().getConsumerRole(), id);
		result.setResource(getResource(result.getResourceId()));
		return result;
	}

	public boolean subscribe(String emailAddress) {
		return communicator.subscribe(emailAddress, Provider.providerId());
	}

	/**
	 * Does nothing before a successful login; login itself registers the token held in
	 * preferences.
	 */
	public void registerDevice(String registrationId) {
		if (isLoggedIn) {
			communicator.registerDevice(registrationId);
		}
	}

	public String getPhoneNumberNextDriver() {

		return communicator.getPhoneNumberNextUser(getUser().getDriverRole());
	}

	/**
	 * On a cache miss the resource is fetched with the driver role, or with the owner role when no
	 * driver role exists. The result is stored even when it is null, and the next lookup fetches
	 * again in that case.
	 */
	public synchronized Resource getResource(int id) {
		Resource resource = getCache().get(id);

		if (resource == null) {
			resource = communicator.getResource(getUser().getDriverRole() != null ? getUser().getDriverRole() : getUser().getOwnerRole(), id);
			getCache().put(id, resource);
		}

		return resource;
	}

	/**
	 * 999999 when all cars should be searched, otherwise the stored radius, which defaults to
	 * 5000.
	 */
	private int getRadius() {
		return prefs.getBoolean("PARAM_SEARCH_ALL_CARS", false) ? 999999 : prefs.getInt("paramRadius", 5000);
	}

	/**
	 * The map is replaced when none exists or when two hours have passed since it was created; for
	 * example, a map started at 10:00 is emptied on the first call after 12:00. timeout is only
	 * read when firstCacheUpdate is set, so the short-circuit in the condition keeps it from being
	 * null.
	 */
	private Map<Integer, Resource> getCache() {

		Calendar timeout = null;
		if (firstCacheUpdate != null) {
			timeout = (Calendar) firstCacheUpdate.clone();
			timeout.add(Calendar.HOUR_OF_DAY, 2);
		}

		if (firstCacheUpdate == null || resourceCache == null || timeout.before(new GregorianCalendar())) {
			resourceCache = new HashMap<Integer, Resource>();
			firstCacheUpdate = new GregorianCalendar();
		}

		return resourceCache;
	}
}
