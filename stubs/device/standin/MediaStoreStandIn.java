/*
 * Stand-in for the phone's media store as apps that target Android 9 or older see it: an insert
 * may name the file in _data, and the row's content is that file. Robolectric's own media store
 * only models the newer rules, which refuse _data.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps inserted rows in memory with ids counting from 1, and opens the file named in a row's
 * _data as its content.
 */
public class MediaStoreStandIn extends ContentProvider {
	private final List<ContentValues> fRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		fRows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, fRows.size());
	}

	private synchronized ContentValues row(Uri uri) {
		int id = (int) ContentUris.parseId(uri);
		return id >= 1 && id <= fRows.size() ? fRows.get(id - 1) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		ContentValues row = row(uri);
		if (row == null) {
			return new MatrixCursor(projection == null ? new String[0] : projection);
		}
		String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = row.get(columns[i]);
		}
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = row(uri);
		if (row == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = row(uri);
		return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates change nothing and return 0, whereas the real media store changes matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
