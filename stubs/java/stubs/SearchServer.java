package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the release search (MusicBrainz web service) and the cover archive (Cover Art
 * Archive), which can't be reached here. It answers the requests of ArchiveSearchClient from its
 * own data, stubs/search/releases.tsv, and serves the images of stubs/search/images, on loopback.
 * Run from the project's root: java stubs/java/stubs/SearchServer.java PORT
 */
public final class SearchServer {
	static final File DATA = new File("stubs/search");
	static final Pattern TERM = Pattern.compile("(artist|release):\"((?:[^\"\\\\]|\\\\.)*)\"");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	/** Starts the server on the port (0: a free one); its columns are those of releases.tsv. */
	public static HttpServer start(int port) throws IOException {
		List<String[]> releases = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DATA, "releases.tsv").toPath())) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				releases.add(line.split("\t", -1));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ws/2/release", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.matches("/ws/2/release/?")) {
				search(ex, releases);
			} else {
				String[] r = find(releases, path.substring("/ws/2/release/".length()));
				if (r == null) {
					send(ex, 404, "application/json", "{\"error\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
				} else {
					// Label info comes with every lookup here; MusicBrainz adds it only when inc
					// asks for labels.
					json(ex, summary(r) + ",\"label-info\":[" + (r[5].isEmpty() ? "" : "{\"label\":{\"name\":" + quote(r[5]) + "}}")
							+ "],\"media\":[{\"format\":" + quote(r[6]) + ",\"track-count\":" + r[7] + "}]}");
				}
			}
		});
		// Answers directly, where Cover Art Archive first redirects a release request to its file
		// host.
		server.createContext("/release/", ex -> {
			String[] r = find(releases, ex.getRequestURI().getPath().substring("/release/".length()));
			if (r == null || r[8].isEmpty()) {
				send(ex, 404, "text/plain", "No cover art found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/";
			StringBuilder images = new StringBuilder();
			for (String name : r[8].split(",")) {
				// Each image has only a small thumbnail and no front, types or other sizes, unlike
				// Cover Art Archive entries.
				images.append(images.length() == 0 ? "" : ",").append("{\"image\":").append(quote(base + name))
						.append(",\"thumbnails\":{\"small\":").append(quote(base + name + "?size=250")).append("}}");
			}
			json(ex, "{\"images\":[" + images + "]}");
		});
		server.createContext("/images/", ex -> {
			File file = new File(new File(DATA, "images"), new File(ex.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			String size = params(ex).get("size");
			if (size == null) {
				// Always typed image/png whatever the file holds, and any size is scaled on
				// demand, where Cover Art Archive serves fixed thumbnail sizes.
				send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
				return;
			}
			// the thumbnail: the image scaled to the asked width
			BufferedImage full = ImageIO.read(file);
			int width = Integer.parseInt(size);
			BufferedImage small = new BufferedImage(width, full.getHeight() * width / full.getWidth(), BufferedImage.TYPE_INT_ARGB);
			small.createGraphics().drawImage(full, 0, 0, small.getWidth(), small.getHeight(), null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "png", out);
			send(ex, 200, "image/png", out.toByteArray());
		});
		server.start();
		return server;
	}

	/**
	 * The query's artist and release terms must each be part of the release's artist and title,
	 * ignoring case; a query with neither is refused.
	 */
	private static void search(HttpExchange ex, List<String[]> releases) throws IOException {
		Map<String, String> params = params(ex);
		Matcher m = TERM.matcher(params.getOrDefault("query", ""));
		Map<String, String> terms = new HashMap<>();
		while (m.find()) {
			terms.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1").toLowerCase());
		}
		if (terms.isEmpty()) {
			send(ex, 400, "application/json", "{\"error\":\"Invalid query\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int limit = Math.min(100, Integer.parseInt(params.getOrDefault("limit", "25")));
		StringBuilder found = new StringBuilder();
		int count = 0;
		for (String[] r : releases) {
			// Plain substring matching with no ranking or score field, where MusicBrainz runs a
			// scored search.
			if (r[2].toLowerCase().contains(terms.getOrDefault("artist", ""))
					&& r[1].toLowerCase().contains(terms.getOrDefault("release", "")) && count++ < limit) {
				found.append(found.length() == 0 ? "" : ",").append(summary(r)).append('}');
			}
		}
		// Offset is always 0 and any offset parameter is ignored, unlike MusicBrainz, which pages
		// by offset.
		json(ex, "{\"count\":" + count + ",\"offset\":0,\"releases\":[" + found + "]}");
	}

	private static String[] find(List<String[]> releases, String id) {
		for (String[] r : releases) {
			if (r[0].equals(id)) {
				return r;
			}
		}
		return null;
	}

	/** A release object without its closing brace. */
	private static String summary(String[] r) {
		return "{\"id\":" + quote(r[0]) + ",\"title\":" + quote(r[1])
				+ (r[3].isEmpty() ? "" : ",\"date\":" + quote(r[3]))
				+ (r[4].isEmpty() ? "" : ",\"country\":" + quote(r[4]))
				+ ",\"artist-credit\":[{\"name\":" + quote(r[2]) + "}]";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> params(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
