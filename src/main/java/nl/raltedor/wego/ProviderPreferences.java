/*
 * Holds two fixed string constants: a namespace name and an application code.
 */
package nl.raltedor.wego;

public class ProviderPreferences {
	public static final String WEGO_NAME_SPACE = "Wego";
	public static final String APPLICATION_CODE = "WeGo-Public";
}
