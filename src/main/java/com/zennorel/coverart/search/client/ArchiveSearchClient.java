/*
 * Implements SearchClient over two JSON web services. search builds a field:"value" query from
 * artist and album. fetchRelease makes one lookup for the release details and one archive request
 * for its images, both with the same encoded id. Every request goes through
 * CoverArtUtils.fetchText, and the base addresses are read on each call, so a changed system
 * property applies to the next request. A FileNotFoundException is read as not found: it means no
 * release for the lookup and no covers for the archive.
 */
package com.zennorel.coverart.search.client;

import com.zennorel.coverart.CoverArtUtils;
import com.zennorel.coverart.search.CoverArt;
import com.zennorel.coverart.search.Release;
import com.zennorel.coverart.search.ReleaseSummary;
import com.zennorel.coverart.search.SearchClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches releases on the MusicBrainz web service and takes their covers from the Cover Art
 * Archive, both through their JSON APIs. The base addresses are the system properties
 * "coverart.searchUrl" and "coverart.archiveUrl", defaulting to the public services.
 */
public final class ArchiveSearchClient implements SearchClient {
	/**
	 * Sent as the service's limit parameter, so at most this many summaries come back;
	 * AlbumNetTest checks a limit of 1.
	 */
	private final int limit;

	public ArchiveSearchClient(int limit) {
		this.limit = limit;
	}

	private static String searchUrl() {
		return System.getProperty("coverart.searchUrl", "https://musicbrainz.org/ws/2/");
	}

	private static String archiveUrl() {
		return System.getProperty("coverart.archiveUrl", "https://coverartarchive.org/");
	}

	/**
	 * A blank artist or album is left out of the query; with both blank the service refuses it.
	 */
	@Override
	public List<ReleaseSummary> search(String artist, String album) throws Exception {
		// Terms join with AND. Artist " The Lanterns " and album "Northern Lights" give
		// artist:"The Lanterns" AND release:"Northern Lights".
		StringBuilder query = new StringBuilder();
		addTerm(query, "artist", artist);
		addTerm(query, "release", album);
		// The whole query is URL-encoded as a single parameter, and fmt=json asks for a JSON
		// answer.
		JSONObject json = new JSONObject(CoverArtUtils.fetchText(searchUrl() + "release/?query="
				+ URLEncoder.encode(query.toString(), "UTF-8") + "&limit=" + limit + "&fmt=json", "application/json"));
		// getJSONArray throws when the answer has no releases array, so a malformed answer fails
		// the search instead of returning an empty list.
		JSONArray releases = json.getJSONArray("releases");
		List<ReleaseSummary> summaries = new ArrayList<ReleaseSummary>();
		for (int i = 0; i < releases.length(); i++) {
			JSONObject r = releases.getJSONObject(i);
			// A missing id throws. A missing title becomes "", while a missing date or country
			// stays null so that ResultAdapter skips it.
			summaries.add(new ReleaseSummary(r.getString("id"), r.optString("title"), artistOf(r),
					r.optString("date", null), r.optString("country", null)));
		}
		return summaries;
	}

	private static void addTerm(StringBuilder query, String field, String value) {
		// A null or blank value adds nothing, so with both values blank the query stays empty.
		if (value == null || value.trim().length() == 0) {
			return;
		}
		if (query.length() > 0) {
			query.append(" AND ");
		}
		// Backslashes are doubled before quotes are escaped. A value a"b becomes a\"b, and a lone
		// backslash becomes two. In the opposite order, the backslash added for each quote would
		// be doubled as well.
		query.append(field).append(":\"").append(value.trim().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
	}

	private static String artistOf(JSONObject release) throws JSONException {
		// A release without an artist-credit array gets a null artist.
		JSONArray credits = release.optJSONArray("artist-credit");
		if (credits == null) {
			return null;
		}
		StringBuilder artist = new StringBuilder();
		for (int i = 0; i < credits.length(); i++) {
			JSONObject credit = credits.getJSONObject(i);
			// Names and join phrases are joined in order, so credit A with joinphrase " & "
			// followed by credit B with none gives "A & B".
			artist.append(credit.optString("name")).append(credit.optString("joinphrase"));
		}
		return artist.toString();
	}

	/**
	 * Returns null when the lookup no longer finds the release. A release without images in the
	 * archive has no covers.
	 */
	@Override
	public Release fetchRelease(ReleaseSummary summary) throws Exception {
		// Encoded once and used in both the lookup address and the archive address.
		String id = URLEncoder.encode(summary.getId(), "UTF-8");
		JSONObject r;
		try {
			r = new JSONObject(CoverArtUtils.fetchText(searchUrl() + "release/" + id
					+ "?inc=artist-credits+labels&fmt=json", "application/json"));
		} catch (FileNotFoundException notFound) {
			return null;
		}

		String label = null;
		JSONArray labels = r.optJSONArray("label-info");
		// Only the first label entry is used, and only when that entry carries a label object.
		if (labels != null && labels.length() > 0 && labels.getJSONObject(0).optJSONObject("label") != null) {
			label = labels.getJSONObject(0).getJSONObject("label").optString("name", null);
		}
		String format = null;
		int tracks = 0;
		JSONArray media = r.optJSONArray("media");
		// The null check sits in the loop condition, so a missing media array simply skips the
		// loop.
		for (int i = 0; media != null && i < media.length(); i++) {
			String f = media.getJSONObject(i).optString("format", null);
			if (f != null) {
				// Formats of all media join with ", ", so two discs give "CD, CD". Track counts
				// add up across the media, so 10 and 2 give 12.
				format = format == null ? f : format + ", " + f;
			}
			tracks += media.getJSONObject(i).optInt("track-count");
		}

		List<CoverArt> covers = new ArrayList<CoverArt>();
		try {
			JSONArray images = new JSONObject(CoverArtUtils.fetchText(archiveUrl() + "release/" + id, "application/json"))
					.getJSONArray("images");
			for (int i = 0; i < images.length(); i++) {
				JSONObject image = images.getJSONObject(i);
				JSONObject thumbnails = image.optJSONObject("thumbnails");
				covers.add(new CoverArt(image.optString("image", null),
						thumbnails == null ? null : thumbnails.optString("small", null),
						image.optString("width", null), image.optString("height", null)));
			}
		} catch (FileNotFoundException noImages) {
			// the archive has no images for this release
		}

		// A total of zero tracks, including no media at all, gives null format details rather than
		// "0 tracks".
		return new Release(r.optString("title", null), artistOf(r), label, r.optString("date", null),
				r.optString("country", null), format, tracks > 0 ? tracks + " tracks" : null, covers);
	}
}
