/*
 * Stand-in for the app's web server, which can't be had here: an in-memory HTTP server on 127.0.0.1. It keeps
 * the items it is sent per collection (the last path segment), gives new ones a web id and answers them back;
 * GET answers a collection's items.
 */
package de.mirorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebServer {

	private final HttpServer server;
	private final Map<String, Map<String, JSONObject>> collections = new HashMap<>();
	private int nextWebId = 1;

	public WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The items of a collection by web id, as another phone would see them. **/
	public synchronized Map<String, JSONObject> items(String collection) {
		return collections.computeIfAbsent(collection, name -> new LinkedHashMap<>());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, JSONObject> items = items(exchange.getRequestURI().getPath().substring(1));
		String answer;
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				JSONObject item = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
				if (!item.has("web_id")) {
					item.put("web_id", String.valueOf(nextWebId++));
				}
				items.put(item.getString("web_id"), item);
				answer = item.toString();
			} else {
				answer = new JSONArray(items.values()).toString();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
