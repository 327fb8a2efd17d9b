package com.mellario.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the browser's servers, which can't be had: one small HTTP server on 127.0.0.1 at the port the
 * manifest's server URLs name. Each path answers the JSON request that utils.RemoteService posts with a reply
 * computed from that request and from the data files in stubs/server/data; /files/ serves the files in
 * stubs/server/data/files (icons, logos). Started by the start (Start.java) and the tests, or alone:
 * mvn test-compile exec:java (README).
 */
public class StandInServer {
	public static final int PORT = 18765;

	/** One server path: the reply text to a request. */
	public interface Service {
		String reply(JsonObject request) throws IOException;
	}

	private final HttpServer mServer;
	/** Requests are answered at once, each on its own thread, as the client's threads send them. */
	private final ExecutorService mThreads = Executors.newCachedThreadPool();
	private final File mData;
	private final Map<String, Service> mServices = new ConcurrentHashMap<String, Service>();

	public StandInServer(File data) throws IOException {
		mData = data;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mThreads);
	}

	public File data(String name) {
		return new File(mData, name);
	}

	public String read(String name) throws IOException {
		return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
	}

	public JsonObject readJson(String name) throws IOException {
		return JsonParser.parseString(read(name)).getAsJsonObject();
	}

	public StandInServer add(String path, Service service) {
		mServices.put(path, service);
		return this;
	}

	/** The service that answers the path, null if none does. */
	public Service service(String path) {
		return mServices.get(path);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mThreads.shutdown();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		try {
			if (path.startsWith("/files/")) {
				File file = data(path.substring(1));
				if (!file.isFile()) {
					status = 404;
					body = new byte[0];
				} else {
					exchange.getResponseHeaders().set("Content-Type",
							file.getName().endsWith(".png") ? "image/png" : "application/octet-stream");
					body = Files.readAllBytes(file.toPath());
				}
			} else if (mServices.containsKey(path)) {
				String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JsonObject request = JsonParser.parseString(text).getAsJsonObject();
				body = mServices.get(path).reply(request).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			} else {
				status = 404;
				body = new byte[0];
			}
		} catch (RuntimeException | IOException e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The request's field as text (a number as its digits); null when it is missing or null. */
	public static String string(JsonObject request, String key) {
		JsonElement value = request.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** The request's field as a whole number (a number or numeric text); 0 when it is missing or not one. */
	public static int number(JsonObject request, String key) {
		String value = string(request, key);
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The server with every service, on the data files in the given folder. */
	public static StandInServer create(File data) throws IOException {
		StandInServer server = new StandInServer(data);
		SessionServices.register(server);
		ContentServices.register(server);
		NavigationServices.register(server);
		PushServices.register(server);
		UpdateServices.register(server);
		return server;
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = create(new File(args.length > 0 ? args[0] : "stubs/server/data"));
		server.start();
		System.out.println("stand-in server on http://127.0.0.1:" + PORT + "/ (stop with Ctrl-C)");
	}
}
