package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the video SDK's upload API: server time, the signed upload validation that creates
 * a video, the range check and resumable receive of its bytes, and the video query. Signed
 * queries are checked against the API keys in site-data.json.
 */
public class UploadApi {
	private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	static class Upload {
		String userid, title;
		long filesize;
		String md5;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		boolean done;
	}

	static void register(HttpServer server) throws Exception {
		StubServers.route(server, "/api/system/localtime", exchange -> StubServers.sendText(exchange, "application/json",
				new JSONObject().put("system", new JSONObject().put("time", System.currentTimeMillis() / 1000)).toString()));
		StubServers.route(server, "/api/uploadvalidate", UploadApi::validate);
		StubServers.route(server, "/servlet/checkupload", UploadApi::checkUpload);
		StubServers.route(server, "/servlet/resumereceive", UploadApi::resumeReceive);
		StubServers.route(server, "/api/video", UploadApi::video);
	}

	/** The bytes received so far for an uploaded video, or null. */
	public static byte[] received(String videoId) {
		Upload upload = uploads.get(videoId);
		return upload == null ? null : upload.received.toByteArray();
	}

	/** The user whose API key signs this query (the part before &hash=), or null. */
	private static String signer(String rawQuery) throws Exception {
		int at = rawQuery == null ? -1 : rawQuery.indexOf("&hash=");
		if (at < 0) {
			return null;
		}
		String signed = rawQuery.substring(0, at);
		String hash = StubServers.params(rawQuery.substring(at + 1)).get("hash");
		String userid = StubServers.params(signed).get("userid");
		JSONArray spark = StubServers.data.getJSONArray("spark");
		for (int i = 0; i < spark.length(); i++) {
			JSONObject account = spark.getJSONObject(i);
			if (account.getString("userid").equals(userid)
					&& md5(signed + "&salt=" + account.getString("apikey")).equalsIgnoreCase(hash)) {
				return userid;
			}
		}
		return null;
	}

	private static String md5(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	private static void validate(HttpExchange exchange) throws Exception {
		StubServers.body(exchange);
		String userid = signer(exchange.getRequestURI().getRawQuery());
		Map<String, String> q = StubServers.query(exchange);
		if (userid == null || !q.getOrDefault("filesize", "").matches("\\d+")) {
			StubServers.sendText(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>INVALID_REQUEST</error>");
			return;
		}
		Upload upload = new Upload();
		upload.userid = userid;
		upload.title = q.get("title");
		upload.filesize = Long.parseLong(q.get("filesize"));
		String videoId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		uploads.put(videoId, upload);
		String server = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		StubServers.sendText(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>"
				+ "<videoid>" + videoId + "</videoid>"
				+ "<createtime>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "</createtime>"
				+ "<servicetype>1</servicetype><priority>1</priority><encodetype>1</encodetype>"
				+ "<server>" + server + "</server></response>");
	}

	private static void checkUpload(HttpExchange exchange) throws Exception {
		Map<String, String> form = StubServers.params(new String(StubServers.body(exchange), StandardCharsets.UTF_8));
		Upload upload = uploads.get(form.getOrDefault("ccvid", ""));
		long answer;
		if (upload == null || !upload.userid.equals(form.get("uid"))) {
			answer = -3;
		} else if (upload.done) {
			answer = -4;
		} else {
			synchronized (upload) {
				upload.md5 = form.get("md5");
				answer = upload.received.size();
			}
		}
		StubServers.sendText(exchange, "text/plain", String.valueOf(answer));
	}

	private static void resumeReceive(HttpExchange exchange) throws Exception {
		byte[] body = StubServers.body(exchange);
		Map<String, String> q = StubServers.query(exchange);
		Upload upload = uploads.get(q.getOrDefault("ccvid", ""));
		if (upload == null || !q.getOrDefault("range", "").matches("\\d+")) {
			StubServers.sendText(exchange, "text/plain", "-3");
			return;
		}
		synchronized (upload) {
			int range = Integer.parseInt(q.get("range"));
			byte[] kept = upload.received.toByteArray();
			upload.received.reset();
			upload.received.write(kept, 0, Math.min(range, kept.length));
			upload.received.write(body);
			byte[] all = upload.received.toByteArray();
			if (all.length == upload.filesize && upload.md5 != null && md5(all).equalsIgnoreCase(upload.md5)) {
				upload.done = true;
				StubServers.videos.put(upload.userid + "/" + q.get("ccvid"), all);
			}
			StubServers.sendText(exchange, "text/plain", upload.done ? "1" : "0");
		}
	}

	private static void video(HttpExchange exchange) throws Exception {
		StubServers.body(exchange);
		String userid = signer(exchange.getRequestURI().getRawQuery());
		String videoId = StubServers.query(exchange).getOrDefault("videoid", "");
		Upload upload = uploads.get(videoId);
		JSONObject answer;
		if (userid == null || upload == null || !upload.userid.equals(userid) || !upload.done) {
			answer = new JSONObject().put("error", "视频不存在或尚未处理完成");
		} else {
			answer = new JSONObject().put("video", new JSONObject().put("id", videoId).put("title", upload.title)
					.put("size", upload.filesize));
		}
		StubServers.sendText(exchange, "application/json", answer.toString());
	}
}
