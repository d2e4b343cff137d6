/*
 * Stand-in for the app's Go core (gomobile's libgojni.so behind sysano/Sysano.java), which cannot
 * be had here: a Robolectric shadow of sysano.Sysano, registered in robolectric.properties and
 * reset between tests. It is one node per process, as on a phone: its host side (hostAppStart ...
 * hostAppStop) and its client side live together, and a client call addressed to the node's own
 * peer id while the host runs is served by that host; any other peer is unreachable. Every answer
 * is computed from the files and calls it was given:
 * - the peer id lives in <client dir>/node.id, the host's paired clients in <host dir>/paired.json,
 *   the client's known hosts in <client dir>/known_hosts.json;
 * - each folder under <host dir>/shares/ is a folder share; <host dir>/devices.json lists the
 *   shared devices (format in the README); received files go to <client dir>/received_files/;
 * - log lines are "HH:MM:SS <text>" in the forms ActivityEvents reads.
 * Errors are thrown as "<code>: <text>" (plainError shows err_<code>), "share_err:<code>: <text>"
 * or "old_host".
 */
package sysano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Sysano.class, isInAndroidSdk = false)
public class ShadowSysano {
	private static final long TOKEN_MS = 5 * 60 * 1000L;
	private static final int CHUNK = 64 * 1024;
	/** Pause after each chunk of a share transfer, as a link that takes its time. */
	private static final long CHUNK_PAUSE_MS = 20;
	private static final String ADDR = "/ip4/127.0.0.1/tcp/4001";

	private static String clientDir, hostDir, hostName = "", timeZone;
	private static boolean running, wan = true;
	private static long maxFile = 2048L * 1024 * 1024;
	private static String token;
	private static long tokenExpires;
	private static List<String> relays = new ArrayList<>();
	private static String lanAddrs = "", hostLanIps = "";
	private static PairListener pairListener;
	private static HostCallbacks callbacks;
	private static final List<String> log = new ArrayList<>();
	private static final Set<String> talked = new HashSet<>();
	private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<>());
	private static final Map<String, JSONObject> devices = new HashMap<>();
	/** When each device's link window opened, by share id; the window lasts LINK_MS. */
	private static final Map<String, Long> linkSince = new HashMap<>();
	private static final long LINK_MS = 30_000;

	@Resetter
	public static synchronized void reset() {
		clientDir = null; hostDir = null; hostName = ""; timeZone = null;
		running = false; wan = true; maxFile = 2048L * 1024 * 1024; token = null; tokenExpires = 0;
		relays = new ArrayList<>(); lanAddrs = ""; hostLanIps = "";
		pairListener = null; callbacks = null;
		log.clear(); talked.clear(); cancelled.clear(); devices.clear(); linkSince.clear();
	}

	/** Keeps the binding's static initializer from loading the Go library. */
	@Implementation
	protected static void __staticInitializer__() {}

	// ---- node, log and settings ------------------------------------------------------------

	@Implementation protected static synchronized void setClientDataDir(String dir) { clientDir = dir; }
	@Implementation protected static void startClient() {}
	@Implementation protected static synchronized void setTimeZone(String id, long offsetSeconds) { timeZone = id; }
	@Implementation protected static synchronized void setPairListener(PairListener l) { pairListener = l; }
	@Implementation protected static synchronized void setMaxFileSize(long n) { maxFile = n; }
	@Implementation protected static synchronized void setWANEnabled(boolean b) { wan = b; }
	@Implementation protected static synchronized void setLANAddrs(String s) { lanAddrs = s; }
	@Implementation protected static void setDeviceTexts(String s) {}

	@Implementation
	protected static synchronized void setRelays(String s) {
		List<String> out = new ArrayList<>();
		for (String line : s.split("\n")) {
			String r = line.trim();
			if (r.isEmpty()) continue;
			if (!r.startsWith("/") || !r.contains("/p2p/")) throw new IllegalArgumentException("invalid relay address: " + r);
			out.add(r);
		}
		relays = out;
	}

	@Implementation
	protected static synchronized String clientPeerID() {
		if (clientDir == null) return "";
		File f = new File(clientDir, "node.id");
		try {
			if (f.exists()) return read(f).trim();
			String abc = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
			SecureRandom rnd = new SecureRandom();
			StringBuilder id = new StringBuilder("12D3KooW");
			for (int i = 0; i < 44; i++) id.append(abc.charAt(rnd.nextInt(abc.length())));
			write(f, id.toString());
			return id.toString();
		} catch (IOException e) {
			throw new IllegalStateException("io: " + e.getMessage());
		}
	}

	private static synchronized void log(String text) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.US);
		if (timeZone != null) f.setTimeZone(TimeZone.getTimeZone(timeZone));
		log.add(f.format(new Date()) + " " + text);
	}

	@Implementation protected static synchronized long logCount() { return log.size(); }

	@Implementation
	protected static synchronized String pollLog(long n) {
		StringBuilder b = new StringBuilder();
		for (int i = (int) Math.max(0, n); i < log.size(); i++) b.append(log.get(i)).append('\n');
		return b.toString();
	}

	@Implementation
	protected static synchronized String statusJSON() throws JSONException {
		JSONArray conns = new JSONArray();
		for (String p : talked) conns.put(new JSONObject().put("peer", p).put("relayed", false).put("limited", false).put("addr", ADDR));
		JSONArray lan = new JSONArray();
		for (String a : (hostLanIps.isEmpty() ? lanAddrs : hostLanIps).split("\n")) if (!a.trim().isEmpty()) lan.put(a.trim());
		return new JSONObject().put("peer_id", clientPeerID()).put("role", running ? "host" : "stopped")
			.put("reachability", lan.length() > 0 ? "Private" : "Unknown").put("nat_udp", "")
			.put("relays", new JSONArray(relays)).put("dht", new JSONObject().put("peers", 0))
			.put("own_relays", new JSONArray()).put("public_ipv4", new JSONArray()).put("public_ipv6", new JSONArray())
			.put("lan", lan).put("connections", conns).put("wan", wan).toString();
	}

	@Implementation
	protected static String sanitizeFileName(String s) {
		String n = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1)
			.replaceAll("[\\x00-\\x1f<>:\"|?*]", "_").trim();
		while (n.startsWith(".")) n = n.substring(1);
		return n.isEmpty() ? "file" : n;
	}

	// ---- host --------------------------------------------------------------------------------

	@Implementation
	protected static synchronized String hostAppStart(String dir, long port, String lang, String name, String version, HostCallbacks c) {
		hostDir = dir; hostName = name; callbacks = c;
		new File(dir, "shares").mkdirs();
		if (!running) log("Host started");
		running = true;
		return "http://127.0.0.1:" + port + "/";
	}

	@Implementation
	protected static synchronized void hostAppStop() {
		if (running) log("Host stopped");
		running = false; token = null; tokenExpires = 0; talked.clear();
	}

	@Implementation protected static synchronized boolean hostAppRunning() { return running; }
	@Implementation protected static synchronized boolean isRunning() { return running; }
	@Implementation protected static synchronized void hostAppSetWAN(boolean on, String relayList) { wan = on; }
	@Implementation protected static synchronized void hostAppSetLAN(String ips, String addrs) { hostLanIps = ips; }

	// ---- pairing -----------------------------------------------------------------------------

	@Implementation
	protected static synchronized String newPairToken() {
		byte[] b = new byte[12];
		new SecureRandom().nextBytes(b);
		StringBuilder t = new StringBuilder();
		for (byte x : b) t.append(String.format("%02x", x));
		token = t.toString();
		tokenExpires = System.currentTimeMillis() + TOKEN_MS;
		log("[PAIR] pairing mode on");
		return token;
	}

	@Implementation protected static synchronized long pairTokenExpiresMs() { return token == null ? 0 : tokenExpires; }
	@Implementation protected static synchronized void clearPairToken() { token = null; tokenExpires = 0; }

	@Implementation
	protected static synchronized String buildPairURI(String tk, String addrs) {
		StringBuilder u = new StringBuilder("sysano://pair?id=" + Uri.encode(clientPeerID()) + "&name=" + Uri.encode(hostName) + "&t=" + Uri.encode(tk));
		for (String a : addrs.split("\n")) if (!a.trim().isEmpty()) u.append("&a=").append(Uri.encode(a.trim()));
		return u.toString();
	}

	@Implementation
	protected static String parsePairURI(String link) throws JSONException {
		Uri u = Uri.parse(link.trim());
		String id = u.isHierarchical() ? u.getQueryParameter("id") : null;
		String t = id == null ? null : u.getQueryParameter("t");
		if (!"sysano".equals(u.getScheme()) || !"pair".equals(u.getHost()) || id == null || id.isEmpty() || t == null || t.isEmpty())
			throw new IllegalArgumentException("pair_link: not a pairing link");
		String name = u.getQueryParameter("name");
		return new JSONObject().put("id", id).put("name", name == null ? "" : name).put("token", t)
			.put("addrs", new JSONArray(u.getQueryParameters("a"))).toString();
	}

	@Implementation
	protected static String pairWithURI(String link, String myName) throws JSONException, IOException {
		JSONObject p = new JSONObject(parsePairURI(link));
		String host = p.getString("id");
		synchronized (ShadowSysano.class) {
			reach(host);
			String me = clientPeerID();
			if (token == null || !token.equals(p.getString("token")) || System.currentTimeMillis() > tokenExpires) {
				log("[PAIR] refused " + me);
				log("[PAIR] -> " + host + ": PAIR_REFUSED");
				throw new IllegalStateException("badpair: the code is unknown or expired");
			}
			token = null; tokenExpires = 0;
			long now = System.currentTimeMillis();
			JSONArray paired = without(pairedList(), me);
			paired.put(new JSONObject().put("id", me).put("name", myName).put("added", now).put("last_seen", now));
			write(new File(hostDir, "paired.json"), paired.toString());
			JSONArray known = without(knownHosts(), host);
			known.put(new JSONObject().put("id", host).put("name", hostName).put("addrs", p.getJSONArray("addrs")));
			write(new File(clientDir, "known_hosts.json"), known.toString());
			log("[PAIR] paired new device '" + myName + "' " + me);
			log("[PAIR] -> " + host + ": PAIR_OK");
			talked.add(host);
		}
		PairListener l = pairListener;
		if (l != null) l.onPaired(clientPeerID(), myName);
		return new JSONObject().put("id", host).put("name", hostName).toString();
	}

	@Implementation
	protected static synchronized String listPaired() {
		return pairedList().toString();
	}

	@Implementation
	protected static synchronized boolean removePaired(String id) throws IOException {
		JSONArray before = pairedList();
		JSONArray after = without(before, id);
		if (after.length() == before.length()) return false;
		write(new File(hostDir, "paired.json"), after.toString());
		talked.remove(id);
		log("[PAIR] revoked " + id);
		return true;
	}

	@Implementation
	protected static synchronized void forgetKnownHost(String id) throws IOException {
		if (clientDir != null) write(new File(clientDir, "known_hosts.json"), without(knownHosts(), id).toString());
		talked.remove(id);
	}

	// ---- client calls, served by the own host ----------------------------------------------

	@Implementation
	protected static synchronized String connectByPeerID(String id) throws JSONException {
		reach(id);
		return new JSONObject().put("conns", new JSONArray().put(
			new JSONObject().put("addr", ADDR).put("relayed", false).put("limited", false))).toString();
	}

	@Implementation
	protected static synchronized String remoteInfo(String id) throws JSONException {
		reach(id);
		return new JSONObject().put("name", hostName).put("protocols", new JSONArray().put("share/0.4.0")).put("old", false).toString();
	}

	@Implementation
	protected static String sendMessage(String id, String text) {
		String sender;
		HostCallbacks c;
		synchronized (ShadowSysano.class) {
			sender = admit(id);
			log("[MSG] From " + clientPeerID() + ": " + text);
			log("[SEND] msg -> " + id + ": HOMENODE_OK");
			c = callbacks;
		}
		if (c != null) c.notify(sender, text);
		return "HOMENODE_OK";
	}

	@Implementation
	protected static String sendFile(String id, String path) throws IOException {
		File src = new File(path);
		String name = sanitizeFileName(src.getName());
		File dest;
		synchronized (ShadowSysano.class) {
			admit(id);
			String me = clientPeerID();
			if (src.length() > maxFile) {
				log("[FILE] rejected from " + me + ": too large");
				log("[SEND] file " + name + " (" + src.length() + " bytes) -> " + id + ": FILE_TOO_LARGE");
				throw new IllegalStateException("too_large: the host takes files up to " + maxFile + " bytes");
			}
			File dir = new File(clientDir, "received_files");
			dir.mkdirs();
			dest = free(dir, name);
			copy(src, dest, null, null);
			log("[FILE] Saved '" + dest.getName() + "' (" + src.length() + " bytes) from " + me);
			log("[SEND] file " + name + " (" + src.length() + " bytes) -> " + id + ": FILE_OK");
		}
		return "FILE_OK";
	}

	// ---- shares ------------------------------------------------------------------------------

	@Implementation
	protected static synchronized String remoteShares(String id) throws JSONException, IOException {
		admitShare(id);
		JSONArray out = new JSONArray();
		File[] dirs = new File(hostDir, "shares").listFiles(File::isDirectory);
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File d : dirs) {
				String[] kids = d.list();
				out.put(share(d.getName(), d.getName(), "folder", "", "rw").put("items", kids == null ? 0 : kids.length).put("bytes", bytes(d)));
			}
		}
		for (JSONObject dev : deviceList()) {
			String ctl = dev.optString("ctl");
			JSONArray ports = new JSONArray();
			if (dev.optInt("web") > 0) ports.put(dev.optInt("web"));
			if (!dev.optString("rtsp").isEmpty()) ports.put(554);
			out.put(share(dev.getString("id"), dev.optString("name", dev.getString("id")), "device",
					"camera".equals(ctl) ? "camera" : "", "r").put("items", -1).put("bytes", -1)
				.put("ports", ports).put("web", dev.optInt("web")).put("tls", dev.optBoolean("tls"))
				.put("snap", dev.optString("snap").isEmpty() ? "" : "/snap.jpg").put("rtsp", dev.optString("rtsp")).put("ctl", ctl));
		}
		return new JSONObject().put("shares", out).toString();
	}

	private static JSONObject share(String id, String name, String kind, String subtype, String perm) throws JSONException {
		return new JSONObject().put("id", id).put("name", name).put("kind", kind).put("subtype", subtype).put("perm", perm)
			.put("state", "ok").put("ports", new JSONArray()).put("web", 0).put("tls", false)
			.put("snap", "").put("rtsp", "").put("ctl", "");
	}

	@Implementation
	protected static String shareList(String home, String share, String path, String cursor, String sort, String query, long limit)
			throws JSONException, IOException {
		File dir;
		synchronized (ShadowSysano.class) { admitShare(home); dir = inShare(share, path); }
		if (!dir.isDirectory()) throw new IllegalStateException("share_err:not_found: no such folder");
		List<File> all = new ArrayList<>();
		File[] kids = dir.listFiles();
		String q = query.trim().toLowerCase(Locale.ROOT);
		if (kids != null) for (File k : kids) if (q.isEmpty() || k.getName().toLowerCase(Locale.ROOT).contains(q)) all.add(k);
		Comparator<File> byName = Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
		switch (sort) {
			case "name_desc": all.sort(byName.reversed()); break;
			case "mtime_desc": all.sort(Comparator.comparingLong(File::lastModified).reversed().thenComparing(byName)); break;
			case "mtime_asc": all.sort(Comparator.comparingLong(File::lastModified).thenComparing(byName)); break;
			case "size_desc": all.sort(Comparator.comparingLong(File::length).reversed().thenComparing(byName)); break;
			default: all.sort(byName);
		}
		int from = cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
		int to = (int) Math.min(all.size(), from + Math.max(1, limit));
		JSONArray entries = new JSONArray();
		for (File f : all.subList(Math.min(from, to), to)) {
			String mime = f.isDirectory() ? "" : URLConnection.guessContentTypeFromName(f.getName());
			String[] sub = f.list();
			entries.put(new JSONObject().put("n", f.getName()).put("t", f.isDirectory() ? "d" : "f")
				.put("sz", f.isDirectory() ? 0 : f.length()).put("mt", f.lastModified() / 1000)
				.put("mime", mime == null ? "" : mime).put("th", mime != null && mime.startsWith("image/"))
				.put("cnt", sub == null ? -1 : sub.length));
		}
		return new JSONObject().put("entries", entries).put("next", to < all.size() ? String.valueOf(to) : "").put("total", all.size()).toString();
	}

	@Implementation
	protected static long shareDownload(String home, String share, String path, String dest, String opId, TransferListener l) throws IOException {
		File src;
		synchronized (ShadowSysano.class) { admitShare(home); src = inShare(share, path); }
		if (!src.isFile()) throw new IllegalStateException("share_err:not_found: no such file");
		File out = new File(dest);
		copy(src, out, opId, l);
		out.setLastModified(src.lastModified());
		return out.length();
	}

	@Implementation
	protected static String shareUpload(String home, String share, String dir, String name, String src, String opId, boolean overwrite, TransferListener l)
			throws IOException {
		File folder;
		synchronized (ShadowSysano.class) { admitShare(home); folder = inShare(share, dir); }
		if (!folder.isDirectory()) throw new IllegalStateException("share_err:not_found: no such folder");
		File dest;
		synchronized (ShadowSysano.class) {
			String n = sanitizeFileName(name);
			dest = overwrite ? new File(folder, n) : free(folder, n);
			new FileOutputStream(dest).close();
		}
		try {
			copy(new File(src), dest, opId, l);
		} catch (RuntimeException | IOException e) {
			dest.delete();
			throw e;
		}
		return dest.getName();
	}

	@Implementation
	protected static synchronized String shareMkdir(String home, String share, String dir, String name) throws JSONException, IOException {
		admitShare(home);
		File d = new File(inShare(share, dir), sanitizeFileName(name));
		if (d.exists()) throw new IllegalStateException("share_err:exists: that name is taken");
		if (!d.mkdirs()) throw new IllegalStateException("share_err:io_error: cannot create the folder");
		return new JSONObject().put("name", d.getName()).toString();
	}

	@Implementation
	protected static byte[] shareThumb(String home, String share, String path, long size) throws IOException {
		File f;
		synchronized (ShadowSysano.class) { admitShare(home); f = inShare(share, path); }
		Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
		if (b == null) throw new IllegalStateException("share_err:unsupported: not an image");
		float k = Math.min(1f, (float) size / Math.max(b.getWidth(), b.getHeight()));
		Bitmap t = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * k)), Math.max(1, Math.round(b.getHeight() * k)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Implementation protected static void cancelShareOp(String opId) { cancelled.add(opId); }

	// ---- devices -----------------------------------------------------------------------------

	@Implementation
	protected static synchronized String deviceControl(String home, String share, String body) throws JSONException, IOException {
		admitShare(home);
		JSONObject dev = null;
		for (JSONObject d : deviceList()) if (d.getString("id").equals(share)) dev = d;
		if (dev == null) throw new IllegalStateException("share_err:not_found: no such device");
		JSONObject st = devices.get(share);
		if (st == null) {
			String ctl = dev.optString("ctl");
			st = new JSONObject().put("type", dev.optString("type", "hue".equals(ctl) ? "light" : "mhi".equals(ctl) ? "thermostat"
				: "camera".equals(ctl) ? "camera" : "switch"));
			if (dev.has("channels")) st.put("channels", new JSONArray(dev.getJSONArray("channels").toString()));
			if (dev.has("thermo")) st.put("thermo", new JSONObject(dev.getJSONObject("thermo").toString()));
			if (dev.has("meters")) st.put("meters", new JSONArray(dev.getJSONArray("meters").toString()));
			if (dev.has("need")) st.put("need", dev.getString("need"));
			if ("camera".equals(ctl)) st.put("cam", new JSONObject().put("has_snap", !dev.optString("snap").isEmpty())
				.put("rtsp", dev.optString("rtsp").isEmpty() ? "" : "rtsp://127.0.0.1:554" + dev.optString("rtsp")));
			devices.put(share, st);
		}
		JSONObject cmd = body.isEmpty() ? new JSONObject() : new JSONObject(body);
		if (cmd.has("ch")) {
			JSONArray chs = st.optJSONArray("channels");
			for (int i = 0; chs != null && i < chs.length(); i++) {
				JSONObject ch = chs.getJSONObject(i);
				if (!ch.optString("id").equals(cmd.getString("ch"))) continue;
				for (String k : new String[] {"on", "bri", "color"}) if (cmd.has(k)) ch.put(k, cmd.get(k));
			}
		}
		if ("link".equals(st.optString("need"))) {
			// A link window counts down from the command; "pressed" in devices.json is the bridge's button.
			if (cmd.optBoolean("link")) { linkSince.put(share, System.currentTimeMillis()); st.remove("err"); }
			Long since = linkSince.get(share);
			long left = since == null ? 0 : LINK_MS - (System.currentTimeMillis() - since);
			if (left > 0 && dev.optBoolean("pressed")) { st.remove("need"); st.remove("linking"); linkSince.remove(share); }
			else if (left > 0) st.put("linking", (left + 999) / 1000);
			else if (since != null) { st.put("linking", 0).put("err", "link_timeout"); linkSince.remove(share); }
		}
		JSONObject th = st.optJSONObject("thermo");
		if (th != null) {
			if (cmd.has("power")) th.put("on", cmd.getBoolean("power"));
			if (cmd.has("set")) th.put("set", Math.max(th.optDouble("min", 16), Math.min(th.optDouble("max", 31), cmd.getDouble("set"))));
			if (cmd.has("mode")) th.put("mode", cmd.getString("mode"));
			if (cmd.has("fan")) th.put("fan", cmd.getString("fan"));
		}
		JSONObject answer = new JSONObject(st.toString());
		if (cmd.optBoolean("snap") && answer.has("cam")) {
			File img = new File(hostDir, dev.optString("snap"));
			if (img.isFile()) answer.getJSONObject("cam").put("snap", Base64.encodeToString(Files.readAllBytes(img.toPath()), Base64.NO_WRAP));
			else answer.put("err", "snap_failed");
		}
		return new JSONObject().put("state", answer).toString();
	}

	@Implementation
	protected static String deviceOpen(String home, String share, String mode, String path, long port, boolean tls) {
		synchronized (ShadowSysano.class) { admitShare(home); }
		String scheme = "rtsp".equals(mode) ? "rtsp" : tls ? "https" : "http";
		return scheme + "://127.0.0.1:" + port + (path.startsWith("/") ? path : "/" + path);
	}

	// ---- helpers -----------------------------------------------------------------------------

	/** Throws unless id is this node's own host and the host runs. */
	private static void reach(String id) {
		if (!running || !id.equals(clientPeerID())) throw new IllegalStateException("connect: no route to " + id);
		talked.add(id);
	}

	/** reach, and the host lets only paired clients in; returns the sender's name. */
	private static String admit(String id) {
		reach(id);
		String me = clientPeerID();
		JSONArray paired = pairedList();
		for (int i = 0; i < paired.length(); i++) {
			JSONObject p = paired.optJSONObject(i);
			if (p != null && me.equals(p.optString("id"))) {
				try { p.put("last_seen", System.currentTimeMillis()); write(new File(hostDir, "paired.json"), paired.toString()); }
				catch (JSONException | IOException ignored) {}
				return p.optString("name");
			}
		}
		log("[DENY] unpaired peer " + me);
		throw new IllegalStateException("not_paired: this device is not paired with the host");
	}

	private static void admitShare(String id) {
		try { admit(id); } catch (IllegalStateException e) {
			if (e.getMessage().startsWith("not_paired")) throw new IllegalStateException("share_err:forbidden: not paired");
			throw e;
		}
	}

	/** A file inside a share; a path that leaves the share is refused. */
	private static File inShare(String share, String path) throws IOException {
		File root = new File(new File(hostDir, "shares"), share);
		File f = path.isEmpty() ? root : new File(root, path);
		if (share.contains("/") || share.startsWith(".") || !f.getCanonicalPath().startsWith(root.getCanonicalPath()))
			throw new IllegalStateException("share_err:bad_path: outside the share");
		return f;
	}

	/** dir/name, or "name (n).ext" with the first free n. */
	private static File free(File dir, String name) {
		File f = new File(dir, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 1; f.exists(); n++) f = new File(dir, base + " (" + n + ")" + ext);
		return f;
	}

	private static void copy(File src, File dest, String opId, TransferListener l) throws IOException {
		long total = src.length(), done = 0;
		byte[] buf = new byte[CHUNK];
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
			for (int n; (n = in.read(buf)) > 0; ) {
				if (opId != null && cancelled.remove(opId)) throw new IllegalStateException("share_err:cancelled: transfer cancelled");
				out.write(buf, 0, n);
				done += n;
				if (l != null) l.onProgress(done, total);
				if (opId != null) try { Thread.sleep(CHUNK_PAUSE_MS); } catch (InterruptedException e) { throw new IOException(e); }
			}
		}
		if (opId != null) cancelled.remove(opId);
	}

	private static long bytes(File f) {
		if (f.isFile()) return f.length();
		long n = 0;
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) n += bytes(k);
		return n;
	}

	private static JSONArray pairedList() { return array(hostDir == null ? null : new File(hostDir, "paired.json")); }

	private static JSONArray knownHosts() { return array(clientDir == null ? null : new File(clientDir, "known_hosts.json")); }

	private static List<JSONObject> deviceList() {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = array(new File(hostDir, "devices.json"));
		for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null && a.optJSONObject(i).has("id")) out.add(a.optJSONObject(i));
		return out;
	}

	private static JSONArray array(File f) {
		try { return f != null && f.exists() ? new JSONArray(read(f)) : new JSONArray(); }
		catch (JSONException | IOException e) { return new JSONArray(); }
	}

	private static JSONArray without(JSONArray a, String id) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null && !id.equals(a.optJSONObject(i).optString("id"))) out.put(a.optJSONObject(i));
		return out;
	}

	private static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

	private static void write(File f, String s) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}
}
