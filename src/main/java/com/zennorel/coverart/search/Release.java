/*
 * Immutable result of SearchClient.fetchRelease that carries the texts a release view shows,
 * together with its covers.
 */
package com.zennorel.coverart.search;

import java.util.List;

/**
 * A fetched release. Each text is null where the release has none.
 */
public final class Release {
	private final String title;
	private final String artist;
	private final String label;
	private final String releaseDate;
	private final String country;
	private final String format;
	/**
	 * Free text. ArchiveSearchClient puts a track count such as "10 tracks" here, or null when the
	 * media list no tracks.
	 */
	private final String formatDetails;
	/**
	 * Kept as passed, not copied. ArchiveSearchClient always passes a list, which is empty when
	 * the archive has no images.
	 */
	private final List<CoverArt> coverArts;

	public Release(String title, String artist, String label, String releaseDate, String country,
			String format, String formatDetails, List<CoverArt> coverArts) {
		this.title = title;
		this.artist = artist;
		this.label = label;
		this.releaseDate = releaseDate;
		this.country = country;
		this.format = format;
		this.formatDetails = formatDetails;
		this.coverArts = coverArts;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getLabel() {
		return label;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public String getCountry() {
		return country;
	}

	public String getFormat() {
		return format;
	}

	public String getFormatDetails() {
		return formatDetails;
	}

	public List<CoverArt> getCoverArts() {
		return coverArts;
	}
}
