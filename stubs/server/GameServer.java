// Small working replacement for the app's web server (the real one can't be had). It serves the
// paths that the app calls: barcode lookups from the games in games.txt beside this file
// (code|name|blurb) and those added through addBarcode, thumbnails from thumbs/, shared games,
// backups and crash reports kept in memory, and the pages that the app's web views load.
// Posting to the social network is a sign-in service and is not rebuilt: fbPost only shows the
// post. Start by hand, as root for port 80, from the project root: java stubs/server/GameServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The plain games map and backups list are only touched under the class lock, in start() and in
 * answer(), which handle() calls holding it. Shares and crashes are public and wrapped as
 * synchronized collections.
 */
public class GameServer {
	/** Barcode -> {name, blurb}. */
	static final Map<String, String[]> games = new LinkedHashMap<>();
	/** Shared games by puid, oldest first. */
	public static final Map<String, Map<String, String>> shares = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Backups, each the posted form; its id is its position from 1. */
	static final List<Map<String, String>> backups = new ArrayList<>();
	/**
	 * Each posted crash form as its decoded field map, in arrival order.
	 */
	public static final List<Map<String, String>> crashes = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Relative path, so games.txt and thumbs/ are found only when run from the project root.
	 */
	private static File dir;
	private static HttpServer server;
	/**
	 * Volatile because request threads read it without the lock.
	 */
	private static volatile boolean busy;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Game server on http://127.0.0.1:80/");
	}

	/**
	 * While running, a second call only clears busy. After stop(), it reloads games.txt into the
	 * kept map: barcodes added earlier stay, and file entries return to their file values.
	 */
	public static synchronized void start() throws IOException {
		busy = false;
		if (server != null) {
			return;
		}
		dir = new File("stubs/server");
		for (String line : Files.readAllLines(new File(dir, "games.txt").toPath())) {
			// The -1 limit keeps trailing empty fields, so "code|name|" gives an empty blurb. A
			// line with fewer than three fields, a blank one included, throws and start fails.
			String[] f = line.split("\\|", -1);
			games.put(f[0], new String[] { f[1], f[2] });
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", GameServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Answers every request with 503, as a server that is up but overloaded; start() serves again. */
	public static void busy() {
		busy = true;
	}

	/** Stops answering, as a server out of reach; start() serves again. */
	public static synchronized void stop() {
		// Does not wait for open exchanges. Calling stop() before start(), or twice, throws
		// NullPointerException on the null server.
		server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// Body fields are merged after these, so a body field replaces a query field of the same
		// name.
		Map<String, String> q = params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		// A posted form is decoded in its sender's charset: the one its Content-Type names, else
		// UTF-8 for ACRA's crash form and ISO-8859-1 (HttpClient's default) for the backup form.
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		// For example, "application/x-www-form-urlencoded; charset=UTF-8" yields UTF-8; an unknown
		// name makes forName throw.
		Charset charset = type.contains("charset=") ? Charset.forName(type.replaceAll(".*charset=([^;]+).*", "$1").trim())
				: path.startsWith("/crash") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		// ISO-8859-1 maps each byte to one char, so percent escapes survive until decode() applies
		// the chosen charset.
		q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset));
		// The body is already read, so a 503 still consumes the whole request.
		if (busy) {
			send(ex, 503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.startsWith("/game/thumbs/")) {
			// Only the last path segment counts: "/game/thumbs/x/y.jpg" serves thumbs/y.jpg.
			File image = new File(dir, "thumbs/" + new File(path).getName());
			if (image.isFile()) {
				send(ex, 200, "image/jpeg", Files.readAllBytes(image.toPath()));
			} else {
				send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		String answer;
		// The same lock as start() and stop(), so answers wait while the server is being started
		// or stopped.
		synchronized (GameServer.class) {
			answer = answer(path, q);
		}
		if (answer == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			// page() always begins with "<html>"; every other answer goes out as plain text.
			send(ex, 200, answer.startsWith("<html>") ? "text/html" : "text/plain", answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String answer(String path, Map<String, String> q) {
		// Any path that merely begins with /crash records the merged query and body fields.
		if (path.startsWith("/crash")) {
			crashes.add(q);
			return "ok";
		}
		if (!path.startsWith("/game/a101/")) {
			return null;
		}
		// A missing code becomes "", which finds a game only if one was stored under an empty
		// code.
		String code = q.getOrDefault("code", "");
		String[] game = games.get(code);
		switch (path.substring("/game/a101/".length())) {
		case "barcode":
			// An unknown barcode still gets status 200 with the word notfound; only the name is
			// sent.
			return game == null ? "notfound" : game[0];
		case "addBarcode":
			// Replaces any entry for the code and clears its blurb; an empty item stores a
			// nameless game.
			games.put(code, new String[] { q.getOrDefault("item", ""), "" });
			return "added";
		case "blurb":
			return game == null ? "" : game[1];
		case "share":
			// Removing first moves a re-shared puid to the end of insertion order, so sharedPage
			// lists it as newest; a plain put would keep its old place.
			shares.remove(q.get("puid"));
			shares.put(q.get("puid"), q);
			return "shared";
		case "export.php":
			// Backups are never removed, so an id (position plus 1) stays valid.
			backups.add(q);
			return "ok";
		case "import":
			return importPage(q.getOrDefault("nickname", ""), q.getOrDefault("email", ""));
		case "import2":
			return backup(q.getOrDefault("id", ""), q.getOrDefault("nickname", ""));
		case "onlineSearch":
			return catalog(q.getOrDefault("search", "").toLowerCase(), code, true);
		case "":
			// The bare "/game/a101/" path lists every game.
			return catalog("", "", false);
		case "history":
			return sharedPage("My Shared Games", q.getOrDefault("key", ""), Integer.MAX_VALUE);
		case "dash":
			// The panel's one link, which the Tools screen opens in the browser.
			String dash = sharedPage("Recently Shared", null, 5);
			// The browser copy omits the link so it does not point at itself.
			return q.containsKey("browser") ? dash
					: dash.replace("</body>", "<p><a href=\"/game/a101/dash?p=0&amp;browser=1&amp;t=0\">More in the browser</a></p></body>");
		case "fbPost":
			return page("Post to Facebook", "<p><b>" + html(q.getOrDefault("title", "")) + "</b></p><p>"
					+ html(q.getOrDefault("rating", "")) + " stars</p><p>" + html(q.getOrDefault("note", "")) + "</p>"
					+ "<button onclick=\"pBridge.back()\">Back</button>");
		default:
			return null;
		}
	}

	private static String importPage(String nickname, String email) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < backups.size(); i++) {
			Map<String, String> b = backups.get(i);
			// Both fields must match exactly; a backup lacking either never matches.
			if (nickname.equals(b.get("nickname")) && email.equals(b.get("email"))) {
				rows.append("<p>Backup ").append(i + 1).append(": ").append(b.get("count")).append(" games, ")
						.append(b.get("wishcount")).append(" wish list games <button onclick=\"pBridge.three('")
						.append(i + 1).append("', '").append(html(js(nickname))).append("')\">Restore</button></p>");
			}
		}
		return page("Restore Games", rows.length() == 0 ? "<p>No backups found for this name and email.</p>" : rows.toString());
	}

	/** The games part as exported, then the wish list part without its watched field (older, shorter records as they are). */
	private static String backup(String id, String nickname) {
		// "3" gives index 2 and "0" gives -1, which is rejected. A digit string too long for int
		// makes parseInt throw.
		int index = id.matches("\\d+") ? Integer.parseInt(id) - 1 : -1;
		// Only the nickname is checked here, not the email.
		if (index < 0 || index >= backups.size() || !nickname.equals(backups.get(index).get("nickname"))) {
			return "";
		}
		Map<String, String> b = backups.get(index);
		StringBuilder wish = new StringBuilder();
		// The inner -1 keeps empty fields so counts are exact. A 10-field record loses its ninth
		// field, and a 1-field record is skipped. An empty wishexport gives [""] and adds nothing.
		for (String record : b.getOrDefault("wishexport", "").split("\\|")) {
			List<String> fields = new ArrayList<>(List.of(record.split("~", -1)));
			if (fields.size() == 10) {
				fields.remove(8);
			}
			if (fields.size() > 1) {
				wish.append(String.join("~", fields)).append('|');
			}
		}
		// For example, export "a" and one wish record "x~y" give "a<==================>x~y|"
		// before the whole text is URL-encoded.
		return encode(b.getOrDefault("export", "") + "<==================>" + wish);
	}

	private static String catalog(String search, String code, boolean addToGames) {
		StringBuilder rows = new StringBuilder();
		for (Map.Entry<String, String[]> e : games.entrySet()) {
			String name = e.getValue()[0];
			// A code with no name matches that code alone.
			if (e.getKey().equals(code) || (code.isEmpty() || !search.isEmpty()) && name.toLowerCase().contains(search)) {
				// URL-encoding turns quotes and spaces into escapes ("It's" becomes "It%27s"), so
				// values cannot end the single-quoted arguments early.
				String args = "('" + encode(name) + "', '" + encode(e.getKey()) + "')";
				rows.append("<p>").append(html(name)).append(" ");
				// In search results, two adds to My Games; in the plain listing, two adds to the
				// wish list.
				if (addToGames) {
					rows.append("<button onclick=\"pBridge.two").append(args).append("\">Add to My Games</button> ")
							.append("<button onclick=\"pBridge.three").append(args).append("\">Add to Wish List</button>");
				} else {
					rows.append("<button onclick=\"pBridge.two").append(args).append("\">Add to Wish List</button>");
				}
				rows.append("</p>");
			}
		}
		return page("Games", rows.length() == 0 ? "<p>No games found.</p>" : rows.toString());
	}

	/** The games shared from the device key (all devices when key is null), newest first. */
	private static String sharedPage(String title, String key, int most) {
		List<Map<String, String>> list = new ArrayList<>(shares.values());
		StringBuilder rows = new StringBuilder();
		// Only matching rows use up most, so dash's 5 shows the five newest shares.
		for (int i = list.size() - 1; i >= 0 && most > 0; i--) {
			Map<String, String> s = list.get(i);
			// A null field prints as "null" through html(). The history page's default key ""
			// matches only shares whose guid is "".
			if (key == null || key.equals(s.get("guid"))) {
				rows.append("<p>").append(html(s.get("name"))).append(" ").append(html(s.get("platform"))).append(", ")
						.append(html(s.get("rating"))).append(" stars by ").append(html(s.get("author"))).append("<br/>")
						.append(html(s.get("note"))).append("</p>");
				most--;
			}
		}
		return page(title, rows.length() == 0 ? "<p>No shared games yet.</p>" : rows.toString());
	}

	private static String page(String title, String body) {
		// The title is not escaped; only fixed titles reach it.
		return "<html><head><title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	private static Map<String, String> params(String query, Charset charset) {
		Map<String, String> q = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				// "a=1&b&a=2" gives {a=2, b=""}: a pair without '=' gets an empty value, and a
				// repeated name keeps its last value in its first place.
				q.put(decode(eq < 0 ? pair : pair.substring(0, eq), charset), eq < 0 ? "" : decode(pair.substring(eq + 1), charset));
			}
		}
		return q;
	}

	private static String decode(String s, Charset charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (IllegalArgumentException e) {
			// A malformed escape such as "%zz" makes URLDecoder throw, and the raw text is kept.
			return s;
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		// & is replaced first so the entities made by later replacements are not escaped again;
		// single quotes stay as they are.
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String js(String s) {
		// The backslash is doubled first so the ones added before quotes are not doubled too.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		// An empty answer has length 0, which HttpServer sends as a chunked response with no data.
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
