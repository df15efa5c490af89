/*
 * Serves video rows from an in-memory list as a ContentProvider for tests. clip writes a
 * zero-filled file of the given size into a temporary folder, and add records a row for such a
 * file with a fixed 12000 ms duration and returns the row's content uri. query answers with the
 * asked columns of all rows, or of the one row whose id ends the uri. insert, delete and update
 * change nothing.
 */
package com.alvotro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The phone's media store: video rows served at content://media/external/video/media[/id]. */
public class TestMediaStore extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	/** A recorded clip of the given size on the phone's storage. */
	public static File clip(TemporaryFolder tmp, int size) throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/** Adds a video row; returns its content uri. */
	public Uri add(File file, long taken, String resolution) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Video.Media.DATA, file.getPath());
		v.put(MediaStore.Video.Media.DATE_TAKEN, taken);
		v.put(MediaStore.Video.Media.DURATION, 12000L);
		v.put(MediaStore.Video.Media.RESOLUTION, resolution);
		// Ids start at 1 and follow insertion order, so a row's id is its list index plus one;
		// query matches uris to rows by this rule.
		v.put(MediaStore.Video.Media._ID, rows.size() + 1L);
		rows.add(v);
		// After the add, rows.size() equals the id just given, so the uri ends with that id.
		return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The cursor has exactly the projection's columns; a column the row lacks comes back as
		// null from ContentValues.get.
		MatrixCursor c = new MatrixCursor(projection);
		for (int i = 0; i < rows.size(); i++) {
			// The bare collection uri matches every row. Any other uri picks the row whose id is
			// its last segment, so .../media/2 gives the second row. The equals check comes first,
			// so parseId is never run on the collection uri itself.
			if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == i + 1) {
				Object[] values = new Object[projection.length];
				for (int j = 0; j < projection.length; j++)
					values[j] = rows.get(i).get(projection[j]);
				c.addRow(values);
			}
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri reports the same type, whichever row it names.
		return "video/mp4";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
