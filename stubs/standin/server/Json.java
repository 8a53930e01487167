package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tiny JSON reader and writer for the stand-in server (StandInServer): objects become LinkedHashMaps,
 * arrays Lists, integers Longs, other numbers Doubles; strings, booleans and null as they are.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		return new Json(text).value();
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private void skip() {
		while (Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private Object value() {
		skip();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			skip();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			do {
				String k = (String) value();
				skip();
				// The character after a key is skipped without checking that it is a colon, so a
				// malformed object is read without error instead of being rejected as a strict
				// JSON parser would.
				i++; // ':'
				m.put(k, value());
				skip();
			} while (s.charAt(i++) == ',');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			skip();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			do {
				l.add(value());
				skip();
			} while (s.charAt(i++) == ',');
			return l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			i++;
			for (char ch; (ch = s.charAt(i++)) != '"';) {
				if (ch == '\\') {
					ch = s.charAt(i++);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
					} else if ("bfnrt".indexOf(ch) >= 0) {
						ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
					}
				}
				b.append(ch);
			}
			return b.toString();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String t = s.substring(start, i);
		// An integer too large for a long throws NumberFormatException here, although JSON itself
		// sets no limit on the size of a number.
		return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				sep = ",";
				write(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof List) {
			String sep = "[";
			for (Object e : (List<?>) o) {
				b.append(sep);
				sep = ",";
				write(b, e);
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < ' ') {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		} else {
			b.append(o);
		}
	}
}
