/*
 * Converts booking enums into localized text from string resources and supplies small string
 * checks. hasText is what PreferencesUtil uses to choose between a configured image and a bundled
 * one.
 */
package nl.raltedor.wego.util;

import android.content.Context;

import nl.raltedor.wego.R;
import nl.raltedor.wego.model.BookingStatus;
import nl.raltedor.wego.model.CalendarSchedule;

public final class StringUtils {

	/**
	 * Vertaal het schema naar een voor de eindgebruiker leesbare waarde.
	 */
	public static String getCalendarSchedule(Context context, CalendarSchedule calendarSchedule) {
		String retval;
		// Switching on a null calendarSchedule throws NullPointerException; every constant other
		// than Incidentally and Weekly maps to the unknown text.
		switch (calendarSchedule) {
		case Incidentally: retval = context.getString(R.string.value_schedule_incidentally); break;
		case Weekly: retval = context.getString(R.string.value_schedule_weekly); break;
		default: retval = context.getString(R.string.value_schedule_unknown);
		}
		return retval;
	}
	
	/**
	 * Vertaal/parse de status naar een voor de eindgebruiker leesbare waarde. Dus ook vertalen.
	 */
	public static String getStatus(Context context, BookingStatus status) {
		// Preset to the unknown text, so any status the switch does not list keeps it; a null
		// status still throws NullPointerException at the switch.
		String retval = context.getString(R.string.value_status_unknown);
		switch (status) {
		case requested: retval = context.getString(R.string.value_status_requested); break;
		case accepted: retval = context.getString(R.string.value_status_accepted); break;
		case started: retval = context.getString(R.string.value_status_started); break;
		case ended: retval = context.getString(R.string.value_status_ended); break;
		case aborted: retval = context.getString(R.string.value_status_aborted); break;
		case revoked: retval = context.getString(R.string.value_status_revoked); break;
		case canceled: retval = context.getString(R.string.value_status_canceled); break;
		case rejected: retval = context.getString(R.string.value_status_rejected); break;
		case finished: retval = context.getString(R.string.value_status_finished); break;
		case blocked: retval = context.getString(R.string.value_status_blocked); break;
		}
		return retval;
	}
	
	/**
	 * Checked of de meegegeven String een daadwerkelijke geldige waarde heeft.
	 */
	public static boolean hasText(String text) {
		boolean retval = false;
		// Rejects null, whitespace-only text and the literal "null" in any case. The "null" check
		// compares the untrimmed text, so "NULL" fails while " null " passes.
		if (text != null && text.trim().length() > 0 && !"null".equalsIgnoreCase(text)) {
			retval = true;
		}
		return retval;
	}

    /**
     * Replaces every character that is not a letter or digit with a '_'.
     */
    public static String replaceUnprintables(String text) {
        // A null text throws NullPointerException here. Each char is tested alone, so both halves
        // of a surrogate pair become '_'; for example "a-b c" becomes "a_b_c".
        StringBuffer sb = new StringBuffer(text);
        for (int i = 0; i < sb.length(); i++) {
            if (!Character.isLetterOrDigit(sb.charAt(i))) {
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }
}
