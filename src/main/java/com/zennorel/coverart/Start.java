/*
 * Reads every album from the media store into an AlbumAdapter and reloads the list after each
 * cover change. A tap, or a file chosen in FileChooser, sets selectedAlbum and opens AlbumNet's
 * search dialog under REQUEST_SEARCH. When that returns, onActivityResult saves the cover on
 * AlbumNet's current page and writes it to the album. showAbout reads the static appVersion, which
 * stays null until a Start has been created.
 */
package com.zennorel.coverart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.zennorel.coverart.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists every album of the media store with its cover. A tap searches covers for the album and
 * applies the one chosen, a long press deletes its cover, and the menu finds an album by one of
 * its files.
 */
public class Start extends ListActivity {

	/**
	 * Stays null if the package lookup fails; the exception is reported and startup continues.
	 */
	public static String appVersion;
	/** The size bound for decoding downloaded covers: the screen width. */
	public static int maxImageSize;

	/**
	 * These codes tell apart the two kinds of result that onActivityResult receives.
	 */
	private static final int REQUEST_SEARCH = 1;
	private static final int REQUEST_FILE = 2;

	// the album whose covers AlbumNet is searching
	Album selectedAlbum;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			FirebaseCrash.report(e);
		}
		// widthPixels follows the current orientation, so the bound is the one in effect when this
		// activity is created.
		maxImageSize = getResources().getDisplayMetrics().widthPixels;

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Album album = (Album) parent.getItemAtPosition(position);
				new AlertDialog.Builder(Start.this)
					.setMessage(getString(R.string.message_delete_cover, album.albumName))
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The list is reloaded after the delete so that the row shows the
							// album without its cover.
							CoverArtUtils.deleteAlbumArt(Start.this, album);
							loadAlbums();
						}
					})
					.setNegativeButton(R.string.button_cancel, null)
					.show();
				// Returning true consumes the long press, so no ordinary tap follows it.
				return true;
			}
		});
		loadAlbums();
	}

	void loadAlbums() {
		List<Album> albums = new ArrayList<Album>();
		// This column order fixes the indices 0 to 3 that are read below.
		final String[] cursor_cols = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART};
		// There is no selection, so every album on external storage is listed, sorted by album
		// name ascending.
		Cursor c = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cursor_cols, null, null,
				MediaStore.Audio.Albums.ALBUM + " ASC");
		// The resolver may return a null cursor, which leaves the list empty.
		if (c != null) {
			while (c.moveToNext()) {
				Album a = new Album();
				a.albumId = c.getString(0);
				a.artist = c.getString(1);
				a.albumName = c.getString(2);
				a.artPath = c.getString(3);
				albums.add(a);
			}
			c.close();
		}
		// Every reload replaces the adapter with a new one rather than updating the old one.
		setListAdapter(new AlbumAdapter(this, albums));
	}

	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		// Remembered for onActivityResult, which runs after AlbumNet returns.
		selectedAlbum = (Album) list.getItemAtPosition(position);
		AlbumNet.showSearchDialog(this, selectedAlbum.artist, selectedAlbum.albumName, REQUEST_SEARCH);
	}

	/**
	 * After a search, the cover that AlbumNet's OK left on its page becomes the album's art. A
	 * chosen file starts the search for its album.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whether a cover is applied depends on AlbumNet.coverBitmaps still holding bitmaps, not
		// on resultCode. The release view's cancel empties them, as AlbumNetTest shows.
		if (requestCode == REQUEST_SEARCH && selectedAlbum != null && !AlbumNet.coverBitmaps.isEmpty()) {
			try {
				// The bitmap on the page shown last is saved to a file and then set as the album's
				// art. Any failure is reported, and the list still reloads.
				File file = CoverArtUtils.saveBitmap(AlbumNet.coverBitmaps.get(AlbumNet.pageIndex), this, "cover");
				CoverArtUtils.updateAlbumArt(this, file, selectedAlbum);
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			loadAlbums();
		} else if (requestCode == REQUEST_FILE && resultCode == RESULT_OK) {
			// The chosen path is mapped to an album id and then to an Album. A file that belongs
			// to no album gives null and the toast, as FileChooserTest shows with a text file.
			Album album = CoverArtUtils.findAlbum(this, CoverArtUtils.getAlbumIdForPath(this, data.getStringExtra("path")));
			if (album == null) {
				Toast.makeText(this, R.string.message_album_not_found, Toast.LENGTH_SHORT).show();
			} else {
				selectedAlbum = album;
				AlbumNet.showSearchDialog(this, album.artist, album.albumName, REQUEST_SEARCH);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 to 2 are the cases of onOptionsItemSelected; FileChooserTest clicks item 2.
		menu.add(0, 0, 0, R.string.pref_preferences).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 0, R.string.menu_about).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, 2, 0, R.string.menu_find_by_file).setIcon(
				android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent(this, Preferences.class));
			break;

		case 1:
			showAbout(this);
			break;

		case 2:
			// The chosen path comes back to onActivityResult under REQUEST_FILE.
			startActivityForResult(new Intent(this, FileChooser.class), REQUEST_FILE);
			break;
		}
		// Every item is reported as handled, including an unknown id.
		return true;
	}

	/**
	 * Shows the app's name and version, with a link that asks the ad-consent question again.
	 */
	public static void showAbout(Activity activity) {
		TextView text = new TextView(activity);
		// The padding values are in pixels.
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.about_text);
		CoverArtUtils.linkifyText(activity, text, activity.getString(R.string.about_link), "method://processConsent");
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.app_name) + " " + appVersion)
			.setView(text)
			.setPositiveButton(R.string.button_ok, null)
			.show();
	}
}
