package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the course site: api/ccmobile/*.php (log in, register, classes, lessons, lesson
 * log), the update check download/Android/verCheck.txt and the class images, answered from
 * site-data.json.
 */
public class CourseSite {
	private static final String SITE = "http://www.learning-portal.example/";
	private static final List<JSONObject> users = new ArrayList<>();
	/** Every lessonlog.php entry received, as {cwid, username, logtime, userip}. */
	public static final List<String[]> lessonLog = Collections.synchronizedList(new ArrayList<>());
	private static String version;
	private static String videoUid;

	static void register(HttpServer server) throws Exception {
		JSONObject data = StubServers.data;
		JSONArray given = data.getJSONArray("users");
		for (int i = 0; i < given.length(); i++) {
			users.add(given.getJSONObject(i));
		}
		version = data.getJSONObject("version").getString("Ver");
		videoUid = data.getString("videoUid");
		JSONObject classes = data.getJSONObject("classes");
		for (String classid : classes.keySet()) {
			JSONObject c = classes.getJSONObject(classid);
			for (int i = 1; i <= c.optInt("lessons"); i++) {
				byte[] video = new byte[c.getInt("videosize") + i * 37];
				new Random(vid(classid, i).hashCode()).nextBytes(video);
				StubServers.videos.put(videoUid + "/" + vid(classid, i), video);
			}
		}
		StubServers.route(server, "/api/ccmobile/", CourseSite::api);
		StubServers.route(server, "/download/Android/verCheck.txt", exchange -> StubServers.sendText(exchange, "text/plain",
				new JSONObject().put("VerResponse", new JSONObject().put("Results", new JSONArray().put(
						new JSONObject(StubServers.data.getJSONObject("version").toString()).put("Ver", version))))
						.toString()));
		StubServers.route(server, "/uploads/classimg/", CourseSite::classImage);
	}

	/** The version verCheck.txt reports from now on. */
	public static void setVersion(String ver) {
		version = ver;
	}

	/** The bytes the video host holds for a lesson's vid, or null. */
	public static byte[] video(String vid) {
		return StubServers.videos.get(videoUid + "/" + vid);
	}

	static String vid(String classid, int lesson) {
		return "v" + classid + "n" + lesson;
	}

	private static void api(HttpExchange exchange) throws Exception {
		StubServers.body(exchange);
		Map<String, String> q = StubServers.query(exchange);
		String page = exchange.getRequestURI().getPath().substring("/api/ccmobile/".length());
		Object answer;
		switch (page) {
		case "login.php":
			answer = login(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
			break;
		case "reg.php":
			answer = reg(q.getOrDefault("username", ""), q.getOrDefault("password", ""),
					q.getOrDefault("repassword", ""), q.getOrDefault("email", ""));
			break;
		case "class.php":
			answer = classes(q.getOrDefault("userid", ""));
			break;
		case "lessonlist.php":
			answer = lessonList(q.getOrDefault("classid", ""));
			break;
		case "lessonlog.php":
			lessonLog.add(new String[] { q.get("cwid"), q.get("username"), q.get("logtime"), q.get("userip") });
			answer = new JSONObject().put("returncode", 0);
			break;
		default:
			StubServers.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		StubServers.sendText(exchange, "application/json", answer.toString());
	}

	private static JSONObject error(String msg, int returncode) throws Exception {
		return new JSONObject().put("msg", msg).put("returncode", returncode);
	}

	private static synchronized JSONObject user(String username) throws Exception {
		for (JSONObject user : users) {
			if (user.getString("username").equals(username)) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject login(String username, String password) throws Exception {
		if (username.isEmpty() || password.isEmpty()) {
			return error("用户名和密码不能为空", 1);
		}
		JSONObject user = user(username);
		if (user == null || !user.getString("password").equals(password)) {
			return error("用户名或密码错误", 2);
		}
		return new JSONObject().put("userid", user.getString("userid")).put("username", username);
	}

	private static synchronized JSONObject reg(String username, String password, String repassword, String email) throws Exception {
		if (username.isEmpty() || password.isEmpty() || email.isEmpty()) {
			return error("请填写完整的注册信息", 1);
		}
		if (!password.equals(repassword)) {
			return error("两次输入的密码不一致", 3);
		}
		if (user(username) != null) {
			return error("该用户名已被注册", 4);
		}
		int userid = 0;
		for (JSONObject user : users) {
			userid = Math.max(userid, Integer.parseInt(user.getString("userid")));
		}
		JSONObject user = new JSONObject().put("userid", String.valueOf(userid + 1)).put("username", username)
				.put("password", password).put("email", email).put("classes", new JSONArray());
		users.add(user);
		return new JSONObject().put("userid", user.getString("userid")).put("username", username);
	}

	private static synchronized JSONArray classes(String userid) throws Exception {
		JSONArray answer = new JSONArray();
		JSONObject learning = StubServers.data.getJSONObject("learning").optJSONObject(userid);
		for (JSONObject user : users) {
			if (!user.getString("userid").equals(userid)) {
				continue;
			}
			JSONArray ids = user.getJSONArray("classes");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject c = StubServers.data.getJSONObject("classes").getJSONObject(ids.getString(i));
				answer.put(new JSONObject().put("oid", String.valueOf(i + 1)).put("classid", ids.getString(i))
						.put("classtitle", c.getString("classtitle")).put("timelength", c.getString("timelength"))
						.put("learning", learning == null ? "0%" : learning.optString(ids.getString(i), "0%"))
						.put("classpresent", c.getString("classpresent")).put("teacher", c.getString("teacher"))
						.put("class_content", c.getString("class_content")));
			}
		}
		return answer;
	}

	private static JSONObject lessonList(String classid) throws Exception {
		JSONObject classes = StubServers.data.getJSONObject("classes");
		JSONObject c = classes.optJSONObject(classid);
		if (c == null) {
			return error("课程不存在", 1);
		}
		if (c.has("pactclasses")) {
			JSONArray pact = new JSONArray();
			JSONArray ids = c.getJSONArray("pactclasses");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject sub = classes.getJSONObject(ids.getString(i));
				pact.put(new JSONObject().put("classid", ids.getString(i)).put("classtitle", sub.getString("classtitle"))
						.put("timelength", sub.getString("timelength")).put("teacher", sub.getString("teacher"))
						.put("classpresent", Integer.parseInt(sub.getString("classpresent"))));
			}
			return new JSONObject().put("pactclasses", pact);
		}
		JSONArray lessons = new JSONArray();
		int count = c.getInt("lessons");
		for (int i = 1; i <= count; i++) {
			lessons.put(new JSONObject().put("lessionsid", classid + String.format("%03d", i))
					.put("lessionstitle", "第" + i + "讲 " + c.getString("classtitle")).put("timelength", "45")
					.put("teachername", c.getString("teacher"))
					.put("fileurl", SITE + "player.php?videoID=" + videoUid + "_" + vid(classid, i) + "&autoStart=true")
					.put("downloadurl", "http://union.bokecc.com/file/" + videoUid + "/" + vid(classid, i) + ".mp4")
					.put("classtitle", c.getString("classtitle"))
					.put("jyfileUrl", "http://www.download-host.example/uploads/jy/" + classid + ".pdf")
					.put("jytitle", c.getString("classtitle") + "讲义").put("classid", classid)
					.put("classimg", SITE + "uploads/classimg/" + classid + ".png").put("lessonnum", count));
		}
		return new JSONObject().put("lessonlist", lessons);
	}

	private static void classImage(HttpExchange exchange) throws Exception {
		String name = exchange.getRequestURI().getPath().substring("/uploads/classimg/".length());
		if (!name.endsWith(".png") || !StubServers.data.getJSONObject("classes").has(name.replace(".png", ""))) {
			StubServers.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		StubServers.send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/server/classimg.png")));
	}
}
