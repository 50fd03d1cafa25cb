/*
 * Robolectric tests that open FileChooser through Start's menu item 2 over test media files under
 * external storage. They walk folders by clicking rows and check icons, size text, the skipping of
 * symbolic links, back navigation, the ellipsize preference and the result handed back to Start.
 * Rows are found by their shown name after populateItems lays out the list, so every lookup sees
 * the folder currently shown.
 */
package com.zennorel.coverart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.coverart.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
	Start start;
	IntentForResult started;
	FileChooser chooser;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Stage.mediaStore();
		start = Robolectric.buildActivity(Start.class).setup().get();
		// Item 2 starts FileChooser for a result. The captured intent builds the chooser and later
		// carries its result back to Start.
		shadowOf(start).clickMenuItem(2);
		started = shadowOf(start).getNextStartedActivityForResult();
		chooser = Robolectric.buildActivity(FileChooser.class, started.intent).setup().get();
		list = chooser.getListView();
	}

	/** The row showing the named file, after a fresh layout. */
	View row(String name) {
		// populateItems creates child views for the adapter's current data, since no layout pass
		// runs on its own here.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.listrow_text1)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	void open(String... names) {
		for (String name : names) {
			// The position comes from the row's view, because folders sort first and a name's
			// index is not fixed.
			int position = list.getPositionForView(row(name));
			list.performItemClick(row(name), position, position);
		}
	}

	static boolean icon(View row, int drawable) {
		TextView name = (TextView) row.findViewById(R.id.listrow_text1);
		Bitmap shown = ((BitmapDrawable) name.getCompoundDrawables()[0]).getBitmap();
		// sameAs compares pixels, which is how the test tells which drawable the row was given.
		return shown.sameAs(BitmapFactory.decodeResource(row.getResources(), drawable));
	}

	void check(String name) {
		row(name).findViewById(R.id.listrow_text2).performClick();
	}

	@Test
	public void okOnACheckedAudioFileSearchesItsAlbum() {
		open("Music", "The Lanterns");
		// Folders show the dummy text and the folder icon, while audio files hide the dummy text
		// and show their size instead.
		assertEquals(View.VISIBLE, row("Harbour Songs").findViewById(R.id.dummy_text).getVisibility());
		assertTrue(icon(row("Harbour Songs"), R.drawable.folder));
		open("Northern Lights");
		View audio = row("01 Aurora.wav");
		assertTrue(icon(audio, R.drawable.mime_audio));
		assertEquals(View.GONE, audio.findViewById(R.id.dummy_text).getVisibility());
		// A file of 844 bytes is shown as "844.00 B".
		assertEquals("844.00 B", ((TextView) audio.findViewById(R.id.listrow_text2)).getText().toString());
		assertTrue(icon(row("cover.png"), R.drawable.unknown));
		View ok = chooser.findViewById(R.id.ok);

		// A checked file that is not audio keeps OK disabled, and a checked audio file enables it.
		check("cover.png");
		assertFalse(ok.isEnabled());
		check("01 Aurora.wav");
		assertTrue(ok.isEnabled());
		ok.performClick();

		// The chooser's result code and path are handed to Start, which finds the album and opens
		// the search dialog filled from it.
		shadowOf(start).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The Lanterns", ((TextView) search.findViewById(R.id.artist)).getText().toString());
		assertEquals("Northern Lights", ((TextView) search.findViewById(R.id.album)).getText().toString());
	}

	@Test
	public void linksAreLeftOutAndBackGoesUpThenLeaves() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		// The link points at a real sibling folder; Music then listing only two entries shows that
		// the link was skipped.
		Files.createSymbolicLink(new File(music, "Link").toPath(), new File(music, "Mira Sol").toPath());
		open("Music");
		assertEquals(2, list.getAdapter().getCount());
		open("Mira Sol");
		// Back climbs from Mira Sol to Music and from Music to the root, and at the root it
		// finishes the chooser.
		chooser.onBackPressed();
		row("The Lanterns");
		chooser.onBackPressed();
		row("Music");
		chooser.onBackPressed();
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void aFileWithoutAlbumIsSaid() {
		File notes = new File(Environment.getExternalStorageDirectory(), "Music/Mira Sol/Tidewater/notes.txt");
		// A path that belongs to no album gives the toast instead of a search dialog.
		shadowOf(start).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("path", notes.getPath()));
		assertEquals("No album found for this file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ellipsizingFollowsThePreference() {
		open("Music");
		// Middle truncation applies while the preference is unset.
		assertEquals(TextUtils.TruncateAt.MIDDLE, ((TextView) row("Mira Sol").findViewById(R.id.listrow_text1)).getEllipsize());
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		((ListPreference) preferences.findPreference("ellipsize")).setValue("END");
		list.invalidateViews();
		assertEquals(TextUtils.TruncateAt.END, ((TextView) row("Mira Sol").findViewById(R.id.listrow_text1)).getEllipsize());
	}
}
