/*
 * Plain mutable record filled by Start.loadAlbums from one media-store album row.
 */
package com.zennorel.coverart;

/**
 * One album of the media store. artPath is null while the album has no cover.
 */
public final class Album {
	public String albumId;

	public String artist;

	public String albumName;

	public String artPath;
}
