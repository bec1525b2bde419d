/*
 * STAND-IN for the application sharing servlet, which cannot be had here: an HTTP server on
 * 127.0.0.1 at a free port, from the JDK's com.sun.net.httpserver. A post with ?method=PUT stores
 * its body and content type at its path; a GET gives them back; ?method=DELETE removes the path
 * and all under it (404 where nothing was); /parameter/all answers the parameters it was started
 * with, in TypedProperties' form; a request without the LtpaToken cookie it was started with gets
 * the authentication-required page; any other path is 404. It prints each request it takes.
 */
package com.ibm.collaboration.realtime.appshare.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;

public class AppshareServletStub {
	private static final String CONTEXT = "/appshare";
	private static final byte[] AUTHENTICATION_REQUIRED_PAGE = "<html><body>authenticationRequired</body></html>\n"
			.getBytes(StandardCharsets.UTF_8);

	private final Properties parameters;
	private final String ltpaToken;
	/** A stored body with its content type. */
	private record Stored(String contentType, byte[] body) {
	}

	/** The stored bodies by path. */
	private final NavigableMap<String, Stored> stored = new ConcurrentSkipListMap<String, Stored>();
	private HttpServer server;

	/**
	 * @param parameters answered at /parameter/all: Integers, Booleans and Strings
	 * @param ltpaToken the LtpaToken cookie a request must carry
	 */
	public AppshareServletStub(Properties parameters, String ltpaToken) {
		this.parameters = parameters;
		this.ltpaToken = ltpaToken;
	}

	/**
	 * @return the servlet's URL
	 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(CONTEXT, this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		System.out.println("servlet: " + exchange.getRequestMethod() + " " + path + (query.startsWith("method=") ? "?" + query : "") + " "
				+ body.length + " bytes");
		Stored message = stored.get(path);
		String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		if (!Arrays.asList(cookies.split(";\\s*")).contains("LtpaToken=" + ltpaToken)) {
			respond(exchange, 200, "text/html", AUTHENTICATION_REQUIRED_PAGE);
		} else if (path.equals("/parameter/all")) {
			Properties typed = new Properties();
			parameters.forEach((name, value) -> typed.setProperty((String) name,
					(value instanceof Integer ? "int:" : value instanceof Boolean ? "boolean:" : "string:") + value));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			typed.store(out, null);
			respond(exchange, 200, "text/plain", out.toByteArray());
		} else if (query.equals("method=PUT")) {
			stored.put(path, new Stored(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")), body));
			respond(exchange, 200, "text/plain", new byte[0]);
		} else if (query.equals("method=DELETE")) {
			Map<String, Stored> under = stored.subMap(path + "/", path + "/\uffff");
			boolean found = stored.remove(path) != null | !under.isEmpty();
			under.clear();
			respond(exchange, found ? 200 : 404, "text/plain", new byte[0]);
		} else if (message != null) {
			respond(exchange, 200, message.contentType(), message.body());
		} else {
			respond(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
