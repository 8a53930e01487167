/*
 * Holds the constant values the application class writes into preferences at startup.
 */
package nl.raltedor.wego.suzuki;

public class SuzukiPreferences {
	public static final String PARAM_VALUE_SUZUKI_PROVIDER_ID = "6471";
	public static final int PARAM_VALUE_FIXED_RESERVATION_MINUTES = 60;
}
