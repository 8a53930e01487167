/*
 * Keeps constants shared across the app in one place: SharedPreferences key names with their
 * defaults and allowed ranges, Intent extra keys, date patterns, a broadcast action, fixed
 * coordinates and fixed string values. It holds no state and has no behaviour, so changing a key
 * string changes where values are stored and read, and breaks values saved under the old name.
 */
package nl.raltedor.wego;

public class WeGoPreferences {

	/**
	 * Date patterns in java.text.SimpleDateFormat syntax, where MMM is the short month name and HH
	 * is the 24-hour hour, so "dd MMM HH:mm" yields a day, a month abbreviation and a time.
	 */
	public static final String DATE_TIME_FORMAT = "dd MMM HH:mm";
	public static final String DATE_FORMAT = "dd MMM yyyy";
	public static final String FULL_DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm";
	public static final String TIME_FORMAT = "HH:mm";

	/**
	 * Broadcast action string, namespaced with the package name so it cannot clash with actions
	 * from other apps.
	 */
	public static final String BROADCAST_APP_RESET = "nl.raltedor.wego.APP_RESET";

	/**
	 * Keys from here to PARAM_NOTIFICATION_MESSAGE are plain strings equal to their own constant
	 * names.
	 */
	public static final String PARAM_IMAGE_URL = "PARAM_IMAGE_URL";

	public static final String PARAM_CHECK_CMS_PROVIDER = "PARAM_CHECK_CMS_PROVIDER";

	public static final String PARAM_APPLICATION_CODE_BMU = "PARAM_APPLICATION_CODE_BMU";

	public static final String PARAM_NAMESPACE_BMU = "PARAM_NAMESPACE_BMU";

	public static final String PARAM_BACKGROUND_LOGIN = "PARAM_BACKGROUND_LOGIN";

	public static final String PARAM_BACKGROUND_RESERVE = "PARAM_BACKGROUND_RESERVE";

	public static final String PARAM_BACKGROUND = "PARAM_BACKGROUND";

	public static final String PARAM_SPLASH_SCREEN = "PARAM_SPLASH_SCREEN";

	public static final String PARAM_LOGO_NAVIGATION_BAR = "PARAM_LOGO_NAVIGATION_BAR";

	public static final String PARAM_VERSION = "PARAM_VERSION";
	
	public static final String PARAM_IS_TYPE_OF_USE_RELEVANT = "PARAM_IS_TYPE_OF_USE_RELEVANT";

	public static final String PARAM_FIXED_RESERVATION_MINUTES = "PARAM_FIXED_RESERVATION_MINUTES";
	
	public static final String PARAM_SHOW_EXPLORE_SCREEN = "PARAM_SHOW_EXPLORE_SCREEN";
	
	public static final String PARAM_SEARCH_ALL_CARS = "PARAM_SEARCH_ALL_CARS";
	
	public static final String PARAM_NOTIFICATION_MESSAGE = "PARAM_NOTIFICATION_MESSAGE";
	
	/**
	 * The user's push choice: written by the settings, read at start and when the device is
	 * registered.
	 */
	public static final String PARAM_ENABLE_PUSH_NOTIFICATIONS = "enablePushNotifications";
	/**
	 * Value to use when the push key above has never been written.
	 */
	public static final boolean PARAM_DEFAULT_VALUE_ENABLE_PUSH_NOTIFICATIONS = true;
	
	public static final String PARAM_PUBLISH_MY_LOCATION = "PARAM_PUBLISH_MY_LOCATION";
	public static final String PARAM_PUBLISH_MY_LOCATION_INTERVAL = "PARAM_PUBLISH_MY_LOCATION_INTERVAL";
	
	public static final String PARAM_LOGIN_EMAIL_ADDRESS = "paramLoginEmailAddress";

	public static final String PARAM_LOGIN_PASSWORD = "paramLoginPassword";

	public static final String PARAM_LOGIN_AUTOMATICALLY = "paramLoginAutomatically";
	public static final boolean PARAM_DEFAULT_VALUE_LOGIN_AUTOMATICALLY = true;

	public static final String PARAM_REMEMBER_ME = "paramRememberMe";
	public static final boolean PARAM_DEFAULT_VALUE_REMEMBER_ME = true;

	/**
	 * Default for the PARAM_SEARCH_ALL_CARS key declared above, kept apart from that key.
	 */
	public static final boolean PARAM_DEFAULT_VALUE_SEARCH_ALL_CARS = false;
	
	public static final String PARAM_RADIUS = "paramRadius";
	/**
	 * A six-digit zero-padded string, stored and read as text rather than a number, so leading
	 * zeros are kept.
	 */
	public static final String PARAM_DEFAULT_VALUE_CAR_ODO = "000000";
	public static final String PARAM_CAR_ODO = "paramCarOdo";

	/**
	 * Default and bounds for the radius setting; the default lies inside the range, since 2000 <=
	 * 5000 <= 20000.
	 */
	public static final int PARAM_DEFAULT_VALUE_RADIUS = 5000;
	public static final int PARAM_MIN_VALUE_RADIUS = 2000;
	public static final int PARAM_MAX_VALUE_RADIUS = 20000;

	public static final String PARAM_USE_NOTIFICATIONS = "paramUseNotifications";
	public static final boolean PARAM_DEFAULT_VALUE_USE_NOTIFICATIONS = true;

	public static final String PARAM_USE_CALENDAR = "paramUserCalendar";
	public static final String PARAM_USE_CALENDAR_ID = "paramUserCalendarId";
	public static final String PARAM_ASKED_USE_CALENDAR = "paramAskedUseCalendar";
	/**
	 * Key strings here differ from their constant names; for example, PARAM_USE_CALENDAR maps to
	 * "paramUserCalendar".
	 */
	public static final String PARAM_USE_TOOGETHR = "paramUserToogethr";

	/**
	 * A different key from enablePushNotifications above, so the two push settings are stored and
	 * read independently.
	 */
	public static final String PARAM_USE_PUSH_NOTIFICATIONS = "paramUsePushNotifications";
	public static final boolean PARAM_DEFAULT_VALUE_USE_PUSH_NOTIFICATIONS = true;
	
	public static final boolean PARAM_DEFAULT_VALUE_PUBLISH_MY_LOCATION = false;

	/**
	 * Fixed latitude and longitude in decimal degrees.
	 */
	public static final double LAT_AMSTERDAM = 52.37;
	public static final double LONG_AMSTERDAM = 4.89;

	/**
	 * Name of the private SharedPreferences file that WeGoApplication opens at start.
	 */
	public static final String PREFS_DATA_STORAGE = "preferences";

	/**
	 * One search query string whose terms are joined with OR.
	 */
	public static final String TWITTER_TAGS = "@carshare_example OR #autodelen OR #deelauto OR @toogethr";

	/**
	 * Issue keys and, for the Clean key, the three allowed values that say which side of the car
	 * needs cleaning.
	 */
	public static final String ISSUE_KEY_DAMAGE = "Damage";
	public static final String ISSUE_KEY_CLEAN = "Clean";

	public static final String ISSUE_VALUE_CLEAN_ONLY_INSIDE = "OnlyInside";
	public static final String ISSUE_VALUE_CLEAN_ONLY_OUTSIDE = "OnlyOutside";
	public static final String ISSUE_VALUE_CLEAN_OUTSIDE_INSIDE = "OutsideAndInside";
	
	public static final String PREFIX_REVIEW_NOTIFICATION = "Beoordeel";
	
	public static final String LAST_BOOKING_ID = "lastBookingId";
	
	/**
	 * Provider ids are kept as strings, so compare them with equals rather than numerically.
	 */
	public static final String PARAM_VALUE_PROVIDER_WEGO = "1";
	public static final String PARAM_VALUE_PROVIDER_SRAIL = "6469";
	
	public static final String PARAM_RESOURCE_ID = "resourceId";
	public static final String PARAM_BOOKING_ID = "bookingId";
	public static final String PARAM_PROVIDER_ID = "paramProviderId";
	
	/**
	 * Bounds and default for the location publishing interval; the default 15 lies inside 5 to 60.
	 */
	public static final int PARAM_MIN_VALUE_PUBLISH_MY_LOCATION_INTERVAL = 5;
	public static final int PARAM_MAX_VALUE_PUBLISH_MY_LOCATION_INTERVAL = 60;
	public static final int PARAM_DEFAULT_VALUE_PUBLISH_MY_LOCATION_INTERVAL = 15;
	
	/**
	 * Key names for the stored device token, the access and refresh tokens, and the time of the
	 * last token update.
	 */
	public static final String LAST_TOKEN_UPDATE = "lastTokenUpdate";
	public static final String DEVICE_TOKEN = "device_token";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String REFRESH_TOKEN = "refresh_token";
	
}
