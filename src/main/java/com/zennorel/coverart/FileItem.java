package com.zennorel.coverart;

import java.io.File;

/**
 * The constructor sets every field except index, which stays 0 until it is assigned.
 */
public final class FileItem {
	public FileItem(String t, String a, int d, int i, File f) {
		title = t;
		artist = a;
		duration = d;
		trackNumber = i;
		file = f;
	}

	public String title;

	public String artist;

	public int duration;

	public int index;

	public int trackNumber;

	public File file;

	@Override
	public String toString() {
		return this.title;
	}
}
