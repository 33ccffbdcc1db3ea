package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the companion widget app's NotePad provider (content://com.welrarix.ele.NotePad):
 * notes with _id, title, note, created and modified, kept in memory, listed in insertion order.
 */
public class NotePadProvider extends ContentProvider {
	public static final String AUTHORITY = "com.welrarix.ele.NotePad";
	private static final String[] COLUMNS = { "_id", "title", "note", "created", "modified" };
	private final List<Object[]> notes = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
		for (Object[] note : notes) {
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : cursor.getColumnNames()) {
				row.add(note[java.util.Arrays.asList(COLUMNS).indexOf(column)]);
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long now = System.currentTimeMillis();
		notes.add(new Object[] { notes.size() + 1, values.getAsString("title"), values.getAsString("note"), now, now });
		return Uri.withAppendedPath(uri, String.valueOf(notes.size()));
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.welrarix.note";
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
