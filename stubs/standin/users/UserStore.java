/*
 * Stand-in support (not part of the app): the one user store that the stand-in forum site
 * (standin.forum.ForumSite), the stand-in IM server and the sign-in SDK stand-ins
 * (com.tencent.tauth, com.sina.weibo.sdk) all read. It is a plain JSON file, by default
 * stubs/data/users.json; its format is written down in the README ("User store").
 */
package standin.users;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Users of the stand-in world. Every read first reloads the file if another process (or another
 * store object) changed it; every change is written back at once.
 */
public class UserStore {
	/** Setting: the data directory of the stand-ins (default stubs/data). */
	public static final String DATA_DIR_PROPERTY = "standin.data";
	/** Setting: the user store file itself (default users.json in the data directory). */
	public static final String FILE_PROPERTY = "standin.users";

	/** A forum user, who is also an IM user. */
	public static class User {
		public int uid;
		public String name;
		/** "" for a user registered through a third-party sign-in: no password login. */
		public String password = "";
		/** 0 male, 1 female. */
		public int sex;
		public String email = "";
		/** Path of the uploaded avatar on the forum site (e.g. "/avatar/1_2.png"), "" for none. */
		public String avatar = "";
		public long imOpenId;
		public String imSecretToken;
		/** Bound third-party accounts: platform ("qq", "weibo") to that platform's open id. */
		public Map<String, String> third = new LinkedHashMap<String, String>();
		/** Uids of the users this user follows. */
		public List<Integer> follows = new ArrayList<Integer>();
	}

	/** An account at a sign-in platform, as the platform (its SDK stand-in) knows it. */
	public static class ThirdAccount {
		public String platform;
		public String openid;
		public String accessToken;
		public String nickname;
		public int gender;
	}

	/** The IM application every user's credentials belong to. */
	public static class Im {
		public String org;
		public String domain;
		public String appKey;
	}

	/** The file's top level. */
	public static class Data {
		public Im im = new Im();
		/** Platform name to the app id the app gets for it ("thirdPlatformAppid"). */
		public Map<String, String> apps = new LinkedHashMap<String, String>();
		public List<User> users = new ArrayList<User>();
		public List<ThirdAccount> thirdAccounts = new ArrayList<ThirdAccount>();
	}

	private static final Map<String, UserStore> sstores = new HashMap<String, UserStore>();
	private static final SecureRandom srandom = new SecureRandom();

	private final File mfile;
	private Data mdata;
	private long mstamp = -1;
	private long mlength = -1;

	private UserStore(File file) {
		mfile = file;
	}

	/** The store of the given file; one object per file in a process. */
	public static UserStore open(File file) {
		String key = file.getAbsoluteFile().toPath().normalize().toString();
		synchronized (sstores) {
			UserStore store = sstores.get(key);
			if (store == null) {
				store = new UserStore(file.getAbsoluteFile());
				sstores.put(key, store);
			}
			return store;
		}
	}

	/** The store the settings name: standin.users, else users.json in standin.data. */
	public static UserStore open() {
		return open(defaultFile());
	}

	public static File defaultFile() {
		String file = System.getProperty(FILE_PROPERTY);
		if (file != null && !file.isEmpty())
			return new File(file);
		return new File(defaultDataDir(), "users.json");
	}

	public static File defaultDataDir() {
		return new File(System.getProperty(DATA_DIR_PROPERTY, "stubs/data"));
	}

	public File file() {
		return mfile;
	}

	private Data data() {
		long stamp = mfile.lastModified();
		long length = mfile.length();
		if (mdata == null || stamp != mstamp || length != mlength) {
			try {
				String text = new String(Files.readAllBytes(mfile.toPath()), StandardCharsets.UTF_8);
				mdata = JSON.parseObject(text, Data.class);
			} catch (IOException e) {
				throw new IllegalStateException("user store unreadable: " + mfile, e);
			}
			mstamp = stamp;
			mlength = length;
		}
		return mdata;
	}

	private void save() {
		// Fields in the order they are declared here, as the file is written by hand.
		String text = JSON.toJSONString(mdata, SerializeConfig.globalInstance, null, null,
				JSON.DEFAULT_GENERATE_FEATURE & ~SerializerFeature.SortField.mask, SerializerFeature.PrettyFormat) + "\n";
		try {
			Files.write(mfile.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("user store not writable: " + mfile, e);
		}
		mstamp = mfile.lastModified();
		mlength = mfile.length();
	}

	public synchronized Im im() {
		return data().im;
	}

	/** Platform name to app id, in file order. */
	public synchronized Map<String, String> apps() {
		return new LinkedHashMap<String, String>(data().apps);
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(data().users);
	}

	private User find(Predicate<User> match) {
		for (User u : data().users)
			if (match.test(u))
				return u;
		return null;
	}

	public synchronized User byUid(final int uid) {
		return find(u -> u.uid == uid);
	}

	public synchronized User byName(final String name) {
		return find(u -> u.name.equals(name));
	}

	public synchronized User byImOpenId(final long openId) {
		return find(u -> u.imOpenId == openId);
	}

	/** The user whose IM secret token this is, or null. */
	public synchronized User byImSecretToken(final String secretToken) {
		return find(u -> secretToken != null && secretToken.equals(u.imSecretToken));
	}

	/** The user bound to the platform account, or null. */
	public synchronized User byThird(final String platform, final String openid) {
		return find(u -> openid != null && openid.equals(u.third.get(platform)));
	}

	/** The platform's account with this open id (openid null: the platform's first one), or null. */
	public synchronized ThirdAccount thirdAccount(String platform, String openid) {
		for (ThirdAccount a : data().thirdAccounts)
			if (a.platform.equals(platform) && (openid == null || a.openid.equals(openid)))
				return a;
		return null;
	}

	/**
	 * Adds a user: gives it the next uid and IM open id and a new IM secret token, and saves.
	 */
	public synchronized User register(User user) {
		Data d = data();
		int uid = 0;
		long openId = 0;
		for (User u : d.users) {
			uid = Math.max(uid, u.uid);
			openId = Math.max(openId, u.imOpenId);
		}
		user.uid = uid + 1;
		user.imOpenId = openId + 1;
		byte[] token = new byte[16];
		srandom.nextBytes(token);
		StringBuilder sb = new StringBuilder();
		for (byte b : token)
			sb.append(String.format("%02x", b & 0xff));
		user.imSecretToken = sb.toString();
		d.users.add(user);
		save();
		return user;
	}

	/** Changes one user and saves; false if there is no such user. */
	public synchronized boolean edit(int uid, Consumer<User> change) {
		User u = byUid(uid);
		if (u == null)
			return false;
		change.accept(u);
		save();
		return true;
	}
}
