/*
 * Static values for the provider this build serves. Only providerId is computed, by parsing a
 * shared string constant.
 */
package nl.raltedor.wego.provider;

import nl.raltedor.wego.suzuki.SuzukiPreferences;

/**
 * Contact details and web pages of the provider this build is for. The project holds no real
 * addresses, so the phone number, mails and urls are placeholders.
 */
public class Provider {

	public static int providerId() {
		// Throws NumberFormatException if that constant is not a decimal integer.
		return Integer.parseInt(SuzukiPreferences.PARAM_VALUE_SUZUKI_PROVIDER_ID);
	}

	public static String name() {
		return "Suzuki";
	}

	public static String phoneNumber() {
		return "+31000000000";
	}

	public static String emailSupport() {
		return "support@example.com";
	}

	public static String damageSupport() {
		return "schade@example.com";
	}

	public static String urlRegister() {
		return "https://www.example.com/registreren";
	}

	public static String urlPasswordForgotten() {
		return "https://www.example.com/wachtwoord-vergeten";
	}

	public static String urlRegisterDriver() {
		return "https://www.example.com/registreren/huurder";
	}

	public static String urlRegisterOwner() {
		return "https://www.example.com/registreren/verhuurder";
	}

	public static String urlPaymentDeposit() {
		return "https://www.example.com/borg-betalen";
	}
}
