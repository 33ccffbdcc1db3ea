package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's contacts app, on the legacy Contacts provider (authority "contacts"):
 * people (_id, display_name, listed by name) and their phones (person, number; a selection
 * "person = id" picks one person's). Inserting into people with a name and a number adds both; a
 * person inserted without a number has no phone. The cursors handed out are kept in cursors.
 */
public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "contacts";
	private static final Pattern PERSON = Pattern.compile("person\\s*=\\s*(\\d+)");
	private final List<String[]> people = new ArrayList<String[]>();
	public final List<Cursor> cursors = new ArrayList<Cursor>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String[]> rows = new ArrayList<String[]>(people);
		if (uri.getPath().startsWith("/phones")) {
			Matcher m = selection == null ? null : PERSON.matcher(selection);
			MatrixCursor phones = new MatrixCursor(new String[] { "_id", "person", "number" });
			for (String[] p : rows) {
				if (p[2] != null && (m == null || (m.find(0) && m.group(1).equals(p[0])))) {
					phones.addRow(new Object[] { p[0], p[0], p[2] });
				}
			}
			cursors.add(phones);
			return phones;
		}
		rows.sort(Comparator.comparing((String[] p) -> p[1]));
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name" });
		for (String[] p : rows) {
			cursor.addRow(new Object[] { p[0], p[1] });
		}
		cursors.add(cursor);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String id = String.valueOf(people.size() + 1);
		people.add(new String[] { id, values.getAsString("name"), values.getAsString("number") });
		return Uri.withAppendedPath(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/person";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
