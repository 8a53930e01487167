/*
 * Orders calendar items alphabetically by name, ignoring case; a null name on either side throws.
 */
package nl.raltedor.wego.model.comparators;

import java.util.Comparator;

import nl.raltedor.wego.model.CalendarItem;

public class CalendarComparator implements Comparator<CalendarItem> {

	@Override
	public int compare(CalendarItem lhs, CalendarItem rhs) {
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}

}
