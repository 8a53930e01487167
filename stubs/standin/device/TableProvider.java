// Base of the in-memory stand-ins for device content providers that Robolectric lacks: one list of
// rows per table (the uri path), rows found by an id uri and/or a "(column = ?)" selection.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TableProvider extends ContentProvider {
	private static final Pattern SELECTION = Pattern.compile("\\(?\\s*(\\w+)\\s*=\\s*\\?\\s*\\)?");
	private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
	private long nextId = 1;

	private static boolean isRow(Uri uri) {
		return uri.getLastPathSegment().matches("\\d+");
	}

	private List<ContentValues> table(Uri uri) {
		String path = uri.getPath();
		String name = isRow(uri) ? path.substring(0, path.lastIndexOf('/')) : path;
		if (!tables.containsKey(name)) {
			tables.put(name, new ArrayList<ContentValues>());
		}
		return tables.get(name);
	}

	private List<ContentValues> rows(Uri uri, String selection, String[] selectionArgs) {
		Matcher m = SELECTION.matcher(selection == null ? "" : selection);
		// Only one "column = ?" test, with optional brackets, is understood here, and any other
		// selection throws; only selectionArgs[0] is read. A platform provider instead takes a
		// full SQL WHERE clause.
		if (selection != null && !m.matches()) {
			throw new IllegalArgumentException("Unsupported selection: " + selection);
		}
		List<ContentValues> found = new ArrayList<ContentValues>();
		for (ContentValues row : table(uri)) {
			if ((!isRow(uri) || uri.getLastPathSegment().equals(row.getAsString("_id")))
					&& (selection == null || selectionArgs[0].equals(row.getAsString(m.group(1))))) {
				found.add(row);
			}
		}
		return found;
	}

	/**
	 * Rows come in _id order; sortOrder is not read.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null projection fails here on projection.length, while a platform provider answers a
		// null projection with all columns.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows(uri, selection, selectionArgs)) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("_id", nextId);
		table(uri).add(row);
		return ContentUris.withAppendedId(uri, nextId++);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<ContentValues> found = rows(uri, selection, selectionArgs);
		for (ContentValues row : found) {
			row.putAll(values);
		}
		return found.size();
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		List<ContentValues> found = rows(uri, selection, selectionArgs);
		table(uri).removeAll(found);
		return found.size();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
