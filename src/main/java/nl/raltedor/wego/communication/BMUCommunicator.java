/*
 * Wraps a remote booking and car-sharing service behind blocking calls that return model objects,
 * booleans or ids. Nearly every public method builds an invocation string such as
 * "Role.Booking(12).Cancel('true')", sends it through doRequest and reads the "result" object,
 * which isValidResponse must approve before any field is read. doRequest first makes sure a fresh
 * access token exists (validateLogin, relogin, login), then sends the invocation with the
 * namespace, application code and token as one URL-encoded JSON GET parameter. Tokens, their
 * timestamp and the login credentials are shared through SharedPreferences. Failures are not
 * thrown but reported as broadcasts to ErrorMessageReceiver, so callers get an empty list, null,
 * false or -1.
 */
package nl.raltedor.wego.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.login.LoginException;

import nl.raltedor.wego.R;
import nl.raltedor.wego.activities.ErrorMessageReceiver;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.BookingStatus;
import nl.raltedor.wego.model.CalendarSchedule;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.DamageCarType;
import nl.raltedor.wego.model.Option;
import nl.raltedor.wego.model.Person;
import nl.raltedor.wego.model.Resource;
import nl.raltedor.wego.model.SearchResult;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.model.TypeOfUse;
import nl.raltedor.wego.model.User;
import nl.raltedor.wego.model.UserLocation;
import nl.raltedor.wego.model.comparators.EndDateBookingsComparator;
import nl.raltedor.wego.util.DateUtils;
import nl.raltedor.wego.util.PreferencesUtil;
import nl.raltedor.wego.util.StringUtils;
import nl.raltedor.wego.util.date.DateFormatter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BMUCommunicator {
    /**
     * Both service addresses can be replaced at start-up through Java system properties; the
     * second argument of getProperty is used only when the property is not set.
     */
    public static final String BMU_URI = System.getProperty("wego.bmu.url", "https://bmu2.wego.nu/index.php");
    public static final String LOGIN_URI = System.getProperty("wego.login.url", "https://bmu2.wego.nu/auth/login.php");
    public static final String IMAGE_URI = "http://www.wego.nu";
    private static final String ATTRIBUTE_VALUE = "value";
    private static final String ATTRIBUTE_KEY = "key";
    /**
     * Every date sent to the service or parsed from it uses this minute-precision pattern, for
     * example 2020-03-05 14:30, so seconds are always dropped.
     */
    private static final String BMU_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String LABEL_BLUETOOTH = "Bluetooth";
    private static final String LABEL_AUX_INPUT = "AUXInput";
    private static final String LABEL_DESCRIPTION = "Description";
    private static final String LABEL_NOTES = "Notes";
    private static final String LABEL_ATTRIBUTES = "Attributes";
    private static final String LABEL_KNOWN_DAMAGE = "KnownDamage";
    private static final String LABEL_PRIMARY_PICTURE = "PrimaryPicture";
    private static final String LABEL_CAR_ADVERTISEMENT = "CarAdvertisement";
    private static final String LABEL_OPTIONS = "Options";
    private static final String LABEL_BOARD_COMPUTER = "BoardComputer";
    private static final String LABEL_SUNROOF = "Sunroof";
    private static final String LABEL_HYBRID = "Hybrid";
    private static final String LABEL_WINTER_TIRES = "WinterTires";
    private static final String LABEL_FOREIGN_TRAVEL = "ForeignTravel";
    private static final String LABEL_HITCH = "Hitch";
    private static final String LABEL_POWER_STEERING = "PowerSteering";
    private static final String LABEL_BIKE_RACK = "BikeRack";
    private static final String LABEL_SKI_RACK = "SkiRack";
    private static final String LABEL_AUTOMATIC = "Automatic";
    private static final String LABEL_CONVERTIBLE = "Convertible";
    private static final String LABEL_ELECTRIC_VEHICLE = "ElectricVehicle";
    private static final String LABEL_CRUISE_CONTROL = "CruiseControl";
    private static final String LABEL_CHILD_SEAT = "ChildSeat";
    private static final String LABEL_CD_PLAYER = "CDPlayer";
    private static final String LABEL_FEATURES = "Features";
    private static final String LABEL_DISTANCE = "Distance";
    private static final String LABEL_COLOR = "Color";
    private static final String LABEL_NR_SEATS = "NrSeats";
    private static final String LABEL_ALL_WHEEL_DRIVE = "AllWheelDrive";
    private static final String LABEL_DOG_FREE = "DogFree";
    private static final String LABEL_AIRCO = "Airco";
    private static final String LABEL_KILOMETER_RATE = "KilometerRate";
    private static final String LABEL_HOUR_RATE = "HourRate";
    private static final String LABEL_STREET = "Street";
    private static final String LABEL_REGISTRATION = "Registration";
    private static final String LABEL_USB = "USB";
    private static final String LABEL_ALIAS = "Alias";
    private static final String LABEL_MANUAL = "Manual";
    private static final String LABEL_CAR = "Car";
    private static final String LABEL_CALENDAR_ID = "CalendarId";
    private static final String LABEL_DRIVER = "Driver";
    private static final String LABEL_START_DT = "StartDT";
    private static final String LABEL_END_DT = "EndDT";
    private static final String LABEL_BOOKING_ID = "BookingId";
    private static final String LABEL_CORE = "Core";
    private static final String LABEL_SCHEDULE = "Schedule";
    private static final String LABEL_MATCH = "Match";
    private static final String LABEL_OWNER = "Owner";
    private static final String LABEL_STATUS = "Status";
    private static final String LABEL_END = "End";
    private static final String LABEL_START = "Start";
    private static final String LABEL_MAX_HOURS = "MaxHours";
    private static final String LABEL_LOCATIONS = "locations";
    private static final String LABEL_PICTURES = "Pictures";
    private static final String LABEL_BRAND = "Brand";
    private static final String LABEL_MAKE = "Make";
    private static final String LABEL_OK = "OK";

    /**
     * Holds the access and refresh tokens, the time of the last token update and the stored login
     * name and password, all of which login writes and validateLogin and relogin read.
     */
    private SharedPreferences prefs;
    /**
     * Used to read string resources, to check connectivity and to send every error broadcast, so
     * it must stay valid for the life of this object.
     */
    private Context context;
    private static final String LOG_TAG = "BMUCommunicator";
    private static final String LABEL_CARS = "Cars";
    private static final String LABEL_RESULT = "result";
    private static final String LABEL_MESSAGE = "message";
    private static final String LABEL_FARINGWELL = "Faringwell";
    private static final String LABEL_LOCATION_TXT = "location_txt";
    private static final String LABEL_LOCATION_GEO = "location_geo";
    private static final String LABEL_GEO = "Geo";
    private static final String LABEL_REF_DISTANCE = "RefDistance";
    private static final String LABEL_CURRENT_GEO_LOCATION = "CurrentGeoLocation";
    private static final String LABEL_LICENSE = "License";
    private static final String LABEL_LICENSE_PLATE_NUMBER = "LicensePlateNumber";
    private static final String LABEL_MODEL = "Model";
    private static final String LABEL_FUEL = "Fuel";
    private static final String LABEL_RATES_PER_WEEKEND = "RatesPerWeekend";
    private static final String LABEL_RATES_PER_WEEK = "RatesPerWeek";
    private static final String LABEL_RATES_PER_DAY = "RatesPerDay";
    private static final String LABEL_RATES_FUEL_PER_KM = "RatesFuelPerKm";
    private static final String LABEL_RATES_PER_KM = "RatesPerKm";
    private static final String LABEL_RATES_PER_HOUR = "RatesPerHour";
    private static final String LABEL_FUEL_COST = "FuelCost";
    private static final String LABEL_FUEL_CARD_PIN_CODE = "FuelCardPinCode";
    private static final String LABEL_AVAILIBILITY = "Availibility";
    private static final String LABEL_FULL = "Full";
    private static final String VALUE_EIGEN_GEBRUIK = "Eigen gebruik";
    private static final String VALUE_EENMALIG_EIGEN_GEBRUIK = "Eenmalig eigen gebruik";
    private static final String LABEL_FUEL_CARD_CODE = "FuelCardCode";
    /**
     * Namespace sent with most invocations; read once in the constructor, so a later change to the
     * preference is not seen by an existing instance.
     */
    private String namespaceBmu;
    /**
     * Application code sent both as a login query parameter and inside every request's JSON.
     */
    private String applicationCodeBmu;

    public BMUCommunicator(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
        this.namespaceBmu = PreferencesUtil.getNamespaceBmu(prefs);
        this.applicationCodeBmu = PreferencesUtil.getApplicationCodeBmu(prefs);

        // All requests run synchronously on whatever thread calls them; the lax thread policy
        // keeps StrictMode from rejecting network access when that thread is the main thread.
        StrictMode.ThreadPolicy tp = StrictMode.ThreadPolicy.LAX; 
        StrictMode.setThreadPolicy(tp); 
    }
    
    /**
     * Logs in again with the name and password that login stored earlier; if none were stored both
     * are null and the login attempt goes to the server with them.
     */
    private boolean relogin() throws LoginException {
    	Log.e(LOG_TAG, "Performing relogin");
		return login(prefs.getString("paramLoginEmailAddress", null),
				prefs.getString("paramLoginPassword", null));
    }
    
	/**
	 * Sends the device token only when it has text and push notifications are enabled, which is
	 * the default when the preference is unset. The token travels as the x_key parameter that the
	 * invocation names, and the reply is ignored.
	 */
	public void registerDevice(String deviceToken) {
		if (StringUtils.hasText(deviceToken)) {
			boolean pushNotificationsEnabled = prefs.getBoolean("enablePushNotifications", true);
			if (pushNotificationsEnabled) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("x_key", deviceToken);
				String invocation = "Me.SetNotificationKey(x_key,'Android')";
				doRequest(invocation, params, namespaceBmu);
			}
		}
	}

	/**
	 * Returns a Location whose coordinates stay at their initial zero values when the reply is
	 * invalid or cannot be parsed, so callers cannot tell a failure from a real position by the
	 * return type alone.
	 */
	public Location getLastKnownLocationCar(String role, int resourceId) {
    	String invocation = role + ".Car(" + resourceId + ").LocationInfo()";
    	Location retval = new Location(LABEL_FARINGWELL);

		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
                Log.d(LOG_TAG, result.toString() );

                // The live position in CurrentGeoLocation wins; only when it is absent or null
                // does the stored Geo field supply the coordinates, and a missing Geo then throws
                // into the catch below.
                String locationGeo = null;
                if (!result.isNull(LABEL_CURRENT_GEO_LOCATION) && result.has(LABEL_CURRENT_GEO_LOCATION)) {
                    locationGeo = result.getString(LABEL_CURRENT_GEO_LOCATION);
                } else {
                    locationGeo = result.getString(LABEL_GEO);
                }

				// Two characters are cut from each end before the comma split, so a value such as
				// "((52.1,4.3))" becomes "52.1,4.3", giving latitude 52.1 and longitude 4.3.
				StringTokenizer tz = new StringTokenizer(locationGeo.substring(2, locationGeo.length()-2), ",");
				retval.setLatitude(Double.valueOf(tz.nextToken(",")));
				retval.setLongitude(Double.valueOf(tz.nextToken()));
			}

		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("car(" + resourceId + ").checkOut", e.getMessage());
		}

		return retval;
    }

	public Location getLastKnownLocationCar(String role, int id, int resourceId) {
		String invocation = role + ".Car(" + resourceId + ").LocationInfo()";
		Location retval = new Location(LABEL_FARINGWELL);

		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);

		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
				Log.d(LOG_TAG, result.toString() );
			}

		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("car(" + resourceId + ").checkOut", e.getMessage());
		}

		return retval;
	}
	
	/**
	 * Starts a booking, sending the current coordinates and the type of use; any type other than
	 * Private is sent as Business. Returns true only when the service approves the reply.
	 */
	public boolean openCar(String role, int id, Location location, TypeOfUse typeOfUse, DamageCarType damageCarType) {
		String damaged;
		switch (damageCarType) {
			case NoDamage:
				damaged = Boolean.FALSE.toString();
				break;
			case NewDamage:
				damaged = Boolean.TRUE.toString();
				break;
			default:
				damaged = Boolean.FALSE.toString();
				break;
		};
		
		// Coordinates are concatenated as Java doubles inside quotes, for example '52.37,4.89',
		// and the use type is always one of the two literal words.
		String invocation = role + ".Booking(" + id + ").Begin('" + location.getLatitude() + "," + location.getLongitude() + "','" + (typeOfUse == TypeOfUse.Private ? "Private":"Business") + "')";

		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		boolean retval = false;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("booking.Begin", e.getMessage());
		}
		
		return retval;
	}
	
	/**
	 * Checks a car out at the given position; the id here is a car id, unlike openCar and closeCar
	 * where it is a booking id.
	 */
	public boolean checkOutCar(String role, int id, Location location) {
    	String invocation = role + ".Car(" + id + ").CheckOut('" + location.getLatitude() + "," + location.getLongitude() + "')";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		boolean retval = false;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("car(" + id + ").checkOut", e.getMessage());
		}
		
		return retval;
    }
	
	/**
	 * Ends booking id at the given coordinates; false means the reply was rejected by
	 * isValidResponse or could not be parsed, and both cases have already been broadcast.
	 */
	public boolean closeCar(String role, int id, Location location) {
    	String invocation = role + ".Booking(" + id + ").End('" + location.getLatitude() + "," + location.getLongitude() + "')";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		boolean retval = false;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("booking.End", e.getMessage());
		}
		
		return retval;
    }
	
	/**
	 * Checks a car in with the same coordinate format as checkOutCar; false covers both a rejected
	 * reply and an unparseable one.
	 */
	public boolean checkInCar(String role, int id, Location location) {
		String invocation = role + ".Car(" + id + ").CheckIn('" + location.getLatitude() + "," + location.getLongitude() + "')";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		boolean retval = false;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("car(" + id + ").checkIn", e.getMessage());
		}
		
		return retval;
    }

	/**
	 * The driver role is preferred and the owner role used only when the user has none; the
	 * subject becomes the attribute key and the description its value, and an empty description
	 * makes doRequestBookingNote return false without a request.
	 */
	public boolean reportIssue(User user, int carResourceId,
			String subject, String description, String mail) {
		String role = user.getDriverRole() != null ? user.getDriverRole() : user.getOwnerRole();
		return doRequestBookingNote(role + ".Car(" + carResourceId + ").Attributes().ListCreate(x_attribs)", subject, description);
    }

	/**
	 * Lists the car's availability entries between the two dates, attaches the given car to each
	 * kept entry and returns them sorted with EndDateBookingsComparator. An unparseable reply
	 * still yields the entries added before the failure, sorted.
	 */
	public List<Booking> getAvailability(String role, Resource car, Calendar startDate, Calendar endDate) {
		String invocation = role + ".Car(" + car.getId() + ").Availability('" + DateFormatter.convertToString(
				startDate, BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(
						endDate, BMU_DATE_TIME_FORMAT) + "')";
		String response = doRequest(invocation, null, namespaceBmu);
		List<Booking> retval = new ArrayList<Booking>();
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			Log.d(LOG_TAG, result.toString() );

			if (isValidResponse(result)) {
				JSONArray bookings = result.getJSONArray(LABEL_AVAILIBILITY);
				JSONObject jsonBooking;
				Booking booking;

				// For any role whose name starts with "Owner", entries that carry a positive
				// BookingId are dropped; for every role, entries with a revoked, canceled or
				// aborted status are dropped.
				for (int idx=0; idx < bookings.length(); idx++) {
					jsonBooking = bookings.getJSONObject(idx);
					booking = createAvailabilityItem(jsonBooking, jsonBooking.getInt(LABEL_BOOKING_ID));
					if (!(role.startsWith("Owner") && booking.getBookingId() > 0)
							&& booking.getStatus() != BookingStatus.revoked
							&& booking.getStatus() != BookingStatus.canceled
							&& booking.getStatus() != BookingStatus.aborted) {
						booking.setResource(car);
						retval.add(booking);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		}

		Collections.sort(retval, new EndDateBookingsComparator());
		return retval;
	}

	/**
	 * Looks two months ahead from now and merges the car's calendar entries into one current
	 * block: the first entry that isActualRide reports becomes the result, and later overlapping
	 * entries only push its end date out. Returns null when no such entry exists.
	 */
	public Booking getCurrentRideOwner(String role, Resource car) {
		Calendar now = new GregorianCalendar();
		Calendar endDate = (Calendar) now.clone();
		// Clones now so that moving the end date two months forward leaves the start of the query
		// at the current minute.
		endDate.add(Calendar.MONTH, 2);
		String invocation = role + ".Car(" + car.getId() + ").Availability('" + DateFormatter.convertToString(
				now, BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(
						endDate, BMU_DATE_TIME_FORMAT) + "')";
		String response = doRequest(invocation, null, namespaceBmu);
		Booking retval = null;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);

			if (isValidResponse(result)) {
				JSONArray bookings = result.getJSONArray(LABEL_AVAILIBILITY);
				JSONObject jsonBooking;
				Booking booking;

				for (int idx=0; idx < bookings.length(); idx++) {
					jsonBooking = bookings.getJSONObject(idx);
					Log.d(LOG_TAG, jsonBooking.toString() );
					booking = createAvailabilityItem(jsonBooking, jsonBooking.getInt(LABEL_BOOKING_ID));
					
					// Only entries without a positive BookingId are considered, so real bookings
					// never become the current block here.
					if (booking.getBookingId() <= 0
							&& booking.getStatus() != BookingStatus.revoked
							&& booking.getStatus() != BookingStatus.canceled
							&& booking.getStatus() != BookingStatus.aborted) {
						
						if (booking.isActualRide()) {
							if (retval == null) {
								retval = booking;
								retval.setResource(car);
							}
							if (booking.getActual().getEndDate().after(retval.getActual().getEndDate())) {
								retval.getActual().setEndDate(booking.getActual().getEndDate());
							}
						}
						// Any later entry that starts before the block's current end extends it.
						// Example: block 10:00–12:00, next entry 11:30–14:00, so the end becomes
						// 14:00; a following 13:00–15:00 entry then extends it to 15:00. Entries
						// are taken in reply order, so an entry that arrives before the first
						// actual ride cannot extend it.
						if (retval != null && booking.getActual().getStartDate().before(retval.getActual().getEndDate())) {
							if (booking.getActual().getEndDate().after(retval.getActual().getEndDate())) {
								retval.getActual().setEndDate(booking.getActual().getEndDate());
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		}

		Log.d(LOG_TAG, "Returning current ride = " + retval);
		return retval;
	}

	/**
	 * Reports the user's position and its timestamp. Returns true without any request when either
	 * the UserLocation or its Location is null, and false when the reply cannot be parsed.
	 */
	public boolean locateUser(String role, UserLocation userLocation) {
		boolean retval = true;
		
		if (userLocation != null && userLocation.getLocation() != null) {
			// The coordinates go in as "(lat,lon)" between quotes and the timestamp uses
			// BMU_DATE_TIME_FORMAT.
			String invocation = role + ".locateUser('(" + userLocation.getLocation().getLatitude() + "," + userLocation.getLocation().getLongitude() + ")','" + DateFormatter.convertToString(
					userLocation.getTimestamp(), BMU_DATE_TIME_FORMAT) + "')";
			String response = doRequest(invocation, null, this.namespaceBmu);
			
			try {
				JSONObject json = new JSONObject(response);
				JSONObject result = json.getJSONObject(LABEL_RESULT);
				retval = isValidResponse(result);
			} catch (JSONException e) {
				Log.d(LOG_TAG, response);
				Log.e(LOG_TAG, e.getMessage(), e);
				broadcast("locateUser", e.getMessage());
				retval = false;
			}
		}
		return retval;
	}
	
	/**
	 * Fetches the previous booking for the role; null means there is none, the reply was rejected
	 * or parsing failed.
	 */
	public Booking getLastRide(String role) {
		Booking retval = null;
		
		String invocation = role + ".Booking.Previous()";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
				Log.d(LOG_TAG, result.toString() );

				// A null BookingId means no previous booking. If Owner or Driver is missing, the
				// exception is caught after the booking was built, so it comes back without those
				// people.
				if (!result.isNull("BookingId")) {
					retval = createBooking(result, result.getInt("BookingId"));
					
					retval.setOwner(createPerson(result.getJSONObject("Owner")));
					retval.setDriver(createPerson(result.getJSONObject("Driver")));
					
				}
			}

		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("booking.Previous", e.getMessage());
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("booking.Previous", e.getMessage());
		}

		return retval;
	}

	/**
	 * Same parsing as getLastRide for the booking the role is in now; null when BookingId is null,
	 * the reply is rejected or parsing fails before the booking is built.
	 */
	public Booking getCurrentRide(String role) {
		Booking retval = null;
		
		String invocation = role + ".Booking.Current()";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
				Log.d(LOG_TAG, result.toString() );
				if (!result.isNull("BookingId")) {
					retval = createBooking(result, result.getInt("BookingId"));
					
					retval.setOwner(createPerson(result.getJSONObject("Owner")));
					retval.setDriver(createPerson(result.getJSONObject("Driver")));
					
				}
			}

		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("booking.Current", e.getMessage());
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("booking.Current", e.getMessage());
		}

		return retval;
	}
	
	/**
	 * Returns the contact string the service gives for the next user of the car, or null when the
	 * reply is rejected or the field is missing.
	 */
	public String getPhoneNumberNextUser(String role) {
		String retval = null;
		
		String invocation = role + ".Booking.ContactNextUser()";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
				Log.d(LOG_TAG, result.toString() );
				
				retval = result.getString("f_driver_booking_contactnextuser");
			}

		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("booking.Current", e.getMessage());
		}

		return retval;
	}
	
	/**
	 * Sends a rating inline and the note as the x_note parameter; a null note is sent as an empty
	 * string so the named parameter always exists.
	 */
	public boolean review(String role, int id, int rating, String reviewNote) {
		boolean retval = false;
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("x_note", reviewNote == null ? "":reviewNote);
		String invocation = role + ".Booking(" + id + ").Review(" + rating + ",x_note,'')";
		String response = doRequest(invocation, params, namespaceBmu);
		Log.d(LOG_TAG, response);

		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			// Only after isValidResponse approved the reply is the numeric result read again, and
			// true is returned only when it equals 0.
			if (isValidResponse(result)) {
				int value = result.getInt(LABEL_RESULT);
				retval = (value == 0);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("Booking.Review", e.getMessage());
		}

		return retval;
	}

	/**
	 * Searches for cars around a position within a radius and time frame and turns each car entry
	 * into a SearchResult. Start dates in the past are moved to now, and entries whose car cannot
	 * be built are skipped rather than failing the search.
	 */
	public List<SearchResult> requestSearchResources(String role, Location location, int radius, TimeFrame timeFrame) {
		List<SearchResult> retval = new ArrayList<SearchResult>();
    	Calendar startDate;
    	
    	Calendar now = new GregorianCalendar();
    	// A supplied frame keeps its own end date even when its start is moved forward to now.
    	if (timeFrame != null) {
    		startDate = timeFrame.getStartDate();
    		if (startDate.before(now)) {
    			startDate = now;
    		}
    	} else {
    		// Without a frame the start is now rounded by DateUtils.ceilTime and a new TimeFrame
    		// is built from it; its end date comes from that constructor.
    		startDate = DateUtils.ceilTime(now);
    		timeFrame = new TimeFrame(startDate);
    	}
    	
    	if (location == null) {
    		// With no position the search falls back to fixed coordinates, the same values
    		// getUserInfo uses as its default.
    		location = new Location("APP");
    		location.setLatitude(52.37);
    		location.setLongitude(4.89);
    	}
    	
		// The trailing '0' and '' are passed as they stand; the radius is sent as a quoted string.
		String invocation = role + ".FindCars('(" + location.getLatitude() + "," + location.getLongitude() + ")','" + radius + "','" + DateFormatter.convertToString(
				startDate, BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(timeFrame.getEndDate(), BMU_DATE_TIME_FORMAT) + "','0','')";
		
		String response = doRequest(invocation, null, namespaceBmu);

		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);

			if (isValidResponse(result)) {
				JSONArray carResults = result.getJSONArray(LABEL_CARS);
				JSONObject carResult;
				SearchResult searchResult;
				CarResource car;

				for (int idx=0; idx < carResults.length(); idx++) {
					carResult = carResults.getJSONObject(idx);
					searchResult = new SearchResult();

					car = createResource(carResult);
					if (car != null) {
						searchResult.setResource(car);
						searchResult.setLocationText(car.getLocationText());
						// RefDistance is divided by 1000 as a float, so 2500 becomes 2.5; the same
						// division yields kilometres if the value is in metres.
						searchResult.setDistance((float)carResult.getDouble(LABEL_REF_DISTANCE)/1000);
						// Full inside Match must equal 1 for a full match; any other number counts
						// as partial, and a missing Match object aborts the rest of the loop
						// through the catch.
						searchResult.setMatchFull(1 == carResult.getJSONObject(LABEL_MATCH).getInt(LABEL_FULL));
						
						retval.add(searchResult);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, response);
			Log.e(LOG_TAG, e.getMessage());
			broadcast("requestSearchResources", e.getMessage());
		}
		
		Log.d(LOG_TAG, "Returning " + retval.size() + " cars");
        return retval;
    }

	/**
	 * Builds a booking from two requests in the Core namespace: Info for the booking itself and
	 * Attributes.List for its note and odometer values. If the second reply is rejected the
	 * booking is still returned, just without those attributes.
	 */
	public Booking getBooking(String role, int bookingId) {
        Booking retval = null;
        
        String invocation = role + ".Booking(" + bookingId + ").Info('')";
		Log.d(LOG_TAG, invocation);
		String response = doRequest(invocation);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
				retval = createBooking(result, bookingId);

				retval.setBookingId(bookingId);

				invocation = role + ".Booking(" + bookingId + ").Attributes.List()";
				response = doRequest(invocation);
				
				json = new JSONObject(response);
				result = json.getJSONObject(LABEL_RESULT);
				if (isValidResponse(result)) {
					JSONArray jsonAttributes = result.getJSONArray("attributes");
					enrichBooking(retval, jsonAttributes);
				}
			}
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBooking", e.getMessage());
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBooking", e.getMessage());
		}
		
		return retval;
    }

	/**
	 * Subscribes an email address in the Core namespace; personId is used for both the EndUser and
	 * the Provider part of the invocation, and the address travels as the x_email parameter.
	 */
	public boolean subscribe(String emailAddress, int personId) {
        String invocation = "EndUser(" + personId + ").Provider(" + personId + ").SubscribePerson(x_email)";
		Log.d(LOG_TAG, invocation);
		boolean retval = false;
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("x_email", emailAddress);
		String response = doRequest(invocation, params, LABEL_CORE);
		Log.d(LOG_TAG, response);
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("subscribe", e.getMessage());
		}
		
        return retval;
    }

	/**
	 * Returns all bookings for the role in the period, minus revoked, canceled and aborted ones;
	 * each keeps the car parsed from its own Car object.
	 */
	public List<Booking> getBookings(String role, Calendar startDate, Calendar endDate) {
		List<Booking> retval = new ArrayList<Booking>();
		
		String invocation = role + ".Bookings('" + DateFormatter.convertToString(
				startDate, BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(
						endDate, BMU_DATE_TIME_FORMAT) + "')";
		
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
				JSONArray bookings = result.getJSONArray("Bookings");
				JSONObject jsonBooking;
				Booking booking;

				for (int idx=0; idx < bookings.length(); idx++) {
					jsonBooking = bookings.getJSONObject(idx);
					booking = createBooking(jsonBooking, jsonBooking.getInt(LABEL_BOOKING_ID));
					if (booking.getStatus() != BookingStatus.revoked
							&& booking.getStatus() != BookingStatus.canceled
							&& booking.getStatus() != BookingStatus.aborted) {
						retval.add(booking);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		}

		return retval;
	}

	/**
	 * Reads the calendar, keeps only items without a BookingId and builds them from ItemId, so
	 * real bookings never appear here. An item is kept only when DateUtils.minutesBetween from its
	 * end date to now is at most 15.
	 */
	public List<Booking> getCalendarItems(String role, Calendar startDate, Calendar endDate) {
		List<Booking> retval = new ArrayList<Booking>();
		
		String invocation = role + ".Calendar('" + DateFormatter.convertToString(
				startDate, BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(
						endDate, BMU_DATE_TIME_FORMAT) + "')";
		
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
				JSONArray bookings = result.getJSONArray("CalendarItems");
				JSONObject jsonBooking;
				Booking booking;

				for (int idx=0; idx < bookings.length(); idx++) {
					jsonBooking = bookings.getJSONObject(idx);
					if (jsonBooking.isNull("BookingId")) {
						booking = createCalendarItem(jsonBooking, jsonBooking.getInt("ItemId"));
						if (booking.getStatus() != BookingStatus.revoked
								&& booking.getStatus() != BookingStatus.canceled
								&& booking.getStatus() != BookingStatus.aborted) {
							if (DateUtils.minutesBetween(booking.getActual().getEndDate(), new GregorianCalendar()) <= 15) {
								retval.add(booking);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		}

		return retval;
	}

	/**
	 * Same request and filter as getBookings, but the given car replaces the car parsed from each
	 * booking.
	 */
	public List<Booking> getCalendar(String role, CarResource car, Calendar startDate, Calendar endDate) {
		List<Booking> retval = new ArrayList<Booking>();
		
		String invocation = role + ".Bookings('" + DateFormatter.convertToString(
				startDate, BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(
						endDate, BMU_DATE_TIME_FORMAT) + "')";
		
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			
			if (isValidResponse(result)) {
				JSONArray bookings = result.getJSONArray("Bookings");
				JSONObject jsonBooking;
				Booking booking;

				for (int idx=0; idx < bookings.length(); idx++) {
					jsonBooking = bookings.getJSONObject(idx);
					booking = createBooking(jsonBooking, jsonBooking.getInt(LABEL_BOOKING_ID));
					if (booking.getStatus() != BookingStatus.revoked
							&& booking.getStatus() != BookingStatus.canceled
							&& booking.getStatus() != BookingStatus.aborted) {
						booking.setResource(car);
						retval.add(booking);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		} catch (ParseException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getBookings", e.getMessage());
		}

		return retval;
	}

	/**
	 * Copies the Note attribute into the remark and parses the odometer attributes; empty odometer
	 * values leave the fields as they were, while non-numeric ones make Integer.valueOf throw
	 * NumberFormatException. Other keys are ignored.
	 */
	private Booking enrichBooking(Booking booking, JSONArray attributes) throws JSONException {
        JSONObject attribute;
        String key;
        String value;
        
        for (int j=0; j < attributes.length(); j++) {
            attribute = attributes.getJSONObject(j);
            key = attribute.getString(ATTRIBUTE_KEY);
            value = attribute.getString(ATTRIBUTE_VALUE);

            if ("Note".equals(key)) {
            	booking.setRemark(value);
            } else if ("OdometerStart".equals(key)) {
            	if (StringUtils.hasText(value)) {
            		booking.setOdoStart(Integer.valueOf(value));
            	}
            } else if ("OdometerEnd".equals(key)) {
            	if (StringUtils.hasText(value)) {
            		booking.setOdoEnd(Integer.valueOf(value));
            	}
            }
        }

        return booking;
	}
	
    /**
     * Builds a Booking from one JSON object; callers rely on it throwing JSONException for missing
     * required fields and ParseException for dates not in BMU_DATE_TIME_FORMAT.
     */
    private Booking createBooking(JSONObject jsonBooking, int bookingId) throws JSONException, ParseException {
    	Booking booking = new Booking(bookingId);

    	TimeFrame timeFrame = new TimeFrame();
    	// The actual time frame is set only when both StartDT and EndDT have text; otherwise the
    	// booking keeps whatever actual frame its constructor gave it and no successor frame is
    	// set.
    	if (StringUtils.hasText(jsonBooking.getString(LABEL_START_DT)) && StringUtils.hasText(jsonBooking.getString(LABEL_END_DT))) {
	    	timeFrame.setStartDate(DateFormatter.convertCalendarFromString(
					jsonBooking.getString(LABEL_START_DT), BMU_DATE_TIME_FORMAT));
	    	timeFrame.setEndDate(DateFormatter.convertCalendarFromString(
					jsonBooking.getString(LABEL_END_DT), BMU_DATE_TIME_FORMAT));
	    	
	    	booking.setActual(timeFrame);
	    	
    		// The successor frame is built from a clone of the end date and its start is then
    		// pushed four hours later, so an end of 14:00 gives 18:00.
    		booking.setStartSuccessorBooking(new TimeFrame((Calendar) timeFrame.getEndDate().clone()));
    		booking.getStartSuccessorBooking().getStartDate().add(Calendar.HOUR, 4);
    	}

    	// The status text, lowercased, must match a BookingStatus constant, for example "Canceled"
    	// becomes canceled; any other text makes valueOf throw IllegalArgumentException.
    	booking.setStatus(BookingStatus.valueOf(jsonBooking.getString(LABEL_STATUS).toLowerCase()));
    	
		// A Car object is required; createResource returns null for an incomplete car, and then
		// the booking simply has no resource.
		CarResource resource = createResource(jsonBooking.getJSONObject("Car"));
		if (resource != null) {
			booking.setResource(resource);
			booking.setResourceId(booking.getResource().getId());
		}

		if (jsonBooking.has(LABEL_REGISTRATION)) {
			JSONObject jsonRegistration = jsonBooking.getJSONObject(LABEL_REGISTRATION);
			
			// Registration times are used only when both Start and End are non-null. The odometer
			// end then holds Distance, or 0 when it is null, and the start is always 0, so a
			// Distance of 42 yields a difference of 42.
			if (!jsonRegistration.isNull(LABEL_START) && !jsonRegistration.isNull(LABEL_END)) {
				booking.setRegistered(new TimeFrame());
				
				booking.getRegistered().setStartDate(DateFormatter.convertCalendarFromString(
							jsonRegistration.getString(LABEL_START), BMU_DATE_TIME_FORMAT));
				booking.getRegistered().setEndDate(DateFormatter.convertCalendarFromString(
							jsonRegistration.getString(LABEL_END), BMU_DATE_TIME_FORMAT));

				booking.setOdoEnd(0);
				if (!jsonRegistration.isNull(LABEL_DISTANCE)) {
					booking.setOdoEnd(jsonRegistration.getInt(LABEL_DISTANCE));
				}
				booking.setOdoStart(0);
			}
		}

		return booking;
	}

	/**
	 * Turns a calendar entry into a Booking that is always blocked, using Description as the
	 * remark and deriving the schedule from it.
	 */
	private Booking createCalendarItem(JSONObject jsonBooking, int itemId) throws JSONException, ParseException {
		Booking booking = new Booking(itemId);

		TimeFrame timeFrame = new TimeFrame();
		if (StringUtils.hasText(jsonBooking.getString(LABEL_START_DT)) && StringUtils.hasText(jsonBooking.getString(LABEL_END_DT))) {
			timeFrame.setStartDate(DateFormatter.convertCalendarFromString(
					jsonBooking.getString(LABEL_START_DT), BMU_DATE_TIME_FORMAT));
			timeFrame.setEndDate(DateFormatter.convertCalendarFromString(
					jsonBooking.getString(LABEL_END_DT), BMU_DATE_TIME_FORMAT));

			booking.setActual(timeFrame);
		}

		booking.setStatus(BookingStatus.blocked);
		booking.setRemark(jsonBooking.getString(LABEL_DESCRIPTION));
		booking.setCalendarSchedule(CalendarSchedule.Unknown);
		// An exact "Schedule" remark means Weekly; either of the two VALUE_ constants, in any
		// letter case, means Incidentally; everything else stays Unknown.
		if ("Schedule".equals(booking.getRemark())) {
			booking.setCalendarSchedule(CalendarSchedule.Weekly);
		} else if (VALUE_EIGEN_GEBRUIK.equalsIgnoreCase(booking.getRemark())
				|| VALUE_EENMALIG_EIGEN_GEBRUIK.equalsIgnoreCase(booking.getRemark())) {
			booking.setCalendarSchedule(CalendarSchedule.Incidentally);
		}

		CarResource resource = createResource(jsonBooking.getJSONObject(LABEL_CAR));
		if (resource != null) {
			booking.setResource(resource);
			booking.setResourceId(booking.getResource().getId());
		}

		return booking;
	}

	/**
	 * Like createCalendarItem but without a car and with CalendarId required, so a missing
	 * CalendarId throws JSONException and stops the caller's loop.
	 */
	private Booking createAvailabilityItem(JSONObject jsonBooking, int itemId) throws JSONException, ParseException {
		Booking booking = new Booking(itemId);

		TimeFrame timeFrame = new TimeFrame();
		if (StringUtils.hasText(jsonBooking.getString(LABEL_START_DT)) && StringUtils.hasText(jsonBooking.getString(LABEL_END_DT))) {
			timeFrame.setStartDate(DateFormatter.convertCalendarFromString(
					jsonBooking.getString(LABEL_START_DT), BMU_DATE_TIME_FORMAT));
			timeFrame.setEndDate(DateFormatter.convertCalendarFromString(
					jsonBooking.getString(LABEL_END_DT), BMU_DATE_TIME_FORMAT));

			booking.setActual(timeFrame);
		}

		booking.setStatus(BookingStatus.blocked);
		booking.setRemark(jsonBooking.getString(LABEL_DESCRIPTION));
		booking.setCalendarSchedule(CalendarSchedule.Unknown);
		if ("Schedule".equals(booking.getRemark())) {
			booking.setCalendarSchedule(CalendarSchedule.Weekly);
		} else if (VALUE_EIGEN_GEBRUIK.equalsIgnoreCase(booking.getRemark())
				|| VALUE_EENMALIG_EIGEN_GEBRUIK.equalsIgnoreCase(booking.getRemark())) {
			booking.setCalendarSchedule(CalendarSchedule.Incidentally);
		}

		booking.setCalendarId(jsonBooking.getInt(LABEL_CALENDAR_ID));

		return booking;
	}

	/**
	 * Cancels a booking, sending 'true' as the single argument; success means the reply passed
	 * isValidResponse.
	 */
	public boolean cancelBooking(String role, int bookingId) {
		boolean retval = false;
		
		String invocation = role + ".Booking(" + bookingId + ").Cancel('true')";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("cancelBooking", e.getMessage());
		}
		
		return retval;
    }
	
	/**
	 * Cancels a car's calendar item; unlike cancelBooking it goes through the Core namespace via
	 * the one-argument doRequest.
	 */
	public boolean cancelCalendarItem(String role, int carId, int bookingId) {
		boolean retval = false;
		
		String invocation = role + ".Car(" + carId + ").CalendarItem(" + bookingId + ").Cancel()";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("cancelBooking", e.getMessage());
		}
		
		return retval;
    }

	/**
	 * Lists all cars the role can see; a reply that cannot be parsed gives the cars collected so
	 * far.
	 */
	public List<CarResource> getCars(String role) {
		String invocation = role + ".Cars('* ALL')";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		List<CarResource> retval = new ArrayList<CarResource>();
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			if (isValidResponse(result)) {
				JSONArray cars = result.getJSONArray("Cars");
				for (int idx=0; idx < cars.length(); idx++) {
					CarResource car = createResource(cars.getJSONObject(idx));
					// An entry that lacks a required field gives null and is left out.
					if (car != null) {
						retval.add(car);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("cancelBooking", e.getMessage());
		}

		return retval;
	}

	/**
	 * Accepts a booking through the Core namespace; false covers a rejected reply and a parse
	 * failure alike.
	 */
	public boolean acceptBooking(String role, int bookingId) {
		boolean retval = false;
		
		String invocation = role + ".Booking(" + bookingId + ").Accept()";
		String response = doRequest(invocation);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("acceptBooking", e.getMessage());
		}
		
		return retval;
    }
	
	/**
	 * Rejects a booking through the Core namespace, with the same return rule as acceptBooking.
	 */
	public boolean rejectBooking(String role, int bookingId) {
		boolean retval = false;
		
		String invocation = role + ".Booking(" + bookingId + ").Reject()";
		String response = doRequest(invocation);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("rejectBooking", e.getMessage());
		}
		
		return retval;
    }
	
	/**
	 * Moves an existing booking to the new start and end; unlike createBooking, a start in the
	 * past is sent unchanged.
	 */
	public boolean alterBooking(String role, int id, TimeFrame timeFrame) {
		boolean retval = false;
		
		String invocation = role + ".Booking(" + id + ").Alter('" + DateFormatter.convertToString(timeFrame.getStartDate(), BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(timeFrame.getEndDate(), BMU_DATE_TIME_FORMAT) + "')";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("alterBooking", e.getMessage());
		}
		
		return retval;
    }
	
	/**
	 * The remark travels as x_remark and is sent as an empty string when it has no text, while the
	 * new dates are placed inline in the invocation.
	 */
	public boolean alterCalendarItem(String role, int carId, int bookingId, TimeFrame timeFrame, String remark) {
		boolean retval = false;
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("x_remark", !StringUtils.hasText(remark) ? "" : remark);
		String invocation = role + ".Car(" + carId + ").CalendarItem(" + bookingId + ").Alter(x_remark,'" + DateFormatter.convertToString(timeFrame.getStartDate(), BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(timeFrame.getEndDate(), BMU_DATE_TIME_FORMAT) + "')";
		String response = doRequest(invocation, params, namespaceBmu);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			retval = isValidResponse(result);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("alterCalendarItem", e.getMessage());
		}
		
		return retval;
    }
	
	/**
	 * Creates a booking and returns its BookingId, or -1 when the reply is rejected or
	 * unparseable.
	 */
	public int createBooking(String role, Option option, Resource car, TimeFrame timeFrame, String remark) {
		Calendar startDate = timeFrame.getStartDate();
		// A start date in the past is replaced by the current time
        Calendar now = new GregorianCalendar();
        if (now.after(startDate)) {
            startDate = now;
        }

		// Only the adjusted start is sent; the caller's timeFrame object is left unchanged.
		String invocation = role + ".Booking.Create(" + car.getId() + ",'" + DateFormatter.convertToString(startDate, BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(timeFrame.getEndDate(), BMU_DATE_TIME_FORMAT) + "')";
		String response = doRequest(invocation, null, namespaceBmu);
		Log.d(LOG_TAG, response);
		int bookingId = -1;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			if (isValidResponse(result)) {
				bookingId = result.getInt(LABEL_BOOKING_ID);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("createBooking", e.getMessage());
		}
		
		return bookingId;
    }

	/**
	 * Creates a set of bookings from several frames in one call and returns the BookingSetId, or
	 * -1 on failure. An empty list still sends an empty entries array.
	 */
	public int createScheduledBooking(String role, Option option, Resource car, List<TimeFrame> timeFrames, String remark) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<JSONObject> entries = new ArrayList<JSONObject>();
		Map<String, String> entry;
		
		// Each frame becomes one object with StartDT and EndDT, the same keys createBooking reads
		// back from replies.
		for (TimeFrame tf : timeFrames) {
			entry = new HashMap<String, String>();
			entry.put("StartDT", DateFormatter.convertToString(tf.getStartDate(), BMU_DATE_TIME_FORMAT) );
			entry.put("EndDT", DateFormatter.convertToString(tf.getEndDate(), BMU_DATE_TIME_FORMAT) );
			entries.add(new JSONObject(entry));
		}
		
		params.put("entries", new JSONArray(entries));
		
		// The word entries in the invocation refers to the JSON array passed under the same name
		// in params; renaming one without the other breaks the call.
		String invocation = role + ".BookingSet.Create(" + car.getId() + ",entries)";
		String response = doRequest(invocation, params, namespaceBmu);
		Log.d(LOG_TAG, response);
		int bookingId = -1;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			if (isValidResponse(result)) {
				bookingId = result.getInt("BookingSetId");
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("createBooking", e.getMessage());
		}
		
		return bookingId;
    }
	
	/**
	 * Creates a calendar item for the car and returns its ItemId, or -1 on failure.
	 */
	public int createCalendarItem(String role, Resource car, TimeFrame timeFrame, String remark) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("x_remark", String.valueOf(remark));
		String invocation = role + ".Car(" + car.getId() + ").CalendarItem.Create(x_remark,'" + DateFormatter.convertToString(timeFrame.getStartDate(), BMU_DATE_TIME_FORMAT) + "','" + DateFormatter.convertToString(timeFrame.getEndDate(), BMU_DATE_TIME_FORMAT) + "')";
		String response = doRequest(invocation, params, namespaceBmu);
		Log.d(LOG_TAG, response);
		int bookingId = -1;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			if (isValidResponse(result)) {
				bookingId = result.getInt("ItemId");
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("createBooking", e.getMessage());
		}
		
		return bookingId;
    }
	
	/**
	 * Stores a note on a booking as a new attribute; updateBookingNote differs only in calling
	 * ListUpdate instead of ListCreate.
	 */
	public boolean createBookingNote(String role, int id, String note) {
		String invocation = role + ".Booking(" + id + ").Attributes().ListCreate(x_attribs)";
		return doRequestBookingNote(invocation, "Note", note);
	}
	
	public boolean updateBookingNote(String role, int id, String note) {
		String invocation = role + ".Booking(" + id + ").Attributes().ListUpdate(x_attribs)";
		return doRequestBookingNote(invocation, "Note", note);
	}

	/**
	 * Sends one attribute with the given key and value, in group General with Protected access, as
	 * the x_attribs array. An empty or null note returns false without any request.
	 */
	private boolean doRequestBookingNote(String invocation, String key, String note) {

		boolean retval = false;
		
		if (StringUtils.hasText(note)) {
			Map<String, String> x_attrib = new HashMap<String, String>();
			x_attrib.put("key", key);
			x_attrib.put("group", "General");
			x_attrib.put("access", "Protected");
			x_attrib.put("value", note); 
	
			Map<String, Object> params = new HashMap<String, Object>();
			List<JSONObject> x_attribs = new ArrayList<JSONObject>();
			x_attribs.add(new JSONObject(x_attrib) );
			params.put("x_attribs", new JSONArray(x_attribs) );
	
			// A null namespace makes doRequest fall back to Core.
			String response = doRequest(invocation, params, null);
			
			try {
				JSONObject json = new JSONObject(response);
				JSONObject result = json.getJSONObject(LABEL_RESULT);
				retval = isValidResponse(result);
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.getMessage());
				broadcast("saveBookingNote", e.getMessage());
			}
		}
		
		return retval;

	}

	/**
	 * Builds a car from the Info attribute list and then sets its default location from a second
	 * request; null only when the first reply is rejected or unparseable.
	 */
	public Resource getResource(String role, int id) {
    	String invocation = role + ".Car(" + id + ").Info()";

    	String response = doRequest(invocation);
		Log.d(LOG_TAG, response);
		Resource retval = null;
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			if (isValidResponse(result)) {
				retval = createCarResource(id, result.getJSONArray("attributes"));
				retval = enRichResource(role, (CarResource) retval);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("getResource", e.getMessage());
		}

		return retval;
    }
	
	/**
	 * Fills the email address and location of the given user and marks it active when the Info
	 * reply is valid; the same object is returned in every case, unchanged apart from fields set
	 * before any failure.
	 */
	public User getUserInfo(User user) {
        JSONObject json;
        try {
        	// The role is chosen by isDriver alone, so a user with both roles is queried as a
        	// driver.
        	String invocation = user.isDriver() ? "Driver.Info()":"Owner.Info()";
        	String response = doRequest(invocation, null, namespaceBmu);
            json = new JSONObject(response);
            JSONObject result = json.getJSONObject(LABEL_RESULT);
            
            if (isValidResponse(result)) {
            	user.setEmailAddress(result.getString("EmailAddress"));
            	// The fixed coordinates stay in place unless a location marked Default "1" is
            	// found; with several such entries the last one wins.
            	user.setLocation(new Location("BMU"));
            	user.getLocation().setLatitude(52.37);
            	user.getLocation().setLongitude(4.89);
            	
            	if (result.has("Locations")) {
            		JSONArray locations = result.getJSONArray("Locations");
            		JSONObject location;
            		
            		for (int idx=0; idx < locations.length(); idx++) {
            			location = locations.getJSONObject(idx);
            			if ("1".equals(location.getString("Default"))) {
            				String locationGeo = location.getString(LABEL_GEO);
            				// Same two-characters-per-end trimming as the car positions, but
            				// parsed as floats, so the coordinates lose precision before being
            				// widened to double.
            				StringTokenizer tz = new StringTokenizer(locationGeo.substring(2, locationGeo.length()-2), ",");
            				user.getLocation().setLatitude(Float.valueOf(tz.nextToken(",")));
            				user.getLocation().setLongitude(Float.valueOf(tz.nextToken()));
            			}
            		}
            	}

            	user.setActive(true); // Message from server means valid user login 
            }
        } catch (JSONException e) {
        	Log.e(LOG_TAG, e.getMessage());
			broadcast("getUserInfo", e.getMessage());
        }
        
        return user;
	}

	/**
	 * Maps a person object; Code is stored as the email address. Code and Id are required, and
	 * when either is missing the person is returned with only the fields set before the failure.
	 */
	private Person createPerson(JSONObject jsonPerson) {
		Person person = new Person();

		try {
			person.setEmailAddress(jsonPerson.getString("Code"));
			person.setId(jsonPerson.getInt("Id"));
			
			if (jsonPerson.has("PhoneNrMobile")) { 
				person.setTelephone1(jsonPerson.getString("PhoneNrMobile"));
			}
			if (jsonPerson.has("PhoneNrHome")) { 
				person.setTelephone2(jsonPerson.getString("PhoneNrHome"));
			}
			if (jsonPerson.has("LastName")) { 
				person.setSurname(jsonPerson.getString("LastName"));
			}
			if (jsonPerson.has("FirstName")) { 
				person.setForname(jsonPerson.getString("FirstName"));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("createPerson", e.getMessage());
		}
		
		return person;
	}

	/**
	 * Builds a car from a search or booking entry and returns null when any required field is
	 * missing or malformed, so callers must check for null. Required are Id, Info, the Attributes
	 * object and its License, Color, Make, Model and Fuel keys.
	 */
	private CarResource createResource(JSONObject jsonCar) {
		CarResource car = null;
		try {
			car = new CarResource(jsonCar.getInt("Id"));
			car.setAlias(jsonCar.getString("Info"));
			
			// isNull is also true for a missing key, so the Location block runs only when a real
			// object is present; its Address and Geo are then required.
			if (!jsonCar.isNull("Location") && jsonCar.has("Location")) {
				JSONObject jsonLocation = jsonCar.getJSONObject("Location"); 
				car.setLocationText(jsonLocation.getString("Address"));
				String locationGeo = jsonLocation.getString(LABEL_GEO);
				StringTokenizer tz = new StringTokenizer(locationGeo.substring(2, locationGeo.length()-2), ",");
				float latitude = Float.valueOf(tz.nextToken(","));
				float longitude = Float.valueOf(tz.nextToken());

				Location carLocation = new Location("BMU");
				carLocation.setLatitude(latitude);
				carLocation.setLongitude(longitude);
				car.setLocation(carLocation);
			}
			
			if (!jsonCar.isNull(LABEL_CURRENT_GEO_LOCATION) && jsonCar.has(LABEL_CURRENT_GEO_LOCATION)) {
				String locationGeo = jsonCar.getString(LABEL_CURRENT_GEO_LOCATION);
				Log.d(LOG_TAG, "Geo loc = " + locationGeo);
				
				// An empty live position is skipped, leaving the actual location unset.
				if (locationGeo.length() > 0) {
					StringTokenizer tz = new StringTokenizer(locationGeo.substring(2, locationGeo.length()-2), ",");
					
					Location carLocation = new Location("BMU");
					carLocation.setLatitude(Double.valueOf(tz.nextToken(",")));
					carLocation.setLongitude(Double.valueOf(tz.nextToken()));
					car.setActualLocation(carLocation);
					Log.d(LOG_TAG, "converted location from car " + carLocation);
				}
			}
			
			if (!jsonCar.isNull(LABEL_KNOWN_DAMAGE) && jsonCar.has(LABEL_KNOWN_DAMAGE)) {
				car.setKnownDamage(jsonCar.getString(LABEL_KNOWN_DAMAGE));
			}
			
			JSONObject attribs = jsonCar.getJSONObject("Attributes");
			
			car.setLicensePlateNumber(attribs.getString(LABEL_LICENSE));
			car.setColor(attribs.getString(LABEL_COLOR));
			// The model text combines make and model with one space, so Make "X" and Model "Y"
			// give "X Y", while the brand holds the make alone.
			car.setModel(attribs.getString(LABEL_MAKE) + " " + attribs.getString(LABEL_MODEL));
			car.setBrand(attribs.getString(LABEL_MAKE));
			car.setFuel(attribs.getString(LABEL_FUEL));
			
			// Seats default to 4 when the value is missing, null or empty.
			if (!attribs.isNull(LABEL_NR_SEATS) && attribs.has(LABEL_NR_SEATS) && StringUtils.hasText(attribs.getString(LABEL_NR_SEATS))) { 
				car.setNumberOfSeats(attribs.getInt(LABEL_NR_SEATS));
			} else {
				car.setNumberOfSeats(4);
			}

			if (attribs.has(LABEL_FUEL_CARD_PIN_CODE)) { 
				car.setFuelCardCode(attribs.getString(LABEL_FUEL_CARD_PIN_CODE));
			}

			if (!attribs.isNull(LABEL_DESCRIPTION)) {
				car.setNotes(attribs.getString(LABEL_DESCRIPTION));
			}

			if (!attribs.isNull(LABEL_NOTES)) {
				car.setAdvertisement(attribs.getString(LABEL_NOTES));
			}

			// Each rate is taken only when present and non-empty, then read as a double and
			// narrowed to float; a missing rate leaves the field at its default.
			if (!attribs.isNull(LABEL_RATES_FUEL_PER_KM) && StringUtils.hasText(attribs.getString(LABEL_RATES_FUEL_PER_KM))) {
				car.setFuelCosts((float) attribs.getDouble(LABEL_RATES_FUEL_PER_KM));
			}

			if (!attribs.isNull(LABEL_RATES_PER_KM) && StringUtils.hasText(attribs.getString(LABEL_RATES_PER_KM))) {
				car.setKilometerRate((float) attribs.getDouble(LABEL_RATES_PER_KM));
			}
			
			if (!attribs.isNull(LABEL_RATES_PER_HOUR) && StringUtils.hasText(attribs.getString(LABEL_RATES_PER_HOUR))) {
				car.setHourRate((float) attribs.getDouble(LABEL_RATES_PER_HOUR));
			}
			
			if (!attribs.isNull(LABEL_RATES_PER_DAY) && StringUtils.hasText(attribs.getString(LABEL_RATES_PER_DAY))) {
				car.setRatePerDay((float) attribs.getDouble(LABEL_RATES_PER_DAY));
			}
			
			if (!attribs.isNull(LABEL_RATES_PER_WEEK) && StringUtils.hasText(attribs.getString(LABEL_RATES_PER_WEEK))) {
				car.setRatePerWeek((float) attribs.getDouble(LABEL_RATES_PER_WEEK));
			}
			
			if (!attribs.isNull(LABEL_RATES_PER_WEEKEND) && StringUtils.hasText(attribs.getString(LABEL_RATES_PER_WEEKEND))) {
				car.setRatePerWeekend((float) attribs.getDouble(LABEL_RATES_PER_WEEKEND));
			}
			
			if (!attribs.isNull(LABEL_PICTURES)) {
				List<String> images = new ArrayList<String>();
				JSONArray pictures = attribs.getJSONArray(LABEL_PICTURES);
				JSONObject pict;
				String url;
				for (int i=0; i < pictures.length(); i++) {
					pict = pictures.getJSONObject(i); 
					url = pict.getString("url");
					
					// Relative picture names are expanded under IMAGE_URI with the car id and
					// spaces encoded, so "front view.jpg" for car 12 becomes IMAGE_URI plus
					// "/client/_data/images/car/12/front%20view.jpg".
					if (!url.startsWith("http")) {
						url = IMAGE_URI + "/client/_data/images/car/" + car.getId() + "/" + url.replaceAll(" ", "%20");
					}

					images.add(url);
					
					// When several pictures are marked default, the last one becomes the primary
					// picture.
					if (pict.has("default") && pict.getBoolean("default") ) {
						car.setPrimaryPicture(url);
					}
				}
				
				car.setPictures(images);
			}
			
			// Each true feature flag appends its label followed by ", ", so the options text ends
			// with ", " when any flag is set and is empty when none is; a null or absent flag
			// counts as false.
			if (attribs.has(LABEL_FEATURES)) {
				JSONObject features = attribs.getJSONObject(LABEL_FEATURES);
				StringBuffer options = new StringBuffer(); 

				if (!features.isNull(LABEL_AUX_INPUT) && features.getBoolean(LABEL_AUX_INPUT)) {
					options.append("AUX-input, ");
				}

				if (!features.isNull(LABEL_AIRCO) && features.getBoolean(LABEL_AIRCO)) {
					options.append("Airco, ");
				}

				if (!features.isNull(LABEL_ALL_WHEEL_DRIVE) && features.getBoolean(LABEL_ALL_WHEEL_DRIVE)) {
					options.append("4x4, ");
				}

				if (!features.isNull(LABEL_AUTOMATIC) && features.getBoolean(LABEL_AUTOMATIC)) {
					options.append("Automaat, ");
				}
				
				if (!features.isNull(LABEL_BIKE_RACK) && features.getBoolean(LABEL_BIKE_RACK)) {
					options.append("Fietsenrek, ");
				}

				if (!features.isNull(LABEL_BLUETOOTH) && features.getBoolean(LABEL_BLUETOOTH)) {
					options.append("Bluetooth, ");
				}

				if (!features.isNull(LABEL_CD_PLAYER) && features.getBoolean(LABEL_CD_PLAYER)) {
					options.append("CD-speler, ");
				}

				if (!features.isNull(LABEL_CHILD_SEAT) && features.getBoolean(LABEL_CHILD_SEAT)) {
					options.append("Kinderzitje, ");
				}
				
				if (!features.isNull(LABEL_CONVERTIBLE) && features.getBoolean(LABEL_CONVERTIBLE)) {
					options.append("Cabrio, ");
				}

				if (!features.isNull(LABEL_CRUISE_CONTROL) && features.getBoolean(LABEL_CRUISE_CONTROL)) {
					options.append("Cruise-control, ");
				}

				if (!features.isNull(LABEL_DOG_FREE) && features.getBoolean(LABEL_DOG_FREE)) {
					options.append("Geen honden, ");
				}

				if (!features.isNull(LABEL_ELECTRIC_VEHICLE) && features.getBoolean(LABEL_ELECTRIC_VEHICLE)) {
					options.append("Electrisch, ");
				}

				if (!features.isNull(LABEL_FOREIGN_TRAVEL) && features.getBoolean(LABEL_FOREIGN_TRAVEL)) {
					options.append("Buitenland ok, ");
				}

				if (!features.isNull(LABEL_HITCH) && features.getBoolean(LABEL_HITCH)) {
					options.append("Trekhaak, ");
				}

				if (!features.isNull(LABEL_HYBRID) && features.getBoolean(LABEL_HYBRID)) {
					options.append("Hybride, ");
				}
				
				if (!features.isNull(LABEL_POWER_STEERING) && features.getBoolean(LABEL_POWER_STEERING)) {
					options.append("Stuurbekrachtiging, ");
				}

				if (!features.isNull(LABEL_SKI_RACK) && features.getBoolean(LABEL_SKI_RACK)) {
					options.append("Ski-rek, ");
				}
				
				if (!features.isNull(LABEL_SUNROOF) && features.getBoolean(LABEL_SUNROOF)) {
					options.append("Zonnedak, ");
				}

				if (!features.isNull(LABEL_USB) && features.getBoolean(LABEL_USB)) {
					options.append("USB, ");
				}

				if (!features.isNull(LABEL_WINTER_TIRES) && features.getBoolean(LABEL_WINTER_TIRES)) {
					options.append("Winterbanden, ");
				}
				
				car.setOptions(options.toString());
			}

			// The board computer is set to the same constant for every car built here, unlike
			// createCarResource which reads it from the attributes.
			car.setBoardComputer(LABEL_FARINGWELL);
		} catch (JSONException e) {
			Log.e(LOG_TAG, (car != null ? car.getId()+"/"+car.getAlias() + " ":"") + e.getMessage());
			broadcast("createResource", e.getMessage());
			// Resetting to null makes a partly built car indistinguishable from a missing one for
			// callers.
			car = null;
		}
		
		return car;
	}
    
	/**
	 * Sets the car's location text and position from the location marked is_default 1, the last
	 * such entry winning. The car is returned in every case, unchanged when the reply is rejected
	 * or parsing fails.
	 */
	private Resource enRichResource(String role, CarResource car) {
    	String invocation = role + ".Resource(" + car.getId() + ").Location.List()";
		String response = doRequest(invocation);
		Log.d(LOG_TAG, response);
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			if (isValidResponse(result)) {
				JSONArray locations = result.getJSONArray(LABEL_LOCATIONS);
				JSONObject location;
				
				for (int idx=0; idx < locations.length(); idx++) {
					location = locations.getJSONObject(idx);
					if (1 == location.getInt("is_default")) {
						car.setLocationText(location.getString(LABEL_LOCATION_TXT));
						String locationGeo = location.getString(LABEL_LOCATION_GEO);
						// Uses the same two-characters-per-end trimming and comma split as the
						// other geo values.
						StringTokenizer tz = new StringTokenizer(locationGeo.substring(2, locationGeo.length()-2), ",");
						float latitude = Float.valueOf(tz.nextToken(","));
						float longitude = Float.valueOf(tz.nextToken());

						Location carLocation = new Location("BMU");
						carLocation.setLatitude(latitude);
						carLocation.setLongitude(longitude);
						car.setLocation(carLocation);
					}
				}
				
				return car;
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("enRichResource", e.getMessage());
		}

		return car;
	}

	/**
	 * Builds a car from a key/value attribute list; unknown keys are ignored. A JSON error stops
	 * the loop but the car is still returned with the fields set so far, unlike createResource.
	 */
	private Resource createCarResource(int id, JSONArray attributes) {
        Log.d(LOG_TAG, "in createCarResource" );
        JSONObject attribute;
        CarResource retval = new CarResource(id); 
        String key;
        String value;
        
        try {
	        for (int idx = 0; idx < attributes.length(); idx++) {
	        	attribute = attributes.getJSONObject(idx);
	        	key = attribute.getString(ATTRIBUTE_KEY);
	        	value = attribute.getString(ATTRIBUTE_VALUE);
	            if (LABEL_ALIAS.equals(key)) {
	            	retval.setAlias(value);
	            } else if (LABEL_STREET.equals(key)) {
	            	retval.setLocationText(value);
	            } else if (LABEL_BRAND.equals(key)) {
	            	retval.setBrand(value);
	            } else if (LABEL_COLOR.equals(key)) {
	            	retval.setColor(value);
	            } else if (LABEL_FUEL.equals(key)) {
	            	retval.setFuel(value);
	            } else if (LABEL_LICENSE_PLATE_NUMBER.equals(key)) {
	            	retval.setLicensePlateNumber(value);
	            } else if (LABEL_MODEL.equals(key)) {
	            	retval.setModel(value);
	            } else if (LABEL_FUEL_CARD_CODE.equals(key)) {
	            	retval.setFuelCardCode(value);
	            } else if (LABEL_NOTES.equals(key)) {
	            	retval.setNotes(value);
	            } else if (LABEL_MANUAL.equals(key)) {
	            	retval.setManual(value);
	            } else if (LABEL_NR_SEATS.equals(key)) {
	            	// An empty seat value means 4, as in createResource.
	            	if (StringUtils.hasText(value)) {
	            		retval.setNumberOfSeats(Integer.valueOf(value));
	            	} else {
	            		retval.setNumberOfSeats(4);
	            	}
	            } else if (LABEL_BOARD_COMPUTER.equals(key)) {
	            	retval.setBoardComputer(value);
	            } else if (LABEL_OPTIONS.equals(key)) {
	            	retval.setOptions(value);
	            } else if (LABEL_CAR_ADVERTISEMENT.equals(key)) {
	            	retval.setAdvertisement(value);
	            } else if (LABEL_PRIMARY_PICTURE.equals(key)) {
	            	retval.setPrimaryPicture(value);
	            } else if (LABEL_KNOWN_DAMAGE.equals(key)) {
	            	retval.setKnownDamage(value);
	            } else if (LABEL_HOUR_RATE.equals(key)) {
	            	if (StringUtils.hasText(value) ) {
	            		retval.setHourRate(Float.valueOf(value));
	            	}
	            } else if (LABEL_MAX_HOURS.equals(key)) {
	            	if (StringUtils.hasText(value) ) {
	            		retval.setMaxHours(Integer.valueOf(value));
	            	}
	            } else if (LABEL_KILOMETER_RATE.equals(key)) {
	            	if (StringUtils.hasText(value) ) {
	            		// Kilometre rate and fuel cost accept a decimal comma, so "0,25" becomes
	            		// 0.25; the hour rate is parsed as it stands and would need a dot.
	            		retval.setKilometerRate(Float.valueOf(value.replace(",", ".")));
	            	}
	            } else if (LABEL_FUEL_COST.equals(key)) {
	            	if (StringUtils.hasText(value) ) {
	            		retval.setFuelCosts(Float.valueOf(value.replace(",", ".")));
	            	}
	            }
	        }
	        
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("createCarResource", e.getMessage());
		}
		
		return retval;
	}
	
	/**
	 * Returns the role names in reply order; these strings are what the other methods take as
	 * their role prefix.
	 */
	public List<String> requestUserRoles() {
		String invocation = "Me.Roles()";
		String response = doRequest(invocation, null, namespaceBmu);
		List<String> retval = new ArrayList<String>();
		
		try {
			JSONObject json = new JSONObject(response);
			JSONObject result = json.getJSONObject(LABEL_RESULT);
			if (isValidResponse(result)) {
				JSONArray roles = result.getJSONArray("roles");
				for (int idx=0; idx < roles.length(); idx++) {
					retval.add(roles.getJSONObject(idx).getString("Role"));
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage());
			broadcast("requestUserRoles", e.getMessage());
		}

		return retval;
	}

	/**
	 * Logs in again when no token timestamp exists or when the stored one is older than about 90
	 * minutes. A LoginException from relogin propagates to doRequest, which broadcasts it.
	 */
	private void validateLogin() throws LoginException {
		long timeInMilis;
		synchronized(this) {
			timeInMilis = this.prefs.getLong("lastTokenUpdate", 0L);
		}
		
		if (timeInMilis == 0) {
			Log.d(LOG_TAG, "Performing relogin (1)");
			relogin();
		} else {
			Calendar lastTokenUpdate = new GregorianCalendar();
			lastTokenUpdate.setTimeInMillis(timeInMilis);
			
			// Renew the access token 90 minutes after the last update
			lastTokenUpdate.add(Calendar.MINUTE, 90);
			// Seconds are set to 59 on the limit and to 0 on now, so the comparison works per
			// minute: after an update at 10:00:20 the limit is 11:30:59, a call at 11:30 still
			// passes, and one at 11:31 triggers relogin.
			lastTokenUpdate.set(Calendar.SECOND, 59);
			Calendar now = new GregorianCalendar();
			now.set(Calendar.SECOND, 0);
			
			if (now.after(lastTokenUpdate)) {
				Log.d(LOG_TAG, "Performing relogin (2)");
				relogin();
			}
		}
	}

	/**
	 * Posts the credentials as a UTF-8 form, then stores both tokens, the current time and the
	 * credentials in preferences. Returns true or throws LoginException with a localized message;
	 * it never returns false.
	 */
	public boolean login(String loginName, String password) throws LoginException {
		if (!isNetworkAvailable()) {
			String message = context.getString(R.string.message_no_network_available);
			Log.e(LOG_TAG, message);
			throw new LoginException(message);
		}

		JSONObject tokenJson = null;
		
		try {
			HttpClient client = getNewHttpClient();
			String postURL = LOGIN_URI + "?application_code=" + this.applicationCodeBmu;
			Log.d(LOG_TAG, "Logging in user " + loginName + " url=" + postURL);
			HttpPost post = new HttpPost(postURL);
			List <NameValuePair> params = new ArrayList <NameValuePair>();
			params.add(new BasicNameValuePair("username", loginName));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("Login", "Login"));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(ent);
			HttpResponse responsePOST = client.execute(post);

			HttpEntity resEntity = responsePOST.getEntity();

			if (resEntity == null) {
				Log.e(LOG_TAG, "No response");
				throw new LoginException(context.getString(R.string.message_error_no_reply_server));
			}

			String response = EntityUtils.toString(resEntity);
			
			// Only the text from the first "{" to the first "}" is parsed, so the token object
			// must not contain nested objects; a reply without braces counts as an invalid login.
			int start = response.indexOf('{');
			int end = response.indexOf('}');
			if (start < 0 || end <= 0) {
				Log.d(LOG_TAG, "invalid login");
				throw new LoginException(context.getString(R.string.message_invalid_login));
			}
			
			String jsonResponse = response.substring(start, end+1);
			tokenJson = new JSONObject(jsonResponse);
			
			// The editor is committed inside the same lock that validateLogin uses to read
			// lastTokenUpdate, so a reader sees either the old or the new timestamp.
			synchronized(this) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putString("access_token", tokenJson.getString("access_token") );
				editor.putString("refresh_token", tokenJson.getString("refresh_token") );
				editor.putLong("lastTokenUpdate", new GregorianCalendar().getTimeInMillis() );
				
				editor.putString("paramLoginEmailAddress", loginName);
				editor.putString("paramLoginPassword", password);
				
				editor.commit();
			}

			Log.d(LOG_TAG, "Login succeeded");
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
			Log.e(LOG_TAG, e.getMessage());
			throw new LoginException(String.format(context.getString(R.string.message_error_during_login), (e.getMessage() != null ? e.getMessage():"unkown") ));
		} catch (IOException e) {
		    e.printStackTrace();
			Log.e(LOG_TAG, e.getMessage());
			throw new LoginException(String.format(context.getString(R.string.message_error_during_login), (e.getMessage() != null ? e.getMessage():"unkown") ));
		} catch (JSONException e) {
		    e.printStackTrace();
			Log.e(LOG_TAG, e.getMessage());
			throw new LoginException(String.format(context.getString(R.string.message_error_during_login), (e.getMessage() != null ? e.getMessage():"unkown") ));
		} catch (Exception e) {
		    e.printStackTrace();
			Log.e(LOG_TAG, e.getMessage());
			throw new LoginException(String.format(context.getString(R.string.message_error_during_login), (e.getMessage() != null ? e.getMessage():"unkown") ));
		}

		return true;
	}
	
	/**
	 * Shortcut that always uses the Core namespace and no extra parameters.
	 */
	private String doRequest(String bmuInvocation) {
		return doRequest(bmuInvocation, null, "Core");
	}

	/**
	 * Returns the whole reply body with line breaks removed, or an empty string when there is no
	 * network. Any failure, including a failed login, is broadcast and whatever was read so far is
	 * returned, so callers then hit a JSONException on the empty or partial text.
	 */
	private String doRequest(String bmuInvocation, Map<String, Object> userParams, String nameSpace) {
		StringBuffer response = new StringBuffer("");
		
		if (!isNetworkAvailable()) {
			String message = context.getString(R.string.message_no_network_available);
			broadcast("Netwerk", message);
			Log.e(LOG_TAG, message);
			
			return response.toString();
		}

		try {
			// The token is checked before the parameters are built, so a relogin here puts the
			// fresh access_token into this same request.
			validateLogin();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("invocation", bmuInvocation);
			params.put("bmu_rmi", "0.0");
			params.put("namespace", !StringUtils.hasText(nameSpace) ? "Core":nameSpace);
			params.put("application_code", this.applicationCodeBmu);
			params.put("access_token", this.prefs.getString("access_token", null));

			if (userParams != null) {
				// Caller parameters are merged last and so replace a base key of the same name.
				params.putAll(userParams);
			}
			
			JSONObject jsonParams = new JSONObject(params);
			Log.d(LOG_TAG, bmuInvocation);

			StringBuffer url = new StringBuffer(BMU_URI);
			url.append("?request=");
			// The whole JSON object is URL-encoded into one request query parameter of a GET.
			url.append(URLEncoder.encode(jsonParams.toString(), "UTF-8"));
			
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url.toString());
			HttpResponse httpResponse = client.execute(httpGet);
			InputStream content = httpResponse.getEntity().getContent();

			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
			    response.append(s);
			}
			buffer.close();
		} catch (Exception e) {
			broadcast("doRequest", e.getMessage());
			e.printStackTrace();
		}
		
		return response.toString();
	}

	/**
	 * A reply counts as valid only when result is 0 and message is exactly "OK". Any other reply
	 * is logged and broadcast with the translated message and the result code as messageId. A
	 * missing key throws JSONException to the caller.
	 */
	private boolean isValidResponse(JSONObject jsonResult) throws JSONException {
		int result = jsonResult.getInt(LABEL_RESULT);
		String message = jsonResult.getString(LABEL_MESSAGE);
		
		boolean retval = result == 0 && LABEL_OK.equals(message);
		if (!retval) {
			Log.e(LOG_TAG, result + " " + message);
			
			Intent intent = new Intent(context, ErrorMessageReceiver.class);
			intent.putExtra(LABEL_MESSAGE, translateMessage(result, message));
			intent.putExtra("messageId", result);
			context.sendBroadcast(intent);
		}
		
		return retval;
	}

	/**
	 * Error broadcasts from this path always carry messageId 0 and the method tag in parentheses,
	 * so broadcast("getBooking", "x") sends "x (getBooking)".
	 */
	private void broadcast(String method, String message) {
		Intent intent = new Intent(context, ErrorMessageReceiver.class);
		intent.putExtra(LABEL_MESSAGE, message + " (" + method + ")");
		intent.putExtra("messageId", 0);
		context.sendBroadcast(intent);
	}

	/**
	 * Replaces the server message with a localized string resource for the listed codes; for any
	 * other code the server's own message is kept.
	 */
	private String translateMessage(int messageId, String defaultMessage) {
		String retval = defaultMessage;
		int errorId = 0;
		
		switch (messageId) {
		case 10000:
			errorId = R.string.error_10000; break;
		case 12323:
			errorId = R.string.error_12323; break;
		case 12324:
			errorId = R.string.error_12324; break;
		case 12325:
			errorId = R.string.error_12325; break;
		case 12852:
			errorId = R.string.error_12852; break;
		case 12853:
			errorId = R.string.error_12853; break;
		case 13111:
			errorId = R.string.error_13111; break;
		case 13112:
			errorId = R.string.error_13112; break;
		case 13113:
			errorId = R.string.error_13113; break;
		case 13115:
			errorId = R.string.error_13115; break;
		case 13117:
			errorId = R.string.error_13117; break;
		case 13122:
			errorId = R.string.error_13122; break;
		case 13124:
			errorId = R.string.error_13124; break;
		case 13125:
			errorId = R.string.error_13125; break;
		case 13211:
			errorId = R.string.error_13211; break;
		case 13511:
			errorId = R.string.error_13511; break;
		case 13512:
			errorId = R.string.error_13512; break;
		case 13513:
			errorId = R.string.error_13513; break;
		case 13517:
			errorId = R.string.error_13517; break;
		case 17126:
			errorId = R.string.error_17126; break;
		case 17202:
			errorId = R.string.error_17202; break;
		}

		if (errorId > 0) {
			retval = context.getString(errorId);
		}
		
		return retval;
	}

	/**
	 * Builds the client used by login with HTTP/1.1 and a UTF-8 content charset, falling back to a
	 * default client if setting these fails.
	 */
	public HttpClient getNewHttpClient() {
		DefaultHttpClient client = null;
		
		try {
		    HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, "UTF-8");

		    client = new DefaultHttpClient(params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		
		return client;
	}

	/**
	 * Counts a network that is still connecting as available, so a request may start before the
	 * connection is ready.
	 */
	private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
