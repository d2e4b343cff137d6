/*
 * Wraps the native Sysano share calls. Each call goes through call(), which turns error messages
 * into OldHost or ShareError. The JSON strings returned are parsed with org.json into Share, Page
 * and Entry values, while thumbnails, downloads, uploads and mkdir return the native result as is.
 * Missing JSON fields fall back to defaults rather than failing. Transfers wrap the Kotlin
 * progress callback in a ShareTransferListener, and cancel and deviceOpen call the native layer
 * directly, without the error mapping.
 */
package com.sysano.app;

import java.io.File;
import java.util.ArrayList;

import sysano.Sysano;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Turns the JSON strings returned by the native Sysano calls into share, page and entry
 * values, and maps native errors to the repository's exceptions.
 */
public final class CoreShareRepository implements ShareRepository {

	private boolean hostSharingSupported;

	// Runs a native call and maps its error messages to the repository's exceptions
	private <T> T call(Function0<?> supplier) throws ShareRepository.OldHost, ShareRepository.ShareError {
		try {
			// The cast is unchecked, so a result of the wrong type only fails as a
			// ClassCastException where the caller uses it.
			return (T) supplier.invoke();
		} catch (Exception e) {
			String m = e.getMessage();
			// A null message counts as empty, so it matches neither prefix and the original
			// exception is rethrown.
			if (m == null) m = "";
			if (m.startsWith("old_host")) throw new OldHost();
			if (m.startsWith("share_err:")) {
				// For "share_err:404: not found", rest is "404: not found", the code is "404" and
				// the message is "not found"; with no second colon, both code and message become
				// the whole rest.
				String rest = StringsKt.substringAfter(m, "share_err:", m);
				String code = StringsKt.trim(StringsKt.substringBefore(rest, ':', rest)).toString();
				String msg = StringsKt.trim(StringsKt.substringAfter(rest, ':', rest)).toString();
				throw new ShareError(code, msg);
			}
			throw e;
		}
	}

	@Override public boolean getHostSharingSupported() { return hostSharingSupported; }
	@Override public java.util.List<ShareRepository.Share> ownShares() { return java.util.Collections.emptyList(); }

	@Override
	public JSONObject info(String homeId) throws ShareRepository.OldHost, ShareRepository.ShareError, JSONException {
		// OldHost is thrown when "old" is true, or when "protocols" is missing or does not contain
		// exactly "share/0.4.0"; otherwise the whole info object is returned.
		JSONObject j = new JSONObject((String) call(() -> Sysano.remoteInfo(homeId)));
		JSONArray prot = j.optJSONArray("protocols");
		boolean has = false;
		if (prot != null) {
			for (int i = 0; i < prot.length(); i++) {
				if ("share/0.4.0".equals(prot.optString(i))) { has = true; break; }
			}
		}
		if (j.optBoolean("old") || !has) throw new OldHost();
		return j;
	}

	@Override
	public java.util.List<ShareRepository.Share> listShares(String homeId) throws ShareRepository.OldHost,
			ShareRepository.ShareError, JSONException {
		JSONObject j = new JSONObject((String) call(() -> Sysano.remoteShares(homeId)));
		JSONArray arr = j.optJSONArray("shares");
		java.util.List empty = java.util.Collections.emptyList();
		// A reply without a "shares" array yields an empty list, and array elements that are not
		// objects are skipped.
		if (arr == null) return empty;
		java.util.List<JSONObject> r = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject s = arr.optJSONObject(i);
			if (s != null) r.add(s);
		}
		java.util.List<ShareRepository.Share> shares = new ArrayList<>(r.size());
		for (JSONObject s : r) {
			String id = s.optString("id");
			String name = s.optString("name");
			String kind = s.optString("kind");
			String sub = s.optString("subtype");
			// An empty or missing subtype is stored as null, and items and bytes default to -1
			// when absent.
			if (sub.length() == 0) sub = null;
			String perm = s.optString("perm");
			long items = s.optLong("items", -1L);
			long bytes = s.optLong("bytes", -1L);
			// Soon (shown, not yet usable) when the state is "soon", or when the share is neither a
			// folder nor a device that lists ports.
			boolean soon = "soon".equals(s.optString("state")) || (!"folder".equals(s.optString("kind")) && !("device".equals(s.optString("kind")) && s.optJSONArray("ports") != null));
			// Under the rule above, kind "camera" is always soon, while a "device" becomes usable
			// as soon as it has a ports array, even an empty one.
			java.util.List<Integer> ports;
			JSONArray pa = s.optJSONArray("ports");
			if (pa != null) {
				java.util.List<Integer> listed = new ArrayList<>(pa.length());
				for (int i = 0; i < pa.length(); i++) listed.add(pa.optInt(i));
				ports = new ArrayList<>();
				// Only positive ports are kept; non-numeric entries read as 0 through optInt, so
				// [554, 0, "x"] becomes [554].
				for (Integer port : listed) if (port > 0) ports.add(port);
			} else ports = empty;
			int web = s.optInt("web", 0);
			boolean tls = s.optBoolean("tls");
			String snap = s.optString("snap");
			String rtsp = s.optString("rtsp");
			shares.add(new ShareRepository.Share(id, name, kind, sub, perm, items, bytes, soon, ports, web, tls, snap, rtsp, s.optString("ctl")));
		}
		return shares;
	}

	@Override
	public ShareRepository.Page list(String homeId, String shareId, String path, String cursor, String sort, String q, int pageSize)
			throws ShareRepository.OldHost, ShareRepository.ShareError, JSONException {
		JSONObject j = new JSONObject((String) call(() -> Sysano.shareList(homeId, shareId, path, cursor, sort, q, pageSize)));
		java.util.List<ShareRepository.Entry> list;
		JSONArray arr = j.optJSONArray("entries");
		if (arr != null) {
			java.util.List<JSONObject> objects = new ArrayList<>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o != null) objects.add(o);
			}
			java.util.List<ShareRepository.Entry> entries = new ArrayList<>(objects.size());
			for (JSONObject o : objects) {
				String name = o.optString("n"); // server wire keys
				boolean dirFlag = "d".equals(o.optString("t"));
				long sz = o.optLong("sz", 0L);
				// "mt" arrives in seconds and is stored in milliseconds, so 90 becomes 90000; a
				// missing value gives 0.
				long mtMs = 1000L * o.optLong("mt", 0L);
				String mime = o.optString("mime"); if (mime.length() == 0) mime = null;
				boolean th = o.optBoolean("th");
				int cnt = o.optInt("cnt", -1);
				entries.add(new ShareRepository.Entry(name, dirFlag, sz, mtMs, mime, th, cnt));
			}
			list = entries;
		} else list = java.util.Collections.emptyList();
		// A missing "next" yields "", and "total" falls back to the number of entries parsed on
		// this page.
		String next = j.optString("next");
		int total = j.optInt("total", list.size());
		return new ShareRepository.Page(list, next, total);
	}

	@Override
	public byte[] thumb(String homeId, String shareId, String path, int sz) throws ShareRepository.OldHost,
			ShareRepository.ShareError {
		return call(() -> Sysano.shareThumb(homeId, shareId, path, sz));
	}

	@Override
	public long download(String homeId, String shareId, String path, File dest, String opId, Function2<? super Long, ? super Long, Unit> progress)
			throws ShareRepository.OldHost, ShareRepository.ShareError {
		// The destination goes over as an absolute path, and the progress function is wrapped so
		// the native side can report done and total counts.
		return call(() -> Sysano.shareDownload(homeId, shareId, path, dest.getAbsolutePath(), opId, listener(progress)));
	}

	@Override
	public String upload(String homeId, String shareId, String dir, String name, File src, String opId, boolean overwrite, Function2<? super Long, ? super Long, Unit> progress)
			throws ShareRepository.OldHost, ShareRepository.ShareError {
		return call(() -> Sysano.shareUpload(homeId, shareId, dir, name, src.getAbsolutePath(), opId, overwrite, listener(progress)));
	}

	@Override
	public String mkdir(String homeId, String shareId, String dir, String name) throws ShareRepository.OldHost,
			ShareRepository.ShareError {
		return call(() -> Sysano.shareMkdir(homeId, shareId, dir, name));
	}

	@Override
	public void cancel(String opId) { Sysano.cancelShareOp(opId); }

	@Override
	public String deviceOpen(String homeId, String shareId, String mode, String path, int port, boolean tls) {
		// Null arguments and a null native result fail fast through the Kotlin checks.
		Intrinsics.checkNotNullParameter(homeId, "homeId"); Intrinsics.checkNotNullParameter(shareId, "shareId"); Intrinsics.checkNotNullParameter(mode, "mode"); Intrinsics.checkNotNullParameter(path, "path");
		String r = Sysano.deviceOpen(homeId, shareId, mode, path, port, tls);
		Intrinsics.checkNotNullExpressionValue(r, "deviceOpen(...)");
		return r;
	}

	private ShareTransferListener listener(Function2<? super Long, ? super Long, Unit> progress) { return new ShareTransferListener(progress); }
}
