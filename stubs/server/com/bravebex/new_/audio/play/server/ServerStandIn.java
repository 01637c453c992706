package com.bravebex.new_.audio.play.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server, which can't be had here. It answers GET /ex.php from the songs
 * of its catalogue file: relatedToVideoId=ID gives the related list (the song first, then the
 * rest of the catalogue) as JSON, u=ID gives the song's stream address, or 0 when it has none.
 * Run: java stubs/server/com/bravebex/new_/audio/play/server/ServerStandIn.java [port] [catalogue]
 */
public class ServerStandIn {

	private final List<String[]> songs = new ArrayList<String[]>();

	public static HttpServer start(int port, String catalogue) throws IOException {
		final ServerStandIn standIn = new ServerStandIn();
		for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isEmpty())
				standIn.songs.add(line.split("\t"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ex.php", (HttpExchange exchange) -> {
			byte[] body = standIn.answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	String answer(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String[] song = find(params.get("u"));
		if (params.containsKey("u"))
			return song == null || song[4].equals("-") ? "0" : song[4];
		song = find(params.get("relatedToVideoId"));
		if (song == null)
			return "{\"error\":\"unknown song\"}";
		StringBuilder items = new StringBuilder(item(song));
		for (String[] other : songs) {
			if (other != song)
				items.append(',').append(item(other));
		}
		return "{\"pageInfo\":{\"totalResults\":" + songs.size() + "},\"items\":[" + items + "]}";
	}

	private String[] find(String id) {
		for (String[] song : songs) {
			if (song[0].equals(id))
				return song;
		}
		return null;
	}

	private static String item(String[] song) {
		return "{\"id\":{\"videoId\":" + quote(song[0]) + "},\"snippet\":{\"title\":" + quote(song[1])
				+ ",\"description\":" + quote(song[2]) + ",\"thumbnails\":{\"medium\":{\"url\":\"\"}},\"duration\":"
				+ quote(song[3]) + "}}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
		start(port, args.length > 1 ? args[1] : "stubs/server/catalogue.tsv");
		System.out.println("Server stand-in on http://localhost:" + port + "/ex.php");
	}
}
