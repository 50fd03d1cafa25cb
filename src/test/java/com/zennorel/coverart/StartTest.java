package com.zennorel.coverart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zennorel.coverart.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Start start;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Stage.mediaStore();
		start = Robolectric.buildActivity(Start.class).setup().get();
		list = start.getListView();
		shadowOf(list).populateItems();
	}

	/**
	 * Width of the bitmap in a row's cover view; if the drawable isn't a BitmapDrawable, this
	 * throws ClassCastException.
	 */
	static int coverWidth(ListView list, int row) {
		ImageView cover = (ImageView) list.getChildAt(row).findViewById(R.id.image);
		return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void listsAlbumsWithCoverOrPlaceholder() {
		assertEquals(3, list.getChildCount());
		assertEquals("The Lanterns", ((TextView) list.getChildAt(1).findViewById(R.id.text1)).getText().toString());
		assertEquals("Northern Lights", ((TextView) list.getChildAt(1).findViewById(R.id.text2)).getText().toString());
		assertEquals(300, coverWidth(list, 1));
		// Row 0 shows 256 pixels, the same width row 1 shows after its art is deleted, so 256 is
		// the placeholder's width.
		assertEquals(256, coverWidth(list, 0));

		list.getChildAt(1).findViewById(R.id.image).performClick();
		AlertDialog enlarged = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close", enlarged.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Counts this process's open file descriptors through /proc, so this part needs Linux.
		// Rebinding row 1 twenty times must add fewer than 20, which fails if each bind leaves its
		// cover file open.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			list.getAdapter().getView(1, list.getChildAt(1), list);
		}
		assertTrue("the cover files are closed", new File("/proc/self/fd").list().length < open + 20);
	}

	@Test
	public void okInTheReleaseViewMakesTheShownCoverTheAlbumArt() throws Exception {
		HttpServer server = Stage.searchServer();
		try {
			list.performItemClick(list.getChildAt(1), 1, 1);
			Stage.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			IntentForResult started = shadowOf(start).getNextStartedActivityForResult();
			AlbumNet net = Robolectric.buildActivity(AlbumNet.class, started.intent).setup().get();
			Stage.waitFor(() -> net.getListAdapter().getCount() > 0);
			Dialog view = AlbumNetTest.open(net, 0);
			// Forward moves to the second image, which the checks below expect to be the 600-wide
			// green one.
			view.findViewById(R.id.forward).performClick();
			view.findViewById(R.id.ok).performClick();
			assertTrue(net.isFinishing());

			// The result is cancelled and carries no data, so the new art path checked next must
			// be read from the media store, not from the result.
			shadowOf(start).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
			Album album = (Album) list.getItemAtPosition(1);
			assertTrue(album.artPath, album.artPath.contains("albumthumbs"));
			shadowOf(list).populateItems();
			ImageView cover = (ImageView) list.getChildAt(1).findViewById(R.id.image);
			Bitmap shown = ((BitmapDrawable) cover.getDrawable()).getBitmap();
			assertEquals(600, shown.getWidth());
			int pixel = shown.getPixel(10, 10);
			assertTrue("the second cover, green", Color.green(pixel) > 128 && Color.red(pixel) < 100);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void longPressDeletesTheCover() {
		String art = ((Album) list.getItemAtPosition(1)).artPath;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		Stage.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(art).exists());
		assertNull(((Album) list.getItemAtPosition(1)).artPath);
		shadowOf(list).populateItems();
		// Back to the placeholder width once the art is cleared.
		assertEquals(256, coverWidth(list, 1));
	}

	@Test
	public void aboutShowsTheVersionAndItsLinkAsksForConsent() {
		shadowOf(start).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Album Cover Finder 1.0", shadowOf(about).getTitle().toString());
		TextView text = (TextView) shadowOf(about).getView();
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		assertEquals("method://processConsent", lastLog("FirebaseAnalytics").replace("clickedLink=", ""));

		Stage.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// The default of true means this fails unless declining stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("personalisedAds", true));
	}

	static String lastLog(String tag) {
		// Throws if nothing was logged under the tag.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}
}
