/*
 * Robolectric tests that drive AlbumNet against a local HttpServer. They cover starting a search
 * from Start's dialog, the result limit, alerts for empty, refused and failed searches, aborting a
 * search, the release view and its cover paging, the smaller-art preference, releases without
 * covers and releases that are gone. The helpers build the activity from an intent and then poll
 * with Stage.waitFor, because results arrive asynchronously. AlbumNet.coverBitmaps and pageIndex
 * are static, so the tests read them directly once the view is open.
 */
package com.zennorel.coverart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zennorel.coverart.search.ReleaseSummary;
import com.zennorel.coverart.trial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AlbumNetTest {
	/**
	 * Recreated before each test and stopped after it, so a test may stop it early to make
	 * requests fail.
	 */
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = Stage.searchServer();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static AlbumNet search(String artist, String album, int limit) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumNet.class)
				.putExtra("artist", artist).putExtra("album", album).putExtra("limit", limit);
		// setup() takes the activity through create, start and resume, which starts the search
		// with the intent's extras.
		return Robolectric.buildActivity(AlbumNet.class, intent).setup().get();
	}

	static AlertDialog alert() throws Exception {
		// A ProgressDialog is also an AlertDialog, so it is skipped until a real alert replaces it
		// as the latest dialog.
		Stage.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a result and waits for the release view. */
	static Dialog open(AlbumNet net, int position) throws Exception {
		ListView list = net.getListView();
		list.performItemClick(null, position, position);
		// Only the release view has text0, so its presence shows that the fetch finished and the
		// view is up.
		Stage.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text0) != null);
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void searchDialogStartsTheSearchAndListsReleases() throws Exception {
		Stage.mediaStore();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		AlbumNet.showSearchDialog(start, "The Lanterns", "<Unknown>", 7);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An album named "<Unknown>" is expected to reach the dialog as an empty field.
		assertEquals("", ((TextView) dialog.findViewById(R.id.album)).getText().toString());
		((TextView) dialog.findViewById(R.id.album)).setText("northern");
		((Spinner) dialog.findViewById(R.id.limit_search_spinner)).setSelection(1);
		// The spinner choice is stored as searchLimitIndex without waiting, so the test polls for
		// it before pressing OK.
		Stage.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(start).getInt("searchLimitIndex", 0) == 1);
		Stage.click(dialog, DialogInterface.BUTTON_POSITIVE);

		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		// Spinner entry 1 becomes a limit of 25 in the intent that AlbumNet receives.
		assertEquals(25, intent.getIntExtra("limit", 0));
		AlbumNet net = Robolectric.buildActivity(AlbumNet.class, intent).setup().get();
		Stage.waitFor(() -> net.getListAdapter().getCount() > 0);
		assertEquals(2, net.getListAdapter().getCount());
		assertEquals("Northern Lights", ((ReleaseSummary) net.getListAdapter().getItem(0)).getTitle());

		// A second dialog opens with the stored index, which shows that the choice persists.
		AlbumNet.showSearchDialog(start, "x", "y", 7);
		assertEquals(1, ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.limit_search_spinner))
				.getSelectedItemPosition());
	}

	@Test
	public void resultsStayWithinTheLimit() throws Exception {
		// An empty album with limit 1 lists exactly one hit, which shows that the limit reaches
		// the query.
		AlbumNet net = search("the lanterns", "", 1);
		Stage.waitFor(() -> net.getListAdapter().getCount() > 0);
		assertEquals(1, net.getListAdapter().getCount());
	}

	@Test
	public void noResultsAlertsAndLeaves() throws Exception {
		// An empty result list raises an alert, and confirming it finishes AlbumNet.
		AlbumNet net = search("Nobody", "Nothing", 10);
		AlertDialog alert = alert();
		assertEquals("No results", shadowOf(alert).getTitle().toString());
		Stage.click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(net.isFinishing());
	}

	@Test
	public void refusedSearchAlertsWithoutTheAddress() throws Exception {
		// With both terms blank the query is empty and the service refuses it. The alert shows
		// status 400 with the address masked as [url].
		AlbumNet net = search("", "", 10);
		AlertDialog alert = alert();
		assertEquals("Search failed", shadowOf(alert).getTitle().toString());
		String message = shadowOf(alert).getMessage().toString();
		assertTrue(message, message.contains("400") && message.contains("[url]") && !message.contains("localhost"));
		Stage.click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(net.isFinishing());
	}

	@Test
	public void backWhileSearchingAsksToAbort() throws Exception {
		// A socket that is bound but never answers keeps the search waiting, so the progress
		// dialog is still showing when it is cancelled.
		try (ServerSocket silent = new ServerSocket(0)) {
			Stage.pointAt(silent.getLocalPort());
			AlbumNet net = search("The Lanterns", "", 10);
			// Cancelling the progress dialog stands in for pressing back.
			ShadowDialog.getLatestDialog().cancel();
			// Idling the main looper lets the cancel handling show the abort question.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Abort search?", shadowOf(ask).getTitle().toString());
			Stage.click(ask, DialogInterface.BUTTON_POSITIVE);
			assertTrue(net.isFinishing());
		}
	}

	@Test
	public void releaseViewShowsDetailsAndPagesCovers() throws Exception {
		AlbumNet net = search("The Lanterns", "Northern Lights", 10);
		Stage.waitFor(() -> net.getListAdapter().getCount() > 0);
		Dialog view = open(net, 0);
		assertEquals("Northern Lights", text(view, R.id.text0));
		assertEquals("The Lanterns", text(view, R.id.text1));
		assertEquals("Label: Lumen Records", text(view, R.id.text2));
		assertEquals("Released: 2019-03-08, GB", text(view, R.id.text3));
		assertEquals("Format: CD, 10 tracks", text(view, R.id.text4));
		// Two covers are fetched, and the first decodes at 600 pixels wide, against 250 when
		// smaller art is chosen below.
		assertEquals(2, AlbumNet.coverBitmaps.size());
		assertEquals(600, AlbumNet.coverBitmaps.get(0).getWidth());
		// On page 0 back is disabled. One step forward reaches the last page, which flips both
		// buttons.
		assertFalse(view.findViewById(R.id.back).isEnabled());
		view.findViewById(R.id.forward).performClick();
		assertEquals(1, AlbumNet.pageIndex);
		assertTrue(view.findViewById(R.id.back).isEnabled());
		assertFalse(view.findViewById(R.id.forward).isEnabled());

		// Cancel closes the release view and empties coverBitmaps but leaves the result list open.
		view.findViewById(R.id.cancel).performClick();
		assertTrue(AlbumNet.coverBitmaps.isEmpty());
		assertFalse(net.isFinishing());
	}

	static AlbumNet listed(String artist, String album) throws Exception {
		AlbumNet net = search(artist, album, 10);
		Stage.waitFor(() -> net.getListAdapter().getCount() > 0);
		return net;
	}

	@Test
	public void smallerArtFromThePreferencesOpenedHere() throws Exception {
		AlbumNet net = listed("The Lanterns", "Northern Lights");
		// Menu item 0 opens Preferences for result code 1001.
		shadowOf(net).clickMenuItem(0);
		IntentForResult started = shadowOf(net).getNextStartedActivityForResult();
		assertEquals(1001, started.requestCode);
		Preferences preferences = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
		((CheckBoxPreference) preferences.findPreference("downloadSmallerArt")).setChecked(true);
		// Checking the box stores the preference at once, so even a cancelled result makes the
		// next fetch use the small images.
		shadowOf(net).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		open(net, 0);
		assertEquals(250, AlbumNet.coverBitmaps.get(0).getWidth());
	}

	@Test
	public void releaseWithoutCoversShowsThePlaceholder() throws Exception {
		// Harbour Songs has no images in the archive, so no bitmaps are decoded.
		Dialog view = open(listed("The Lanterns", "Harbour Songs"), 0);
		assertTrue(AlbumNet.coverBitmaps.isEmpty());
		ImageView cover = (ImageView) view.findViewById(R.id.image);
		// The placeholder bitmap is 256 pixels wide, and both paging buttons stay disabled.
		assertEquals(256, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		assertFalse(view.findViewById(R.id.back).isEnabled() || view.findViewById(R.id.forward).isEnabled());
		// The format details still come from the lookup even when there are no covers.
		assertEquals("Format: CD, 12 tracks", text(view, R.id.text4));
	}

	@Test
	public void missingReleaseAlerts() throws Exception {
		AlbumNet net = listed("Mira Sol", "");
		// Added after the two listed hits, with an id the lookup does not know, so clicking
		// position 2 gets a not-found answer.
		net.resultAdapter.add(new ReleaseSummary("withdrawn", "Gone", "Mira Sol", null, null));
		net.getListView().performItemClick(null, 2, 2);
		AlertDialog alert = alert();
		assertEquals("Release not found", shadowOf(alert).getTitle().toString());
		assertTrue(shadowOf(alert).getMessage().toString().contains("Mira Sol"));
	}

	@Test
	public void failedFetchAlertsAndStays() throws Exception {
		AlbumNet net = listed("Mira Sol", "");
		// Stopping the server makes the fetch fail outright instead of returning not found.
		server.stop(0);
		net.getListView().performItemClick(null, 0, 0);
		AlertDialog alert = alert();
		assertEquals("Fetching the release failed", shadowOf(alert).getTitle().toString());
		Stage.click(alert, DialogInterface.BUTTON_POSITIVE);
		// Unlike a failed search, a failed fetch leaves AlbumNet open for another choice.
		assertFalse(net.isFinishing());
	}
}
