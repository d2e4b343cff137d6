/*
 * Keeps chat messages for all homes in one JSON array under the "messages" preference key. Each
 * change reads the whole list, edits it in memory and writes it back through save, which keeps
 * only the newest MAX entries. List order is insertion order, and upsert keeps a message's
 * position when it is updated.
 */
package com.sysano.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Local store of chat messages, kept in prefs as a JSON array.
object Messages {
    /**
     * save keeps only the last 300 entries, so a list of 301 loses its oldest message.
     */
    private const val MAX = 300

    @Synchronized
    fun all(ctx: Context): List<Msg> {
        // Unparsable stored JSON yields an empty list instead of an exception.
        val arr = try {
            JSONArray(Store.prefs(ctx).getString("messages", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        return buildList {
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped; missing fields read as 0 or an empty string.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    Msg(o.optLong("id"), o.optString("home"), o.optString("text"), o.optLong("time"), o.optString("state"), o.optString("err")),
                )
            }
        }
    }

    fun forHome(ctx: Context, homeId: String) = all(ctx).filter { it.homeId == homeId }

    @Synchronized
    fun clear(ctx: Context, homeId: String) = save(ctx, all(ctx).filterNot { it.homeId == homeId })

    // A message still "sending" from an earlier process can no longer complete, so mark it failed.
    @Synchronized
    fun fixStale(ctx: Context) {
        var changed = false
        val list = all(ctx)
        // state and err are var fields, so the loaded messages are changed in place before being
        // saved back.
        list.forEach { if (it.state == "sending") {
            it.state = "failed"
            it.err = ""
            changed = true
        } }
        if (changed) save(ctx, list)
    }

    @Synchronized
    fun upsert(ctx: Context, m: Msg) {
        val list = all(ctx).toMutableList()
        // id is the key: an existing message is replaced at its own position, and a new one is
        // appended at the end.
        val idx = list.indexOfFirst { it.id == m.id }
        if (idx >= 0) list[idx] = m else list.add(m)
        save(ctx, list)
    }

    @Synchronized
    fun save(ctx: Context, l: List<Msg>) {
        val arr = JSONArray()
        l.takeLast(MAX).forEach {
            arr.put(
                JSONObject().put("id", it.id).put("home", it.homeId).put("text", it.text)
                    .put("time", it.time).put("state", it.state).put("err", it.err),
            )
        }
        Store.prefs(ctx).edit().putString("messages", arr.toString()).apply()
    }
}
