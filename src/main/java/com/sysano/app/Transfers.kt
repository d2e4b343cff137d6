/*
 * Keeps transfer records as one JSON array string in preferences, rebuilding Transfer objects on
 * every read and rewriting the whole array on every save. Both upsert and fixStale follow the same
 * steps: read with list, change that copy, then write it back through save, which keeps only the
 * last MAX entries.
 */
package com.sysano.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the transfer history in preferences as a JSON array, capped at the most recent [MAX].
 */
object Transfers {
    private const val MAX = 50

    fun list(ctx: Context): MutableList<Transfer> {
        // Stored text that cannot be parsed gives an empty list instead of throwing.
        val arr = runCatching { JSONArray(Store.prefs(ctx).getString("transfers", "[]")) }.getOrElse { JSONArray() }
        val out = mutableListOf<Transfer>()
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            out.add(Transfer(o.optLong("id"), o.optString("name"), o.optString("home"), o.optLong("size"),
                o.optString("state"), o.optString("err"), o.optLong("time"), o.optString("uri"),
                o.optString("kind", "inbox"), o.optString("share"), o.optString("path"), o.optString("local"),
                o.optString("then"), o.optString("folder"), o.optString("final")))
        }
        return out
    }

    fun save(ctx: Context, l: List<Transfer>) {
        // Only the last 50 entries are kept, so saving 60 keeps entries 11 through 60.
        val a = JSONArray(); l.takeLast(MAX).forEach { t ->
            a.put(JSONObject().put("id", t.id).put("name", t.name).put("home", t.homeId)
                .put("size", t.size).put("state", t.state).put("err", t.err).put("time", t.time)
                .put("uri", t.uri).put("kind", t.kind).put("share", t.share).put("path", t.path)
                .put("local", t.local).put("then", t.then).put("folder", t.folder)
                .put("final", t.finalName))
        }
        Store.prefs(ctx).edit().putString("transfers", a.toString()).apply()
    }

    /**
     * Makes one upsert's read-modify-write finish before another upsert starts.
     */
    @Synchronized
    fun upsert(ctx: Context, t: Transfer) {
        val lst = list(ctx)
        val i = lst.indexOfFirst { it.id == t.id }
        // A known id is replaced at its old position. A new id is added at the end, so it is the
        // last to be trimmed.
        if (i >= 0) lst[i] = t else lst.add(t)
        save(ctx, lst)
    }

    /** Marks transfers still recorded as "running" but not in [running] as failed ("interrupted"). */
    @Synchronized
    fun fixStale(ctx: Context, running: Set<Long>) {
        val lst = list(ctx)
        var changed = false
        // Changes the mutable fields of the copy that was read. The changed flag skips the write
        // when nothing was stale.
        lst.forEach { if (it.state == "running" && it.id !in running) { it.state = "failed"; it.err = "interrupted"; changed = true } }
        if (changed) save(ctx, lst)
    }
}
