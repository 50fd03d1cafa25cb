/*
 * Immutable holder for one image's full-size address, thumbnail address and size as text.
 * ArchiveSearchClient fills it, and any field can be null when the archive's JSON leaves it out.
 */
package com.zennorel.coverart.search;

/**
 * One cover image of a release. Width and height are null where the site gives none.
 */
public final class CoverArt {
	private final String url;
	private final String smallUrl;
	private final String width;
	private final String height;

	public CoverArt(String url, String smallUrl, String width, String height) {
		this.url = url;
		this.smallUrl = smallUrl;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public String getSmallUrl() {
		return smallUrl;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}
}
