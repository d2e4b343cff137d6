/*
 * Keeps messages as one JSON array string under a single prefs key. Every operation reads the
 * whole array through all, changes a list in memory and writes it all back through save. upsert
 * matches on id, replacing an entry in place or appending it, so stored order is insertion order.
 * If the stored text cannot be parsed, reads see an empty list and the next save overwrites it.
 */
package com.sysano.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local message store, kept as a JSON array in prefs and capped at MAX entries.
 */
public final class Messages {
    private Messages() {}
    public static final Messages INSTANCE = new Messages();

    private static final int MAX = 300;    // cap so the store can't grow without bound
    private static final String KEY = "messages";

    /** every stored message, in stored order. */
    public synchronized List<Msg> all(Context ctx) {
        JSONArray a;
        // Unparseable stored text falls back to an empty array rather than failing the read.
        try { a = new JSONArray(Store.INSTANCE.prefs(ctx).getString(KEY, "[]")); }
        catch (Exception e) { a = new JSONArray(); }
        ArrayList<Msg> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (o == null) continue;
            // The opt getters turn missing fields into 0 or empty strings, so a partial entry
            // still loads.
            out.add(new Msg(o.optLong("id"), o.optString("home"), o.optString("text"),
                o.optLong("time"), o.optString("state"), o.optString("err")));
        }
        return out;
    }

    public synchronized void clear(Context ctx, String homeId) {
        ArrayList<Msg> kept = new ArrayList<>();
        for (Msg m : all(ctx)) if (!m.getHomeId().equals(homeId)) kept.add(m);
        save(ctx, kept);
    }

    /** marks every message still in "sending" as failed and clears its error. */
    public synchronized void fixStale(Context ctx) {
        List<Msg> cur = all(ctx);
        boolean changed = false;
        for (Msg m : cur) {
            if ("sending".equals(m.getState())) { m.setState("failed"); m.setErr(""); changed = true; }
        }
        // The write is skipped when no message was in "sending".
        if (changed) save(ctx, cur);
    }

    /** the stored messages for one home. */
    public List<Msg> forHome(Context ctx, String homeId) {
        ArrayList<Msg> out = new ArrayList<>();
        for (Msg m : all(ctx)) if (m.getHomeId().equals(homeId)) out.add(m);
        return out;
    }

    public synchronized void save(Context ctx, List<Msg> list) {
        JSONArray a = new JSONArray();
        // The list passes through a4.k_2.f0 together with MAX, and only the messages it returns
        // are written.
        for (Msg m : a4.k_2.f0(list, MAX)) {
            try {
                a.put(new JSONObject()
                    .put("id", m.getId()).put("home", m.getHomeId()).put("text", m.getText())
                    .put("time", m.getTime()).put("state", m.getState()).put("err", m.getErr()));
            } catch (JSONException e) { throw rethrow(e); }
        }
        // apply is used, so the caller does not wait for the write to finish.
        Store.INSTANCE.prefs(ctx).edit().putString(KEY, a.toString()).apply();
    }

    public synchronized void upsert(Context ctx, Msg m) {
        List<Msg> list = all(ctx);
        int idx = -1;
        for (int i = 0; i < list.size(); i++) if (list.get(i).getId() == m.getId()) { idx = i; break; }
        // An existing id keeps its position, so a message with id 5 at index 2 is replaced there;
        // an unseen id such as 9 is added at the end.
        if (idx >= 0) list.set(idx, m); else list.add(m);
        save(ctx, list);
    }

    /** throws the given exception unchecked, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original checked exception escapes undeclared
        // and unwrapped. The RuntimeException return type lets callers write throw so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
