/*
 * Holds one track's title, artist, duration, track number and file; the constructor leaves index
 * at 0, and toString returns the title.
 */
package com.zennorel.coverart;

import java.io.File;

public final class FileItem {
	public FileItem(String title, String artist, int duration, int trackNumber, File file) {
		this.title = title;
		this.artist = artist;
		this.duration = duration;
		this.trackNumber = trackNumber;
		this.file = file;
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
