package com.zennorel.coverart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.MediaStoreStub;
import stubs.SearchServer;

/**
 * What the tests and the start share: the shipped Music folder under the media store stand-in, the
 * search stand-in server, and waiting for the app's worker threads.
 */
final class Stage {

	/** Copies stubs/music onto external storage, then sets up the media store stand-in over it. */
	static void mediaStore() throws IOException {
		copy(new File("stubs/music"), new File(Environment.getExternalStorageDirectory(), "Music"));
		// Must follow the copy: the provider's onCreate scans Music once, so files copied later
		// would never be listed.
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		// The source path is relative to the working directory, so unless the tests run from the
		// project root, listFiles gives null and this loop throws.
		for (File f : from.listFiles()) {
			if (f.isDirectory()) {
				copy(f, new File(to, f.getName()));
			} else {
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
			}
		}
	}

	/** Starts the search stand-in on a free port and points the client at it. */
	static HttpServer searchServer() throws IOException {
		HttpServer server = SearchServer.start(0);
		// Port 0 lets the OS pick a port; the real one is read back from the bound address.
		pointAt(server.getAddress().getPort());
		return server;
	}

	static void pointAt(int port) {
		System.setProperty("coverart.searchUrl", "http://localhost:" + port + "/ws/2/");
		System.setProperty("coverart.archiveUrl", "http://localhost:" + port + "/");
	}

	/** Clicks a dialog button and runs what the click posts. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeping between idles lets worker threads progress, and whatever they post to the
			// main thread runs on the next idle.
			Thread.sleep(20);
		}
	}
}
