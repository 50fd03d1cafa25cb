package com.zennorel.coverart;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.coverart.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start, not one of the tests: runs the launcher activity Start on the shipped Music
 * folder and prints the album rows that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Stage.mediaStore();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		ListView list = start.getListView();
		// Lays out the list so its row views exist; without this, getChildCount and getChildAt
		// would find no rows.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String artPath = ((Album) list.getItemAtPosition(i)).artPath;
			System.out.println(((TextView) row.findViewById(R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.text2)).getText() + " | "
					+ (artPath == null ? "placeholder cover" : "cover " + new File(artPath).getName()));
		}
	}
}
