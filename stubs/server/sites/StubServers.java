package sites;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-ins for the servers the app and its video SDK call, none of which can be had here: the
 * course site ({@link CourseSite}), the video file host ({@link VideoFileHost}) and the upload API
 * ({@link UploadApi}) on 127.0.0.1:80, and the feedback mail server (GreenMail, accepting any
 * login) on 127.0.0.1:25. stubs/hosts points the code's host names here. Their data is
 * stubs/server/site-data.json.
 */
public class StubServers {
	static final String DATA_FILE = "stubs/server/site-data.json";
	static JSONObject data;
	/** The video files the host serves, by "uid/vid". */
	static final Map<String, byte[]> videos = new ConcurrentHashMap<>();
	private static HttpServer http;
	private static GreenMail mail;

	/** Starts every stand-in once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		data = new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		CourseSite.register(http);
		VideoFileHost.register(http);
		UploadApi.register(http);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
	}

	/** The mail server: what it received, or stop and start it. */
	public static GreenMail mail() {
		return mail;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-ins running: HTTP on 127.0.0.1:80, SMTP on 127.0.0.1:25");
	}

	interface Page {
		void serve(HttpExchange exchange) throws Exception;
	}

	/** Serves path with page; a failure answers 500. */
	static void route(HttpServer server, String path, Page page) {
		server.createContext(path, exchange -> {
			try {
				page.serve(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	static Map<String, String> params(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery == null) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static Map<String, String> query(HttpExchange exchange) {
		return params(exchange.getRequestURI().getRawQuery());
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int code, String contentType, byte[] body) {
		try {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (IOException e) {
			// the client went away without reading the answer
		} finally {
			exchange.close();
		}
	}

	static void sendText(HttpExchange exchange, String contentType, String text) {
		send(exchange, 200, contentType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
