package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.zennorel.coverart.CoverArtUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks, kept in
 * SQLite. It answers the album and audio media queries, and album art inserts and deletes. It fills
 * itself from the Music folder of external storage: each folder holding supported audio files is
 * an album named after it, by the artist its parent folder names; an image file there is its art.
 */
public final class MediaStoreStub extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, artist TEXT, album TEXT, album_art TEXT)");
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, album_id INTEGER, _data TEXT)");
		scan(new File(Environment.getExternalStorageDirectory(), "Music"));
		return true;
	}

	private void scan(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		String art = null;
		for (File f : files) {
			if (f.getName().matches("(?i).*\\.(png|jpe?g)")) {
				art = f.getAbsolutePath();
			}
		}
		long albumId = -1;
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f);
			} else if (CoverArtUtils.isSupportedAudioFile(f)) {
				if (albumId < 0) {
					ContentValues album = new ContentValues();
					album.put("artist", folder.getParentFile().getName());
					album.put("album", folder.getName());
					album.put("album_art", art);
					albumId = db.insert("albums", null, album);
				}
				ContentValues media = new ContentValues();
				media.put("album_id", albumId);
				media.put("_data", f.getAbsolutePath());
				db.insert("media", null, media);
			}
		}
	}

	/**
	 * .../audio/albums and .../audio/media name their tables.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the third path segment picks the table, so a trailing album ID does not narrow the
		// result, as it would in the real media store.
		return db.query(uri.getPathSegments().get(2), projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Into .../audio/albumart: album_id and _data, which becomes that album's art.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues art = new ContentValues();
		art.put("album_art", values.getAsString("_data"));
		db.update("albums", art, "_id=?", new String[] {values.getAsString("album_id")});
		return Uri.withAppendedPath(uri, values.getAsString("album_id"));
	}

	/**
	 * .../audio/albumart/ID clears that album's art.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ContentValues art = new ContentValues();
		art.putNull("album_art");
		return db.update("albums", art, "_id=?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and returns 0, where the real media store updates the matching rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, unlike the real provider, which gives MIME types.
		return null;
	}
}
