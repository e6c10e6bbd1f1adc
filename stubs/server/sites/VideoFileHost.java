package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

/**
 * Stand-in for the video file host: /file/&lt;uid&gt;/&lt;vid&gt;.mp4 (with or without
 * ?shdtype=pad) gives the bytes it holds for that video, a Range request from its first byte on.
 */
public class VideoFileHost {

	static void register(HttpServer server) {
		StubServers.route(server, "/file/", VideoFileHost::file);
	}

	private static void file(HttpExchange exchange) throws Exception {
		StubServers.body(exchange);
		String path = exchange.getRequestURI().getPath().substring("/file/".length());
		byte[] video = path.endsWith(".mp4") ? StubServers.videos.get(path.substring(0, path.length() - 4)) : null;
		if (video == null) {
			StubServers.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			StubServers.send(exchange, 200, "video/mp4", video);
			return;
		}
		String[] bounds = range.substring("bytes=".length()).split("-", -1);
		long first = Long.parseLong(bounds[0]);
		long last = bounds[1].isEmpty() ? video.length - 1 : Math.min(Long.parseLong(bounds[1]), video.length - 1);
		if (first > last) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + video.length);
			StubServers.send(exchange, 416, "text/plain", new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + video.length);
		StubServers.send(exchange, 206, "video/mp4", Arrays.copyOfRange(video, (int) first, (int) last + 1));
	}
}
