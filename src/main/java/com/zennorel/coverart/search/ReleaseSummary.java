/*
 * Immutable search hit produced by SearchClient.search. ResultAdapter shows its texts, and the id
 * is what fetchRelease later looks up.
 */
package com.zennorel.coverart.search;

/**
 * One search hit. Date and country are null where the site gives none.
 */
public final class ReleaseSummary {
	/**
	 * The site's own release id, which ArchiveSearchClient URL-encodes into both of its lookup
	 * addresses.
	 */
	private final String id;
	private final String title;
	private final String artist;
	private final String date;
	private final String country;

	public ReleaseSummary(String id, String title, String artist, String date, String country) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.date = date;
		this.country = country;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getDate() {
		return date;
	}

	public String getCountry() {
		return country;
	}
}
