/*
 * Keeps saved homes as a JSON array string under the "homes" key of Store.prefs. Every change
 * reads the whole list through list, edits it, and writes it back with save. list also moves an
 * older single paired_id entry into the array.
 */
package com.sysano.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Homes {
    fun list(ctx: Context): List<Home> {
        val p = Store.prefs(ctx)
        // A missing or unparsable value gives an empty list instead of an exception.
        val arr = try { JSONArray(p.getString("homes", "[]")) } catch (_: Exception) { JSONArray() }
        val out = ArrayList<Home>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
            out.add(Home(it.getString("id"), it.optString("name"), it.optLong("added")))
        }
        // Migration der Pairing-Einzel-Speicherung
        val pid = p.getString("paired_id", null)
        // Migrates only when that id is not already listed. The old keys are removed after saving,
        // so the migration runs once.
        if (pid != null && out.none { it.id == pid }) {
            out.add(Home(pid, ctx.getString(R.string.home_default_name), System.currentTimeMillis()))
            save(ctx, out)
            p.edit().remove("paired_id").remove("paired_addrs").apply()
        }
        return out
    }

    fun add(ctx: Context, id: String, name: String) {
        // Adding an existing id replaces it, moving it to the end with a fresh added time.
        val all = list(ctx).filter { it.id != id } + Home(id, name, System.currentTimeMillis())
        save(ctx, all)
    }

    fun remove(ctx: Context, id: String) = save(ctx, list(ctx).filterNot { it.id == id })

    fun rename(ctx: Context, id: String, name: String) =
        save(ctx, list(ctx).map { if (it.id == id) it.copy(name = name) else it })

    fun save(ctx: Context, homes: List<Home>) {
        val arr = JSONArray()
        for (h in homes) arr.put(JSONObject().put("id", h.id).put("name", h.name).put("added", h.added))
        Store.prefs(ctx).edit().putString("homes", arr.toString()).apply()
    }
}
