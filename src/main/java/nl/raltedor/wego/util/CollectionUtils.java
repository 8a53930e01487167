/*
 * Null-tolerant size checks for collections and maps: null counts as empty, and isFilled is the
 * exact negation of isNullOrEmpty.
 */
package nl.raltedor.wego.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

	public static boolean isNullOrEmpty(Collection c) {
		return (c == null || c.size() == 0);
	}

	public static boolean isFilled(Collection c) {
		return (c != null && c.size() > 0);
	}

	public static boolean isFilled(Map m) {
		return (m != null && m.size() > 0);
	}

	public static boolean isNullOrEmpty(Map m) {
		return (m == null || m.size() == 0);
	}
}
