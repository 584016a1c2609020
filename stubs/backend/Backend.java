// Stand-in for the app's backend server (accounts, friends, shares, statistics, home page and pictures), which can't be had here.
// A plain program: java stubs/backend/Backend.java [port] [dataDir] [keystore]. It serves every backend host name by path
// on 127.0.0.1; stubs/hosts points those names at this machine (-Djdk.net.hosts.file=stubs/hosts). Given a keystore
// (PKCS12, password changeit; the build makes target/certs/backend.p12 for up2.sharehost.example), it serves the same
// paths over https on port 443 too, where the app sends its shares.
// The dynamic passwords (ebo/, gal/, mdc/dynamicPassword.php) are refused always.
// Users are kept in dataDir/users, shares for each recipient in dataDir/shares/<id>/; a home page put at dataDir/home.html
// is offered to the app as a new home; any other path is a plain file under dataDir/files (downloads, saved pages, shared files).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

public class Backend {

	static final String OK = "_OK_";
	static final String[] PROFILE_KEYS = {"sex", "birthday", "country", "city", "slogan", "photo", "email", "phone_number", "im",
		"grade", "score", "money", "property", "create_date", "login_times", "last_login"};
	static final String[] ESCAPED_TWICE = {"country", "city", "slogan", "email", "phone_number", "im"};

	final File users;
	final File www;
	final File home;
	final File files;
	final File friends;
	final File shares;

	Backend(File data, File www) {
		this.users = new File(data, "users");
		this.friends = new File(data, "friends");
		this.shares = new File(data, "shares");
		this.home = new File(data, "home.html");
		this.files = new File(data, "files");
		this.www = www;
		users.mkdirs();
		admin();
	}

	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		final File data = new File(args.length > 1 ? args[1] : "target/backend");
		final File www = new File("stubs/backend/www");
		final Backend backend = new Backend(data, www);
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", backend::handle);
		server.createContext("/updownloads/car/", backend::file);
		server.createContext("/updownloads/progress/", backend::file);
		server.start();
		if (args.length > 2) {
			final char[] password = "changeit".toCharArray();
			try (FileInputStream in = new FileInputStream(args[2])) {
				final KeyStore keys = KeyStore.getInstance("PKCS12");
				keys.load(in, password);
				final javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
				kmf.init(keys, password);
				final javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				final HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", backend::handle);
				https.start();
			} catch (java.security.GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		System.out.println("backend listening on 127.0.0.1:" + port + (args.length > 2 ? " and https on 443" : "") + ", data in " + data.getAbsolutePath());
	}

	void handle(HttpExchange ex) throws IOException {
		final String path = ex.getRequestURI().getPath();
		final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body;
		String type = "text/plain; charset=UTF-8";
		int status = 200;
		try {
			switch (path) {
			case "/user/register.php": body = text(register(q)); break;
			case "/user/login.php": body = text(login(q)); break;
			case "/user/sync.php": body = text(sync(q)); break;
			case "/apps/statistics.php": body = text(statistics(q)); break;
			case "/user/friendAll.php": body = text(friendAll(q)); break;
			case "/user/friendAdd.php": body = text(friendAdd(q)); break;
			case "/user/friendSync.php": body = text(friendSync(q)); break;
			case "/user/friendDelete.php": body = text(friendDelete(q)); break;
			case "/user/password.php": body = text(password(q)); break;
			case "/user/updatePhoneNumber.php": body = text(updatePhoneNumber(q)); break;
			case "/user/uploadContacts.php": body = text(uploadContacts(q)); break;
			case "/user/friendFromContacts.php": body = text(friendFromContacts(q)); break;
			case "/user/uploadPhoto.php": body = text(uploadPhoto(q, ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Host"))); break;
			case "/shareAdd.php": body = text(shareAdd(ex.getRequestBody().readAllBytes())); break;
			case "/shareGet.php": body = text(shareGet(q)); break;
			case "/shareDone.php": body = text(shareDone(q)); break;
			case "/version/homeUpgrade.php":
				if (home.isFile()) {
					body = Files.readAllBytes(home.toPath());
					type = "text/html; charset=UTF-8";
				} else {
					status = 404;
					body = text("Not found: " + path);
				}
				break;
			case "/updownloads/startup/download.php": body = Files.readAllBytes(new File(www, "startup.png").toPath()); type = "image/png"; break;
			case "/updownloads/password/download.php": body = Files.readAllBytes(new File(www, "password.png").toPath()); type = "image/png"; break;
			// the dynamic password of e-books, galleries and cards is a licence gate: the stand-in refuses it always
			case "/ebo/dynamicPassword.php": case "/gal/dynamicPassword.php": case "/mdc/dynamicPassword.php": status = 403; body = text("Refused."); break;
			default:
				final File file = new File(files, path);
				if (file.isFile() && file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
					body = Files.readAllBytes(file.toPath());
					final String guessed = Files.probeContentType(file.toPath());
					type = guessed != null ? guessed : "application/octet-stream";
				} else {
					status = 404;
					body = text("Not found: " + path);
				}
			}
		} catch (IOException e) {
			status = 500;
			body = text(e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// The car shop (updownloads/car/: index.php of name=preview;…, the previews and the cars) and the news strip's list
	// (updownloads/progress/update.php, picture addresses separated by ','): files under dataDir/car/ and dataDir/progress/, else stubs/backend/www/.
	void file(HttpExchange ex) throws IOException {
		final String name = ex.getRequestURI().getPath().substring("/updownloads/".length());
		File f = new File(users.getParentFile(), name);
		if (!f.isFile()) f = new File(www, name);
		final byte[] body = name.contains("..") || !f.isFile() ? text("Not found: " + name) : Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".php") ? "text/plain; charset=UTF-8" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
		ex.sendResponseHeaders(name.contains("..") || !f.isFile() ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	synchronized String register(Map<String, String> q) throws IOException {
		final String name = q.get("name"), password = q.get("password");
		if (blank(name) || blank(password)) return "Name and password are needed.";
		if (find(name) != null) return "The name " + name + " is taken.";
		int id = 1000;
		for (String f : users.list()) id = Math.max(id, Integer.parseInt(f.replace(".properties", "")) + 1);
		final Properties user = new Properties();
		user.setProperty("id", String.valueOf(id));
		user.setProperty("name", name);
		user.setProperty("password", password);
		for (String key : PROFILE_KEYS) user.setProperty(key, "");
		user.setProperty("sex", "0");
		user.setProperty("grade", "1");
		user.setProperty("score", "0");
		user.setProperty("money", "0");
		user.setProperty("property", "0");
		user.setProperty("create_date", now("yyyy-MM-dd HH:mm:ss"));
		user.setProperty("login_times", "1");
		user.setProperty("last_login", now("yyyy-MM-dd HH:mm:ss"));
		save(user);
		return reply(user);
	}

	synchronized String login(Map<String, String> q) throws IOException {
		final Properties user = find(q.get("name"));
		if (user == null || !user.getProperty("password").equals(q.get("password"))) return "Wrong name or password.";
		user.setProperty("last_login", now("yyyy-MM-dd HH:mm:ss"));
		save(user);
		return reply(user);
	}

	synchronized String sync(Map<String, String> q) throws IOException {
		final Properties user = find(q.get("name"));
		if (user == null || !user.getProperty("id").equals(q.get("id")) || !user.getProperty("password").equals(q.get("password"))) {
			return "Wrong name or password.";
		}
		for (String key : PROFILE_KEYS) {
			if (!q.containsKey(key) || key.equals("create_date") || key.equals("last_login")) continue;
			String value = q.get(key);
			for (String twice : ESCAPED_TWICE) if (twice.equals(key)) value = unescape(value);
			set(user, key, value.equals("null") ? "" : value);
		}
		save(user);
		return reply(user);
	}

	String statistics(Map<String, String> q) throws IOException {
		if (blank(q.get("userid")) || blank(q.get("url"))) return "userid and url are needed.";
		try (FileOutputStream out = new FileOutputStream(new File(users.getParentFile(), "statistics.log"), true)) {
			out.write((now("yyyy-MM-dd HH:mm:ss") + " " + q.get("userid") + " " + q.get("type") + " " + q.get("url") + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return OK;
	}

	// The welcome's sender: the team's account (id 100, the app's R.string.system_admin), which nobody logs in to.
	void admin() {
		if (new File(users, "100.properties").exists()) return;
		final Properties admin = new Properties();
		admin.setProperty("id", "100");
		admin.setProperty("name", "Up team");
		admin.setProperty("password", "");
		for (String key : PROFILE_KEYS) admin.setProperty(key, "");
		for (String key : new String[] {"sex", "score", "money", "property", "login_times"}) admin.setProperty(key, "0");
		admin.setProperty("grade", "1");
		admin.setProperty("create_date", now("yyyy-MM-dd HH:mm:ss"));
		admin.setProperty("last_login", now("yyyy-MM-dd HH:mm:ss"));
		try {
			save(admin);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// The user the request's id, name and password name, or null.
	Properties auth(Map<String, String> q) throws IOException {
		final Properties user = find(q.get("name"));
		if (user == null || !user.getProperty("id").equals(q.get("id")) || !user.getProperty("password").equals(q.get("password"))) return null;
		return user;
	}

	// Friends: dataDir/friends/<user id>/<friend id>.properties (nickname, star, groupname, add_date, last_share, last_share_date).
	synchronized String friendAll(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		final StringBuilder sb = new StringBuilder();
		final File[] list = new File(friends, user.getProperty("id")).listFiles();
		if (list != null) {
			for (File f : list) {
				final Properties friend = load(f);
				final Properties other = load(new File(users, f.getName()));
				if (other.getProperty("id") != null) sb.append(friendReply(friend, other)).append("\r\n");
			}
		}
		return sb.length() == 0 ? "count=0\r\n" : sb.toString();
	}

	synchronized String friendAdd(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		final Properties other = find(q.get("friendname"));
		if (other == null) return "There is no user named " + q.get("friendname") + ".";
		if (other.getProperty("id").equals(user.getProperty("id"))) return "You cannot add yourself.";
		final File f = friendFile(user, other.getProperty("id"));
		final Properties friend = addFriend(user, other, blank(q.get("groupname")) ? "default" : q.get("groupname"));
		if (q.containsKey("lastShare")) friend.setProperty("last_share", q.get("lastShare"));
		if (q.containsKey("lastShareDate")) friend.setProperty("last_share_date", q.get("lastShareDate"));
		store(friend, f);
		return friendReply(friend, other);
	}

	synchronized String friendSync(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		final File f = friendFile(user, q.get("friendid"));
		if (!f.exists()) return "Not your friend: " + q.get("friendname");
		final Properties friend = load(f);
		if (q.containsKey("nickname")) friend.setProperty("nickname", unescape(q.get("nickname")));
		if (q.containsKey("groupname")) friend.setProperty("groupname", unescape(q.get("groupname")));
		if (q.containsKey("star")) friend.setProperty("star", q.get("star"));
		if (q.containsKey("lastShare")) friend.setProperty("last_share", q.get("lastShare"));
		if (q.containsKey("lastShareDate")) friend.setProperty("last_share_date", q.get("lastShareDate"));
		store(friend, f);
		return friendReply(friend, load(new File(users, f.getName())));
	}

	synchronized String friendDelete(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		final File f = friendFile(user, q.get("friendid"));
		if (!f.exists()) return "Not your friend: " + q.get("friendname");
		f.delete();
		return OK;
	}

	synchronized String password(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		if (blank(q.get("newpassword")) || q.get("newpassword").length() < 4) return "The new password is too short.";
		user.setProperty("password", q.get("newpassword"));
		save(user);
		return OK;
	}

	synchronized String updatePhoneNumber(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		if (blank(q.get("phone_number"))) return "No phone number.";
		set(user, "phone_number", q.get("phone_number"));
		save(user);
		return OK;
	}

	// The phone's contacts (name::number lines, escaped twice): users among them become friends in the group contact.
	synchronized String uploadContacts(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		for (String[] contact : contacts(q.get("contacts"))) {
			final Properties other = findByPhone(contact[1]);
			if (other != null) addFriend(user, other, "contact");
		}
		return OK;
	}

	// The contacts picked to share with, as friends: a number no user has gets a user who never logged in
	// (login_times 0), whom the app invites by SMS.
	synchronized String friendFromContacts(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		final StringBuilder sb = new StringBuilder();
		for (String[] contact : contacts(q.get("contacts"))) {
			Properties other = findByPhone(contact[1]);
			if (other == null) {
				final String name = find(contact[0]) == null && !blank(contact[0]) ? contact[0] : contact[1];
				if (!blank(register(Map.of("name", name, "password", Long.toHexString(System.nanoTime())))) && find(name) == null) continue;
				other = find(name);
				other.setProperty("phone_number", contact[1]);
				other.setProperty("login_times", "0");
				save(other);
			}
			if (other.getProperty("id").equals(user.getProperty("id"))) continue;
			sb.append(friendReply(addFriend(user, other, "contact"), other)).append("\r\n");
		}
		return sb.length() == 0 ? "count=0\r\n" : sb.toString();
	}

	java.util.List<String[]> contacts(String escaped) {
		final java.util.List<String[]> list = new java.util.ArrayList<>();
		if (escaped == null) return list;
		for (String line : unescape(escaped).split("\r\n")) {
			final int at = line.lastIndexOf("::");
			if (at >= 0 && !blank(line.substring(at + 2))) list.add(new String[] {line.substring(0, at).trim(), line.substring(at + 2).replaceAll("[^0-9+]", "")});
		}
		return list;
	}

	Properties findByPhone(String phone) throws IOException {
		for (File f : users.listFiles()) {
			final Properties user = load(f);
			if (!blank(phone) && phone.equals(user.getProperty("phone_number"))) return user;
		}
		return null;
	}

	Properties addFriend(Properties user, Properties other, String group) throws IOException {
		final File f = friendFile(user, other.getProperty("id"));
		if (f.exists()) return load(f);
		final Properties friend = new Properties();
		friend.setProperty("nickname", other.getProperty("name"));
		friend.setProperty("star", "0");
		friend.setProperty("groupname", group);
		friend.setProperty("add_date", now("yyyy-MM-dd HH:mm:ss"));
		friend.setProperty("last_share", "");
		friend.setProperty("last_share_date", "0");
		store(friend, f);
		return friend;
	}

	// The cropped photo, the upload's first file: kept as
	// files/photos/<id>.png, which this server then serves as a plain file; the reply names it.
	synchronized String uploadPhoto(Map<String, String> q, byte[] form, String host) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		final String text = new String(form, StandardCharsets.ISO_8859_1);
		final int name = text.indexOf("filename=\"");
		final int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
		final int end = start < 0 ? -1 : text.indexOf("\r\n--*****", start + 4);
		if (end < 0) return "No photo was sent.";
		final File photo = new File(files, "photos/" + user.getProperty("id") + ".png");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), java.util.Arrays.copyOfRange(form, start + 4, end));
		set(user, "photo", "http://" + (host == null ? "up3.profile-host.example" : host) + "/photos/" + photo.getName());
		save(user);
		return "photo=" + user.getProperty("photo") + ";";
	}

	// A share (multipart: fromId, fromName, fromPassword, sessionId, fromDate, toUsers "[id/name/clientId]…", message and
	// attachments as the app escaped them, files file0…): kept for each recipient as shares/<to id>/<serverId>.properties,
	// its files as files/shares/<serverId>/<md5 of the file's name>.<ext>, where ShareReceiver looks for them.
	synchronized String shareAdd(byte[] form) throws IOException {
		final Map<String, String> post = new HashMap<>();
		final Map<String, byte[]> uploads = new HashMap<>();
		multipart(form, post, uploads);
		final Properties user = auth(Map.of("id", post.getOrDefault("fromId", ""), "name", post.getOrDefault("fromName", ""), "password", post.getOrDefault("fromPassword", "")));
		if (user == null) return "Wrong name or password.";
		final java.util.List<String[]> to = new java.util.ArrayList<>();
		for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(\\d+)/[^/\\]]*/([^/\\]]+)\\]").matcher(post.getOrDefault("toUsers", "")); m.find();) {
			if (!new File(users, m.group(1) + ".properties").isFile()) return "There is no user with the id " + m.group(1) + ".";
			to.add(new String[] {m.group(1), m.group(2)});
		}
		if (to.isEmpty()) return "Nobody to share with.";
		long serverId = System.currentTimeMillis();
		while (new File(files, "shares/" + serverId).exists()) serverId++;
		final File folder = new File(files, "shares/" + serverId);
		folder.mkdirs();
		for (Map.Entry<String, byte[]> upload : uploads.entrySet()) {
			final String name = upload.getKey();
			Files.write(new File(folder, md5(name) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "")).toPath(), upload.getValue());
		}
		for (String[] recipient : to) {
			final Properties share = new Properties();
			share.setProperty("serverId", String.valueOf(serverId));
			share.setProperty("serverPath", "http://up2.host.example/shares/" + serverId);
			share.setProperty("clientId", recipient[1]);
			for (String key : new String[] {"sessionId", "fromId", "fromName", "fromDate", "message", "attachments"}) share.setProperty(key, post.getOrDefault(key, ""));
			store(share, new File(new File(shares, recipient[0]), serverId + ".properties"));
		}
		return OK;
	}

	// The user's shares not yet received: a first line, then a share a line, as ShareContent.parse reads them; _NONE_ if none.
	synchronized String shareGet(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		final StringBuilder sb = new StringBuilder();
		int count = 0;
		final File[] list = new File(shares, user.getProperty("id")).listFiles();
		if (list != null) {
			java.util.Arrays.sort(list);
			for (File f : list) {
				final Properties share = load(f);
				if (share.getProperty("toDate") != null) continue;
				sb.append("\r\n");
				for (String key : new String[] {"serverId", "serverPath", "clientId", "sessionId", "fromId", "fromName", "fromDate", "message", "attachments"}) {
					sb.append(key).append('=').append(clean(share.getProperty(key, ""))).append(';');
				}
				count++;
			}
		}
		return count == 0 ? "_NONE_" : "count=" + count + ";" + sb;
	}

	// The recipient has the share: it is kept with its toDate and no longer listed.
	synchronized String shareDone(Map<String, String> q) throws IOException {
		final Properties user = auth(q);
		if (user == null) return "Wrong name or password.";
		final File f = new File(new File(shares, user.getProperty("id")), q.getOrDefault("shareid", "").replaceAll("\\D", "x") + ".properties");
		if (!f.isFile()) return "No such share: " + q.get("shareid");
		final Properties share = load(f);
		share.setProperty("toDate", blank(q.get("toDate")) ? String.valueOf(System.currentTimeMillis()) : q.get("toDate"));
		store(share, f);
		return OK;
	}

	// The app's multipart form: parts split at each "--*****"; fields to post, files to uploads by their file names.
	static void multipart(byte[] form, Map<String, String> post, Map<String, byte[]> uploads) {
		final String text = new String(form, StandardCharsets.ISO_8859_1);
		final String boundary = "--*****";
		for (int at = text.indexOf(boundary); at >= 0;) {
			final int next = text.indexOf(boundary, at + boundary.length());
			String part = text.substring(at + boundary.length(), next < 0 ? text.length() : next);
			at = next;
			final int head = part.indexOf("\r\n\r\n");
			if (part.startsWith("--") || head < 0) continue;
			final String headers = part.substring(0, head);
			part = part.substring(head + 4);
			if (part.endsWith("\r\n")) part = part.substring(0, part.length() - 2);
			final java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			final java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (file.find()) uploads.put(file.group(1), part.getBytes(StandardCharsets.ISO_8859_1));
			else if (name.find()) post.put(name.group(1), new String(part.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	static String md5(String s) {
		try {
			final StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	File friendFile(Properties user, String friendId) {
		if (blank(friendId) || !friendId.matches("\\d+")) friendId = "none";
		return new File(new File(friends, user.getProperty("id")), friendId + ".properties");
	}

	// A friend record: the friendship's fields, then the friend's name and profile.
	String friendReply(Properties friend, Properties other) {
		final StringBuilder sb = new StringBuilder("id=" + other.getProperty("id") + ";name=" + clean(other.getProperty("name")) + ";");
		for (String key : new String[] {"nickname", "star", "groupname", "add_date", "last_share", "last_share_date"}) {
			sb.append(key).append('=').append(clean(friend.getProperty(key, ""))).append(';');
		}
		for (String key : PROFILE_KEYS) sb.append(key).append('=').append(clean(other.getProperty(key, ""))).append(';');
		return sb.toString();
	}

	static Properties load(File f) throws IOException {
		final Properties p = new Properties();
		if (!f.isFile()) return p;
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p;
	}

	static void store(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), null);
		}
	}

	String reply(Properties user) {
		final StringBuilder sb = new StringBuilder("id=" + user.getProperty("id") + ";name=" + clean(user.getProperty("name")) + ";");
		for (String key : PROFILE_KEYS) sb.append(key).append('=').append(clean(user.getProperty(key, ""))).append(';');
		if (home.exists()) sb.append("homeVersion=").append(home.lastModified() / 1000).append(';');
		return sb.toString();
	}

	Properties find(String name) throws IOException {
		if (blank(name)) return null;
		for (File f : users.listFiles()) {
			final Properties user = new Properties();
			try (FileInputStream in = new FileInputStream(f)) {
				user.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
			if (name.equals(user.getProperty("name"))) return user;
		}
		return null;
	}

	void save(Properties user) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(users, user.getProperty("id") + ".properties"))) {
			user.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), null);
		}
	}

	static Map<String, String> query(String raw) {
		final Map<String, String> map = new HashMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			final int i = pair.indexOf('=');
			if (i > 0) map.put(pair.substring(0, i), unescape(pair.substring(i + 1)));
		}
		return map;
	}

	// JavaScript's unescape, which the client's escape() calls are undone with: %XX and %uXXXX.
	static String unescape(String s) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '%' && i + 1 < s.length() && s.charAt(i + 1) == 'u' && hex(s, i + 2, 4)) {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '%' && hex(s, i + 1, 2)) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static boolean hex(String s, int from, int n) {
		if (from + n > s.length()) return false;
		for (int i = from; i < from + n; i++) if (Character.digit(s.charAt(i), 16) < 0) return false;
		return true;
	}

	static String clean(String value) {
		return value.replace(";", ",").replace("=", "-").replace("\r", " ").replace("\n", " ");
	}

	static String now(String format) {
		final SimpleDateFormat f = new SimpleDateFormat(format);
		f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return f.format(new Date());
	}

	// Stores a profile field; its first slogan, phone number or photo adds the app's bonus (Bonus, 10 each) to the score.
	static void set(Properties user, String key, String value) {
		if (java.util.Arrays.asList("slogan", "phone_number", "photo").contains(key) && blank(user.getProperty(key)) && !blank(value)) {
			user.setProperty("score", String.valueOf(Integer.parseInt(user.getProperty("score", "0")) + 10));
		}
		user.setProperty(key, value);
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
