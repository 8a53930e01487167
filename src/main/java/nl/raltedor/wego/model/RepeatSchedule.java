/*
 * Repetition choices, each carrying a Dutch label that toString returns and that value maps back
 * to the constant.
 */
package nl.raltedor.wego.model;

public enum RepeatSchedule {
	NoRepeat("Niet herhalen"), Daily("Iedere dag"), Weekly("Iedere week"), BiWeekly("Iedere 2 weken"), Monthly("Iedere maand");

	private final String description;

	private RepeatSchedule(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Matches labels ignoring case, not constant names: "iedere dag" gives Daily, while "Daily" or
	 * null gives null.
	 */
	public static RepeatSchedule value(String desc) {
		RepeatSchedule result = null;
		for (RepeatSchedule rs : RepeatSchedule.values()) {
			if (rs.toString().equalsIgnoreCase(desc)) {
				result = rs;
				break;
			}
		}
		return result;
	}

};
