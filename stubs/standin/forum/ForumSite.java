/*
 * Stand-in for the phpwind forum site the app is a client of (and for the official phpwind
 * server's /api/checkupgrade and /api/checksiteinfo), which can't be had here. A small HTTP server
 * on the JDK's com.sun.net.httpserver: accounts and sessions (securityKey), login with a captcha,
 * third-party login and register, avatar, sex and password, forums, posts and replies with
 * pictures, praise, collections, the service clause, the startup ad, and what the app's H5 pages
 * read (assets/phpwind-native-h5/wind.js). Users live in the shared user store (standin.users.UserStore); the forum's posts
 * live in memory, seeded from site.json of the data directory. Endpoints: see the README.
 */
package standin.forum;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.users.UserStore;
import standin.users.UserStore.User;

public class ForumSite {
	/** Setting: the port main listens on (default 18080); tests pass their own, 0 = a free one. */
	public static final String PORT_PROPERTY = "standin.forum.port";
	public static final int DEFAULT_PORT = 18080;

	public static class Forum {
		public int fid;
		public String name;
		public String descrip;
	}

	/** What a thread and a reply share: who wrote what, where and when, with which pictures. */
	public static class Entry {
		public int uid;
		public String content;
		public String address = "";
		public String areaCode = "";
		public long created;
		public final List<Integer> aids = new ArrayList<Integer>();

		void write(Request r, int author, String text, List<Attachment> pics) {
			uid = author;
			content = text;
			address = r.str("created_address");
			areaCode = r.str("area_code");
			created = System.currentTimeMillis();
			for (Attachment a : pics) {
				a.used = true;
				aids.add(a.aid);
			}
		}
	}

	public static class Post extends Entry {
		public int tid;
		public int fid;
		public String subject;
		/** Uids of the users who praised it. */
		public final Set<Integer> likes = new LinkedHashSet<Integer>();
		public final List<Reply> replies = new ArrayList<Reply>();
	}

	public static class Reply extends Entry {
		public int pid;
		public int tid;
		/** The pid of the reply this one answers, 0 for the thread. */
		public int replyTo;
	}

	/** An uploaded picture; used once a post or reply names it. */
	public static class Attachment {
		public int aid;
		public int uid;
		public String fid;
		public String fileName;
		public String ext;
		public byte[] data;
		public boolean used;
	}

	/** A finished reply: status, type and body. */
	private static class Response {
		int status;
		String type;
		byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static final Pattern FLASHATT = Pattern.compile("flashatt\\[(\\d+)\\]\\[desc\\]");
	private static final Pattern SHARE = Pattern.compile("\\[share=([^,\\]]*),([^\\]]*)\\](.*?)\\[/share\\]", Pattern.DOTALL);
	private static final String JSON_TYPE = "application/json; charset=utf-8";

	private static ForumSite scurrent = null;

	private final SecureRandom mrandom = new SecureRandom();
	private final File mdataDir;
	private final UserStore musers;
	private final JSONObject msite;
	private final HttpServer mserver;
	private final ExecutorService mexecutor;

	private final List<Forum> mforums = new ArrayList<Forum>();
	private final List<Post> mposts = new ArrayList<Post>();
	private final Map<Integer, Attachment> mattachments = new HashMap<Integer, Attachment>();
	/** securityKey to uid. */
	private final Map<String, Integer> msessions = new HashMap<String, Integer>();
	/** PHPSESSID to the captcha code last drawn for it. */
	private final Map<String, String> mcaptchas = new HashMap<String, String>();
	/** uid to the tids it collected. */
	private final Map<Integer, Set<Integer>> mcollections = new HashMap<Integer, Set<Integer>>();
	private int mnextTid = 1;
	private int mnextPid = 1;
	private int mnextAid = 1;
	private boolean mloginCaptcha;
	private String madStatus;
	private byte[] mad;
	private JSONObject mrelease;

	private ForumSite(int port, File dataDir) throws IOException {
		mdataDir = dataDir;
		musers = UserStore.open(new File(dataDir, "users.json"));
		msite = JSON.parseObject(read("site.json"));
		mloginCaptcha = msite.getBooleanValue("loginCaptcha");
		mrelease = msite.getJSONObject("release");
		JSONObject ad = msite.getJSONObject("startupAd");
		madStatus = ad.getString("status");
		String adImage = ad.getString("image");
		mad = adImage == null || adImage.isEmpty() ? Images.startupAd()
				: Files.readAllBytes(new File(dataDir, adImage).toPath());
		for (Object o : msite.getJSONArray("forums")) {
			JSONObject f = (JSONObject) o;
			Forum forum = new Forum();
			forum.fid = f.getIntValue("fid");
			forum.name = f.getString("name");
			forum.descrip = f.getString("descrip");
			mforums.add(forum);
		}
		long now = System.currentTimeMillis();
		for (Object o : msite.getJSONArray("posts")) {
			JSONObject p = (JSONObject) o;
			Post post = new Post();
			post.tid = mnextTid++;
			post.fid = p.getIntValue("fid");
			post.uid = p.getIntValue("uid");
			post.subject = p.getString("subject");
			post.content = p.getString("content");
			post.created = now - p.getLongValue("minutesAgo") * 60000L;
			for (Object ro : p.getJSONArray("replies")) {
				JSONObject r = (JSONObject) ro;
				Reply reply = new Reply();
				reply.pid = mnextPid++;
				reply.tid = post.tid;
				reply.uid = r.getIntValue("uid");
				reply.content = r.getString("content");
				reply.created = now - r.getLongValue("minutesAgo") * 60000L;
				post.replies.add(reply);
			}
			mposts.add(post);
		}

		mserver = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mexecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "forum-site");
			t.setDaemon(true);
			return t;
		});
		mserver.setExecutor(mexecutor);
		mserver.createContext("/", this::handle);
		mserver.start();
	}

	// ---------------------------------------------------------------- start and stop

	/** Starts the site on the port (0 = a free one) with the data directory of the settings. */
	public static synchronized ForumSite start(int port) throws IOException {
		return start(port, UserStore.defaultDataDir());
	}

	/** Starts the site (stopping one already running) on the port with this data directory. */
	public static synchronized ForumSite start(int port, File dataDir) throws IOException {
		stop();
		scurrent = new ForumSite(port, dataDir);
		return scurrent;
	}

	public static synchronized void stop() {
		if (scurrent != null) {
			scurrent.mserver.stop(0);
			scurrent.mexecutor.shutdownNow();
			scurrent = null;
		}
	}

	/** The running site, or null. */
	public static synchronized ForumSite get() {
		return scurrent;
	}

	/** Usage: ForumSite [port [dataDir]]; defaults: standin.forum.port or 18080, standin.data or stubs/data. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
		File dir = args.length > 1 ? new File(args[1]) : UserStore.defaultDataDir();
		ForumSite site = start(port, dir);
		System.out.println("forum site stand-in on " + site.baseUrl() + " (data " + dir + ")");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- state, for tests

	public int port() {
		return mserver.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://localhost:" + port();
	}

	public File dataDir() {
		return mdataDir;
	}

	public UserStore users() {
		return musers;
	}

	/** The threads, oldest first. */
	public synchronized List<Post> posts() {
		return new ArrayList<Post>(mposts);
	}

	public synchronized Post post(int tid) {
		for (Post p : mposts)
			if (p.tid == tid)
				return p;
		return null;
	}

	public synchronized Attachment attachment(int aid) {
		return mattachments.get(aid);
	}

	public synchronized Set<Integer> collections(int uid) {
		Set<Integer> tids = mcollections.get(uid);
		return tids == null ? Collections.<Integer>emptySet() : new LinkedHashSet<Integer>(tids);
	}

	/** The uid logged in under this securityKey, or null. */
	public synchronized Integer sessionUser(String securityKey) {
		return msessions.get(securityKey);
	}

	/** The captcha code last drawn for this PHPSESSID, or null. */
	public synchronized String captchaCode(String sessionId) {
		return mcaptchas.get(sessionId);
	}

	/** Ends every login session. */
	public synchronized void dropSessions() {
		msessions.clear();
	}

	public synchronized void setLoginCaptcha(boolean on) {
		mloginCaptcha = on;
	}

	/** The release /api/checkupgrade offers. */
	public synchronized void setRelease(String version, int forceUpgrade, String versionInfo) {
		mrelease.put("version", version);
		mrelease.put("forceUpgrade", forceUpgrade);
		mrelease.put("versionInfo", versionInfo);
	}

	/** The startup ad: shown or not, and its PNG (null keeps the current one). */
	public synchronized void setStartupAd(boolean open, byte[] png) {
		madStatus = open ? "1" : "0";
		if (png != null)
			mad = png;
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange exchange) throws IOException {
		Response out;
		try {
			Request r = new Request(exchange);
			synchronized (this) {
				out = route(r);
			}
		} catch (Exception e) {
			out = new Response(500, JSON_TYPE, JSON.toJSONString(fail(e.toString())).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
		if (out.type != null)
			exchange.getResponseHeaders().set("Content-Type", out.type);
		exchange.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out.body);
		os.close();
	}

	private Response route(Request r) throws IOException {
		String p = r.path;
		if (r.method.equals("OPTIONS"))
			return new Response(204, null, new byte[0]);
		if (p.equals("/index.php"))
			return index(r);
		if (p.equals("/api/checkupgrade"))
			return json(checkUpgrade(r));
		if (p.equals("/api/checksiteinfo"))
			return json(checkSiteInfo(r));
		if (p.startsWith("/attachment/"))
			return attachmentFile(p.substring(12));
		if (p.startsWith("/avatar/"))
			return avatarFile(p.substring(8));
		if (p.startsWith("/ad/"))
			return new Response(200, "image/png", mad);
		if (p.startsWith("/download/"))
			return file(new File(new File(mdataDir, "download"), p.substring(10)), "application/vnd.android.package-archive");
		return notFound();
	}

	private Response index(Request r) throws IOException {
		String m = r.str("m"), c = r.str("c"), a = r.str("a");
		if (m.equals("verify") && a.equals("get"))
			return captchaImage(r);
		if (m.isEmpty() && c.equals("read"))
			return threadPage(r);
		if (!m.equals("native"))
			return json(fail("未知的请求"));
		String action = c + "." + a;
		// the H5 pages' posts carry no csrf_token: they can't set the cookie
		boolean pageCall = action.equals("My.addCollect") || action.equals("My.delCollect") || action.startsWith("forumlist.");
		if (r.method.equals("POST") && !r.form.isEmpty() && !pageCall) {
			String token = r.form.get("csrf_token");
			if (token == null || token.isEmpty() || !token.equals(r.cookies.get("csrf_token")))
				return json(fail("csrf_token 校验失败，请刷新后重试"));
		}
		switch (action) {
		case "user.checkLoginStatus": return json(checkLoginStatus(r));
		case "user.ifshowVerifycode": return json(success(mloginCaptcha));
		case "user.doLogin": return json(doLogin(r));
		case "user.openAccountLogin": return json(openAccountLogin(r));
		case "user.openAccountRegister": return json(openAccountRegister(r));
		case "user.doAvatar": return json(doAvatar(r));
		case "user.doPassWord": return json(doPassWord(r));
		case "user.doSex": return json(doSex(r));
		case "user.checkSelrovel": return json(success(obj("selrovelOK", musers.byImOpenId(parseLong(r.str("openid"))) != null)));
		case "Setting.startup": return json(startup(r));
		case "Setting.protocol": return json(success(read("clause.html")));
		case "forumlist.":
		case "forumlist.run": return json(forumList());
		case "tag.":
		case "tag.run": return json(tags(r));
		case "upload.dorun": return json(upload(r));
		case "post.doadd": return json(doAdd(r));
		case "post.doreply": return json(doReply(r));
		case "thread.list": return json(threadList(r));
		case "read.":
		case "read.run": return json(read(r));
		case "My.follow": return json(follows(r));
		case "My.tags": return json(myTags(r));
		case "My.doLike": return json(doLike(r));
		case "My.addCollect": return json(collect(r, true));
		case "My.delCollect": return json(collect(r, false));
		default: return json(fail("未知的请求"));
		}
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject checkLoginStatus(Request r) {
		JSONArray apps = new JSONArray();
		for (Map.Entry<String, String> e : musers.apps().entrySet())
			apps.add(obj("platformname", e.getKey(), "appId", e.getValue()));
		JSONObject data = obj("thirdPlatformAppid", apps);
		User u = sessionUser(r);
		if (u != null)
			data.put("userinfo", obj("username", u.name, "avatar", avatarUrl(r, u), "gender", u.sex));
		return success(data);
	}

	private Response captchaImage(Request r) {
		String sid = r.cookies.get("PHPSESSID");
		String code = Images.captchaCode();
		if (sid != null)
			mcaptchas.put(sid, code);
		return new Response(200, "image/png", Images.captcha(code));
	}

	private JSONObject doLogin(Request r) {
		if (mloginCaptcha) {
			String sid = r.cookies.get("PHPSESSID");
			String expected = sid == null ? null : mcaptchas.remove(sid);
			if (expected == null || !expected.equalsIgnoreCase(r.str("code")))
				return fail("验证码不正确");
		}
		User u = musers.byName(r.str("username"));
		if (u == null || u.password.isEmpty() || !u.password.equals(r.raw("password")))
			return fail("用户名或密码错误");
		return success(loginData(r, u, newSession(u.uid)));
	}

	/** The platform account behind an access token, or null if the token is not that account's. */
	private UserStore.ThirdAccount thirdAccount(Request r) {
		String openid = r.str("oauth_uid");
		UserStore.ThirdAccount account = musers.thirdAccount(r.str("platformname"), openid);
		if (openid.isEmpty() || account == null || !account.accessToken.equals(r.str("access_token")))
			return null;
		return account;
	}

	private JSONObject openAccountLogin(Request r) {
		UserStore.ThirdAccount account = thirdAccount(r);
		if (account == null)
			return fail("第三方授权无效，请重新授权");
		User u = musers.byThird(account.platform, account.openid);
		if (u != null)
			return success(loginData(r, u, newSession(u.uid)));
		// Not bound to a site account yet: no securityKey, the platform's name and gender.
		UserStore.Im im = musers.im();
		return success(obj(
				"userinfo", obj("uid", 0, "username", account.nickname, "avatar", "", "gender", account.gender),
				"selrovelSetting", obj("selrovelOK", false, "org", im.org, "domain", im.domain,
						"appKey", im.appKey, "openid", "0", "secretToken", "")));
	}

	private JSONObject openAccountRegister(Request r) {
		UserStore.ThirdAccount account = thirdAccount(r);
		if (account == null)
			return fail("第三方授权无效，请重新授权");
		if (musers.byThird(account.platform, account.openid) != null)
			return fail("该第三方账号已绑定本站账号");
		String name = r.str("username");
		if (name.length() < 3 || name.length() > 15)
			return fail("用户名长度必须为3到15个字符");
		if (musers.byName(name) != null)
			return fail("用户名已存在");
		String email = r.str("email");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return fail("电子邮箱格式不正确");
		int sex = r.integer("sex", -1);
		if (sex != 0 && sex != 1)
			return fail("性别不正确");
		User u = new User();
		u.name = name;
		u.sex = sex;
		u.email = email;
		u.third.put(account.platform, account.openid);
		musers.register(u);
		return success(loginData(r, u, newSession(u.uid)));
	}

	private JSONObject loginData(Request r, User u, String securityKey) {
		UserStore.Im im = musers.im();
		return obj("securityKey", securityKey,
				"userinfo", obj("uid", u.uid, "username", u.name, "avatar", avatarUrl(r, u), "gender", u.sex),
				"selrovelSetting", obj("selrovelOK", true, "org", im.org, "domain", im.domain,
						"appKey", im.appKey, "openid", String.valueOf(u.imOpenId), "secretToken", u.imSecretToken));
	}

	private String newSession(int uid) {
		byte[] b = new byte[16];
		mrandom.nextBytes(b);
		String key = hex(b);
		msessions.put(key, uid);
		return key;
	}

	/** The user of the request's securityKey, or null. */
	private User sessionUser(Request r) {
		Integer uid = msessions.get(r.str("securityKey"));
		return uid == null ? null : musers.byUid(uid);
	}

	private static JSONObject loginFirst() {
		return fail("您还没有登录或登录已失效，请重新登录");
	}

	private JSONObject doAvatar(Request r) throws IOException {
		final User u = sessionUser(r);
		if (u == null)
			return loginFirst();
		JSONObject refused = refuseUpload(r);
		if (refused != null)
			return refused;
		Request.Upload up = r.uploads.get(0);
		File dir = new File(mdataDir, "avatars");
		dir.mkdirs();
		final String name = u.uid + "_" + System.currentTimeMillis() + "." + imageType(up.data);
		Files.write(new File(dir, name).toPath(), up.data);
		musers.edit(u.uid, user -> user.avatar = "/avatar/" + name);
		return success(obj("avatar", avatarUrl(r, musers.byUid(u.uid))));
	}

	private JSONObject doPassWord(Request r) {
		User u = sessionUser(r);
		if (u == null)
			return loginFirst();
		if (!u.password.equals(r.raw("oldPwd")))
			return fail("原密码不正确");
		final String pwd = r.raw("newPwd");
		if (pwd.length() < 6)
			return fail("新密码长度不能少于6位");
		if (!pwd.equals(r.raw("rePwd")))
			return fail("两次输入的新密码不一致");
		musers.edit(u.uid, user -> user.password = pwd);
		// A new password ends every login of the account.
		msessions.values().removeAll(Collections.singleton(u.uid));
		return success("");
	}

	private JSONObject doSex(Request r) {
		User u = sessionUser(r);
		if (u == null)
			return loginFirst();
		final int sex = r.integer("gender", -1);
		if (sex != 0 && sex != 1)
			return fail("性别不正确");
		musers.edit(u.uid, user -> user.sex = sex);
		return success("");
	}

	private String avatarUrl(Request r, User u) {
		return r.origin() + (u.avatar.isEmpty() ? "/avatar/" + u.uid + "_0.png" : u.avatar);
	}

	private Response avatarFile(String name) throws IOException {
		Matcher m = Pattern.compile("(\\d+)_(\\d+)\\.\\w+").matcher(name);
		if (!m.matches())
			return notFound();
		if (m.group(2).equals("0"))
			return new Response(200, "image/png", Images.defaultAvatar(Integer.parseInt(m.group(1))));
		return file(new File(new File(mdataDir, "avatars"), name), null);
	}

	// ---------------------------------------------------------------- site settings

	private JSONObject startup(Request r) {
		String md5 = md5(mad);
		return success(obj("img", r.origin() + "/ad/" + md5 + ".png", "imgmd5", md5, "status", madStatus));
	}

	private JSONObject checkUpgrade(Request r) {
		if (!msite.getString("siteId").equals(r.str("siteid")))
			return obj("status", 404, "message", "站点不存在");
		String version = mrelease.getString("version");
		boolean newer = compareVersions(version, r.str("currentVersion")) > 0;
		return obj("status", 200, "statusInfo", obj(
				"forceUpgrade", mrelease.getIntValue("forceUpgrade"),
				"hasNewVersion", newer ? 1 : 0,
				"version", version,
				"pkgurl", r.origin() + "/download/" + mrelease.getString("apk"),
				"versionInfo", mrelease.getString("versionInfo")));
	}

	private JSONObject checkSiteInfo(Request r) {
		if (!msite.getString("siteId").equals(r.str("siteid")))
			return obj("status", 404, "message", "站点不存在");
		String url = msite.getString("siteUrl");
		return obj("status", 200, "data", obj("siteUrl", url == null || url.isEmpty() ? r.origin() : url));
	}

	/** Compares dotted versions part by part as numbers. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long d = (i < x.length ? parseLong(x[i]) : 0) - (i < y.length ? parseLong(y[i]) : 0);
			if (d != 0)
				return d > 0 ? 1 : -1;
		}
		return 0;
	}

	// ---------------------------------------------------------------- forums and posts

	private Forum forum(String fid) {
		for (Forum f : mforums)
			if (String.valueOf(f.fid).equals(fid))
				return f;
		return null;
	}

	private static boolean isToday(long time) {
		Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
		a.setTimeInMillis(time);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private JSONObject forumInfo(Forum f) {
		int threads = 0, today = 0;
		for (Post p : mposts) {
			if (p.fid != f.fid)
				continue;
			threads++;
			if (isToday(p.created))
				today++;
		}
		return obj("fid", String.valueOf(f.fid), "name", f.name, "descrip", f.descrip,
				"todayposts", String.valueOf(today), "threads", String.valueOf(threads));
	}

	private JSONObject forumList() {
		JSONArray list = new JSONArray();
		for (Forum f : mforums)
			list.add(forumInfo(f));
		return success(obj("fid_default", msite.getString("defaultFid"), "forum_list", list));
	}

	private JSONObject tags(Request r) {
		JSONArray list = new JSONArray();
		int num = r.integer("num", 20);
		for (Object tag : msite.getJSONArray("tags"))
			if (list.size() < num)
				list.add(obj("tag_name", tag));
		return success(obj("tag_info", list));
	}

	/** Why an upload is refused, or null. */
	private JSONObject refuseUpload(Request r) {
		if (r.uploads.isEmpty() || r.uploads.get(0).data.length == 0)
			return fail("请选择要上传的文件");
		byte[] data = r.uploads.get(0).data;
		if (imageType(data) == null)
			return fail("只能上传图片文件");
		if (data.length > msite.getIntValue("maxUploadKB") * 1024L)
			return fail("文件大小超过限制");
		return null;
	}

	private JSONObject upload(Request r) {
		User u = sessionUser(r);
		if (u == null)
			return loginFirst();
		if (forum(r.str("fid")) == null)
			return fail("版块不存在");
		JSONObject refused = refuseUpload(r);
		if (refused != null)
			return refused;
		Request.Upload up = r.uploads.get(0);
		Attachment a = new Attachment();
		a.aid = mnextAid++;
		a.uid = u.uid;
		a.fid = r.str("fid");
		a.fileName = up.fileName;
		a.data = up.data;
		a.ext = imageType(up.data);
		mattachments.put(a.aid, a);
		return success(obj("aid", String.valueOf(a.aid), "path", attachmentUrl(r, a)));
	}

	/** The pictures the form names (flashatt[aid][desc]), or null if one is not the user's to use. */
	private List<Attachment> namedAttachments(Request r, int uid) {
		List<Attachment> list = new ArrayList<Attachment>();
		for (String key : r.form.keySet()) {
			Matcher m = FLASHATT.matcher(key);
			if (!m.matches())
				continue;
			Attachment a = mattachments.get(Integer.parseInt(m.group(1)));
			if (a == null || a.uid != uid || a.used)
				return null;
			list.add(a);
		}
		return list;
	}

	private JSONObject doAdd(Request r) {
		User u = sessionUser(r);
		if (u == null)
			return loginFirst();
		Forum f = forum(r.str("fid"));
		if (f == null)
			return fail("版块不存在");
		String content = r.str("atc_content");
		if (content.length() < 3)
			return fail("帖子内容不能少于3个字");
		List<Attachment> pics = namedAttachments(r, u.uid);
		if (pics == null)
			return fail("附件不存在或已被使用");
		Post p = new Post();
		p.tid = mnextTid++;
		p.fid = f.fid;
		p.subject = subjectOf(content);
		p.write(r, u.uid, content, pics);
		mposts.add(p);
		return success(obj("tid", p.tid));
	}

	/** The first line of the text without share tags, at most 30 characters; else the share's title. */
	static String subjectOf(String content) {
		Matcher m = SHARE.matcher(content);
		String text = m.replaceAll("").trim();
		if (text.isEmpty() && m.reset().find())
			text = m.group(3).trim();
		text = text.split("\n")[0].trim();
		return text.length() > 30 ? text.substring(0, 30) : text;
	}

	private JSONObject doReply(Request r) {
		User u = sessionUser(r);
		if (u == null)
			return loginFirst();
		Post p = post(r.integer("tid", -1));
		if (p == null)
			return fail("帖子不存在");
		if (!r.str("fid").isEmpty() && !r.str("fid").equals(String.valueOf(p.fid)))
			return fail("版块与帖子不符");
		String content = r.str("atc_content");
		if (content.isEmpty())
			return fail("回复内容不能为空");
		int replyTo = r.integer("pid", 0);
		if (replyTo != 0) {
			boolean found = false;
			for (Reply x : p.replies)
				found |= x.pid == replyTo;
			if (!found)
				return fail("回复的楼层不存在");
		}
		List<Attachment> pics = namedAttachments(r, u.uid);
		if (pics == null)
			return fail("附件不存在或已被使用");
		Reply reply = new Reply();
		reply.pid = mnextPid++;
		reply.tid = p.tid;
		reply.replyTo = replyTo;
		reply.write(r, u.uid, content, pics);
		p.replies.add(reply);
		return success(obj("pid", reply.pid));
	}

	private JSONObject doLike(Request r) {
		User u = sessionUser(r);
		if (u == null)
			return loginFirst();
		if (!r.str("typeid").equals("1"))
			return fail("不支持的喜欢类型");
		Post p = post(r.integer("fromid", -1));
		if (p == null)
			return fail("帖子不存在");
		if (!p.likes.add(u.uid))
			return fail("您已经赞过了");
		return success(obj("likes", p.likes.size()));
	}

	private JSONObject collect(Request r, boolean add) {
		User u = sessionUser(r);
		if (u == null)
			return loginFirst();
		Post p = post(r.integer("tid", -1));
		if (p == null)
			return fail("帖子不存在");
		Set<Integer> tids = mcollections.get(u.uid);
		if (tids == null)
			mcollections.put(u.uid, tids = new LinkedHashSet<Integer>());
		if (add ? !tids.add(p.tid) : !tids.remove(p.tid))
			return fail(add ? "您已经收藏过该帖子" : "您没有收藏该帖子");
		return success("");
	}

	private String attachmentUrl(Request r, Attachment a) {
		return r.origin() + "/attachment/" + a.aid + "." + a.ext;
	}

	private Response attachmentFile(String name) {
		Attachment a = mattachments.get((int) parseLong(name.split("\\.")[0]));
		if (a == null)
			return notFound();
		return new Response(200, "image/" + (a.ext.equals("jpg") ? "jpeg" : a.ext), a.data);
	}

	/** The web page of a thread, the link read.html shares: the subject is its title. */
	private Response threadPage(Request r) {
		Post p = post(r.integer("tid", -1));
		if (p == null)
			return notFound();
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(p.subject)
				+ "</title></head><body><h3>" + html(p.subject) + "</h3><p>" + html(p.content) + "</p></body></html>";
		return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- what the H5 pages read

	/**
	 * c=thread&a=list: the posts of a type, newest first (hot: the most liked and replied to
	 * first). Types: hot, new, my (the viewer's and those of whom the viewer follows), forum (fid),
	 * tag (tag), space (uid), reply (replied to by the viewer), collect (the viewer's collection).
	 */
	private JSONObject threadList(Request r) {
		String type = r.str("type");
		User viewer = sessionUser(r);
		if (viewer == null && (type.equals("my") || type.equals("reply") || type.equals("collect")))
			return loginFirst();
		List<Post> list = new ArrayList<Post>();
		for (Post p : mposts) {
			boolean in = true;
			switch (type) {
			case "my": in = p.uid == viewer.uid || viewer.follows.contains(p.uid); break;
			case "forum": in = String.valueOf(p.fid).equals(r.str("fid")); break;
			case "tag": in = (p.subject + p.content).contains(r.str("tag")); break;
			case "space": in = String.valueOf(p.uid).equals(r.str("uid")); break;
			case "reply": in = p.replies.stream().anyMatch(x -> x.uid == viewer.uid); break;
			case "collect": in = collections(viewer.uid).contains(p.tid); break;
			}
			if (in)
				list.add(p);
		}
		Comparator<Post> newest = (a, b) -> Long.compare(b.created, a.created);
		Collections.sort(list, !type.equals("hot") ? newest : (a, b) -> {
			int d = (b.likes.size() + b.replies.size()) - (a.likes.size() + a.replies.size());
			return d != 0 ? d : newest.compare(a, b);
		});
		JSONArray threads = new JSONArray();
		for (Post p : list)
			threads.add(obj("tid", p.tid, "fid", p.fid, "subject", p.subject, "author", name(p.uid),
					"authorid", p.uid, "replies", p.replies.size()));
		return success(obj("thread_list", threads));
	}

	/** c=read: a post and its replies (uid: that user's replies only). */
	private JSONObject read(Request r) {
		Post p = post(r.integer("tid", -1));
		if (p == null)
			return fail("帖子不存在");
		User viewer = sessionUser(r);
		User author = musers.byUid(p.uid);
		JSONObject thread = obj("tid", p.tid, "fid", p.fid, "subject", p.subject, "content", p.content,
				"author", name(p.uid), "authorid", p.uid, "openid", author == null ? 0 : author.imOpenId,
				"attachs", pictures(r, p.aids), "replies", p.replies.size(),
				"collected", viewer != null && collections(viewer.uid).contains(p.tid),
				"liked", viewer != null && p.likes.contains(viewer.uid));
		JSONArray replies = new JSONArray();
		for (Reply x : p.replies)
			if (r.str("uid").isEmpty() || String.valueOf(x.uid).equals(r.str("uid")))
				replies.add(obj("pid", x.pid, "author", name(x.uid), "authorid", x.uid, "content", x.content,
						"attachs", pictures(r, x.aids)));
		return success(obj("thread", thread, "replies", replies));
	}

	/** c=My&a=follow: the users the viewer follows. */
	private JSONObject follows(Request r) {
		User viewer = sessionUser(r);
		if (viewer == null)
			return loginFirst();
		JSONArray list = new JSONArray();
		for (int uid : viewer.follows) {
			User u = musers.byUid(uid);
			if (u != null)
				list.add(obj("uid", u.uid, "username", u.name, "openid", u.imOpenId));
		}
		return success(obj("user_list", list));
	}

	/** c=My&a=tags: the site's tags that the viewer's posts name. */
	private JSONObject myTags(Request r) {
		User viewer = sessionUser(r);
		if (viewer == null)
			return loginFirst();
		JSONArray list = new JSONArray();
		for (Object tag : msite.getJSONArray("tags"))
			for (Post p : mposts)
				if (p.uid == viewer.uid && (p.subject + p.content).contains((String) tag)) {
					list.add(obj("tag_name", tag));
					break;
				}
		return success(obj("tag_info", list));
	}

	private String name(int uid) {
		User u = musers.byUid(uid);
		return u == null ? "" : u.name;
	}

	private JSONArray pictures(Request r, List<Integer> aids) {
		JSONArray list = new JSONArray();
		for (int aid : aids)
			list.add(attachmentUrl(r, mattachments.get(aid)));
		return list;
	}

	// ---------------------------------------------------------------- helpers

	static JSONObject obj(Object... keyValues) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < keyValues.length; i += 2)
			o.put((String) keyValues[i], keyValues[i + 1]);
		return o;
	}

	static JSONObject success(Object data) {
		return obj("state", "success", "data", data);
	}

	static JSONObject fail(String message) {
		JSONArray messages = new JSONArray();
		messages.add(message);
		return obj("state", "fail", "message", messages);
	}

	private static Response json(Object value) {
		return new Response(200, JSON_TYPE, JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
	}

	private static Response notFound() {
		return new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static Response file(File f, String type) throws IOException {
		if (f.getName().contains("..") || !f.isFile())
			return notFound();
		return new Response(200, type, Files.readAllBytes(f.toPath()));
	}

	private String read(String name) {
		try {
			return new String(Files.readAllBytes(new File(mdataDir, name).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("forum site data missing: " + name, e);
		}
	}

	/** "jpg", "png", "gif" or "bmp" by the file's first bytes, else null. */
	static String imageType(byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8)
			return "jpg";
		if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
			return "png";
		if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
			return "gif";
		if (d.length > 2 && d[0] == 'B' && d[1] == 'M')
			return "bmp";
		return null;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String md5(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
