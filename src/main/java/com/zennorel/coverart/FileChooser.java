/*
 * Walks external storage one folder at a time. onCreate shows the root, a folder click calls
 * showFolder, and back climbs to the parent until the root is reached, then leaves. A
 * single-choice list holds the check. updateButtons reads it after every folder change and every
 * file click to decide whether OK may return the checked path.
 */
package com.zennorel.coverart;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zennorel.coverart.trial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the folders of external storage, folders first, then files, each by name. Checking a
 * supported audio file enables OK, which returns its absolute path as the "path" extra.
 */
public class FileChooser extends ListActivity {
	/**
	 * Fixed in onCreate; pressing back while this folder is shown finishes the activity instead of
	 * climbing.
	 */
	private File root;
	private File folder;
	private Button okButton;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.file_chooser);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File file = (File) getListView().getItemAtPosition(getListView().getCheckedItemPosition());
				setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
				finish();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		root = Environment.getExternalStorageDirectory();
		showFolder(root);
	}

	/**
	 * Lists the folder, leaving out symbolic links, and clears the check.
	 */
	void showFolder(File f) {
		folder = f;
		List<File> files = new ArrayList<File>();
		// listFiles gives null for an unreadable folder or a non-folder, which then shows as an
		// empty list.
		File[] list = f.listFiles();
		if (list != null) {
			for (File file : list) {
				if (!CoverArtUtils.isSymbolicPath(file)) {
					files.add(file);
				}
			}
		}
		Collections.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					// Folders sort before files, and names within each group compare without case,
					// so folders "a" and "B" and file "A.wav" sort as a, B, A.wav.
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		setTitle(f.getAbsolutePath());
		// The check is cleared before the new adapter is set, so a position checked in the
		// previous folder cannot keep OK enabled.
		getListView().clearChoices();
		setListAdapter(new FileAdapter(this, files));
		updateButtons();
	}

	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		File file = (File) list.getItemAtPosition(position);
		// In single-choice mode the list has already moved the check to this row, so a file click
		// only needs OK to be checked again.
		if (file.isDirectory()) {
			showFolder(file);
		} else {
			updateButtons();
		}
	}

	@Override
	public void onBackPressed() {
		// File.equals compares paths, so only the exact root path ends the activity.
		if (folder.equals(root)) {
			super.onBackPressed();
		} else {
			showFolder(folder.getParentFile());
		}
	}

	/**
	 * OK is enabled only while the checked entry is a supported audio file.
	 */
	public void updateButtons() {
		int position = getListView().getCheckedItemPosition();
		okButton.setEnabled(position != ListView.INVALID_POSITION
				&& CoverArtUtils.isSupportedAudioFile((File) getListView().getItemAtPosition(position)));
	}
}
