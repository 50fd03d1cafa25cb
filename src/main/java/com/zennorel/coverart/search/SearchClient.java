/*
 * search yields summaries, and one chosen summary is then passed to fetchRelease. Both may throw
 * on network or parse failures.
 */
package com.zennorel.coverart.search;

import java.util.List;

/**
 * A search site: finds releases by artist and album, then fetches one release with its covers.
 */
public interface SearchClient {
	List<ReleaseSummary> search(String artist, String album) throws Exception;

	/**
	 * Returns null when the site no longer has the release.
	 */
	Release fetchRelease(ReleaseSummary summary) throws Exception;
}
