/*
 * Server stand-in (stubs/), not the real server: a small working replacement for the app's REST
 * API, which can't be had here. JDK only. It serves the three paths the app itself calls, under
 * <base>/rest/docs/:
 *   PUT ocpmRegisterV7  needs an Authorization header; a known "regid" header gives 200 and the
 *                       site as JSON, and records the registrant's headers; else 401
 *   GET modelV7         the model JSON for the "appcode" and "model" headers; 404 when none
 *   GET selectionsV7    {"tags": [...]}: the site's categories, marked with the selections of the
 *                       registrant named by the "email" header (a new registrant has none)
 * Run alone: java stubs/DratavelServer.java PORT, then point the app's apibase setting at
 * http://127.0.0.1:PORT. Tests and LaunchApp start it in-process with DratavelServer.start(0).
 */
package com.dratavel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DratavelServer {
	// Seed data. Sites by registration id: site name, app code, app prefix, site id
	static final Map<String, String[]> SITES = Map.of(
			"DEMO-1234", new String[] { "Dublin Demo School", "b-dublin-demo", "bdd", "7" });
	// Models by app code and model name
	static final Map<String, String> MODELS = Map.of(
			"b-dublin-demo|json/defaults.json", "{\"menu\": [\"Messages\", \"Calendar\", \"Documents\"]}");
	// Categories by app code: name, code, filter, id, groups
	static final Map<String, String[][]> CATEGORIES = Map.of("b-dublin-demo", new String[][] {
			{ "School News", "1", "", "7", "" },
			{ "Year Groups", "3", "", "7", "Year 1,Year 2,Year 3" } });
	// Each registrant's selections: category code to its selected groups ("" for none)
	public static final Map<String, Map<String, String>> SELECTIONS = new ConcurrentHashMap<>(Map.of(
			"ana@example.com", Map.of("1", "", "3", "Year2")));
	// The registrants' details, by email, as the last registration sent them
	public static final Map<String, Map<String, String>> REGISTRANTS = new ConcurrentHashMap<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rest/docs/ocpmRegisterV7", DratavelServer::register);
		server.createContext("/rest/docs/modelV7", DratavelServer::model);
		server.createContext("/rest/docs/selectionsV7", DratavelServer::selections);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = start(port);
		System.out.println("Server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static String header(HttpExchange ex, String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static void register(HttpExchange ex) throws IOException {
		String[] site = SITES.get(String.valueOf(header(ex, "regid")));
		if (!"PUT".equals(ex.getRequestMethod())) {
			reply(ex, 405, "{\"error\": \"method not allowed\"}");
		} else if (header(ex, "Authorization") == null || site == null) {
			reply(ex, 401, "{\"error\": \"registration id not recognised\"}");
		} else {
			Map<String, String> details = new HashMap<>();
			for (String key : new String[] { "regid", "email", "firstname", "lastname", "contactno" }) {
				details.put(key, header(ex, key));
			}
			details.put("appcode", site[1]);
			REGISTRANTS.put(header(ex, "email"), details);
			reply(ex, 200, "{\"siteName\": " + quote(site[0]) + ", \"appCode\": " + quote(site[1])
					+ ", \"appPrefix\": " + quote(site[2]) + ", \"siteId\": " + site[3] + "}");
		}
	}

	private static void model(HttpExchange ex) throws IOException {
		String model = MODELS.get(header(ex, "appcode") + "|" + header(ex, "model"));
		if (model == null) {
			reply(ex, 404, "{\"error\": \"no such model\"}");
		} else {
			reply(ex, 200, model);
		}
	}

	private static void selections(HttpExchange ex) throws IOException {
		String[][] cats = CATEGORIES.getOrDefault(String.valueOf(header(ex, "appcode")), new String[0][]);
		Map<String, String> chosen = SELECTIONS.getOrDefault(String.valueOf(header(ex, "email")), Map.of());
		StringBuilder sb = new StringBuilder("{\"tags\": [");
		for (int i = 0; i < cats.length; i++) {
			String[] c = cats[i];
			String groups = chosen.get(c[1]);
			sb.append(i > 0 ? ", " : "").append("{\"categoryName\": ").append(quote(c[0]))
					.append(", \"categoryCode\": ").append(c[1])
					.append(", \"categoryFilter\": ").append(quote(c[2]))
					.append(", \"categoryId\": ").append(c[3])
					.append(", \"categoryGroups\": ").append(quote(c[4]))
					.append(", \"selected\": ").append(groups != null ? 1 : 0)
					.append(", \"selectedGroups\": ").append(groups != null && groups.length() > 0 ? quote(groups) : "null")
					.append("}");
		}
		reply(ex, 200, sb.append("]}").toString());
	}
}
