/*
 * Turns a host log buffer into a short, localized activity feed that survives restarts. ingest
 * finds the lines after the last one it saw. translate matches each line against known patterns
 * and yields a time, a string-resource name and args. add stamps the result with a persisted
 * sequence number, and save writes everything to preferences. render later reads the stored items
 * newest first, resolves each name to a string resource and expands short device IDs. ingest and
 * render are synchronized on the instance, so the list is never read while a batch is being added.
 */
package com.sysano.app

import android.content.Context
import sysano.Sysano
import org.json.JSONArray
import java.util.Locale

/**
 * Activity feed built from `hostLog` lines. Known lines are translated onto
 * Android string resources. Items are stored as templates with tab-separated
 * args and resolved at render time. Device names are looked up when the event
 * is ingested. Capped at 100 items, persisted.
 *
 * Lines that don't match a known entry are skipped.
 */
class ActivityEvents(context: Context) {

    companion object {
        private const val MAX_ITEMS = 100
    }

    private val prefs = Store.prefs(context)
    /** Context used only for resource resolution. */
    private val ctx = Store.de(context)

    /** items stored as "seq\tHH:MM\ttemplateName\targ1\targ2..." (one string per item in the prefs set). */
    private val items = mutableListOf<String>()
    /**
     * Last non-blank line handled by the previous ingest; it marks where the next call resumes.
     */
    private var lastRaw = ""

    init {
        // A string set has no order, so items are re-sorted by their leading seq; a non-numeric
        // seq sorts as 0, ahead of the rest.
        items.addAll(prefs.getStringSet("activity_items", emptySet())!!
            .sortedBy { it.split('\t').first().toLongOrNull() ?: 0L })
        lastRaw = prefs.getString("activity_last_raw", "") ?: ""
    }

    /** Ingest the host log buffer; translates only lines after the last
     *  line seen (`lastRaw`). */
    @Synchronized
    fun ingest(raw: String) {
        if (raw.isEmpty()) return
        val lines = raw.split('\n').filter(String::isNotBlank)
        // With lines [a, b, c] and lastRaw "b", start is 2 and only c is translated; if lastRaw is
        // no longer in the buffer, every line is translated again.
        val start = if (lastRaw.isEmpty()) 0 else lines.lastIndexOf(lastRaw).let { if (it < 0) 0 else it + 1 }
        // Also covers an all-blank buffer, where lines is empty and lines.last() would otherwise
        // throw; nothing is saved in that case.
        if (start >= lines.size) return
        for (i in start until lines.size) translate(lines[i])?.let(::add)
        lastRaw = lines.last()
        save()
    }

    private fun add(template: List<String>) {
        val seq = ++seqCounter
        // Tabs inside args become spaces so that render's split keeps seq, time, name and args in
        // their fields.
        items.add((listOf(seq.toString()) + template.map { it.replace('\t', ' ') }).joinToString("\t"))
        // Items stay in seq order, so index 0 is always the oldest one dropped.
        while (items.size > MAX_ITEMS) items.removeAt(0)
    }

    /** Translate one hostLog line → [HH:MM, templateName, args...] or null if unknown. */
    private fun translate(line: String): List<String>? {
        // Keeps only HH:MM: "14:05:33 Host stopped" gives hhmm "14:05" and body "Host stopped".
        val m = Regex("^(\\d\\d:\\d\\d):\\d\\d (.*)\$").find(line) ?: return null
        val hhmm = m.groupValues[1]
        val body = m.groupValues[2]
        fun r(name: String, vararg args: String) = listOf(hhmm, name) + args
        return when {
            Regex("^Host started").containsMatchIn(body) -> r("ev_hoststart")
            body == "Host stopped" -> r("ev_hoststop")
            Regex("^\\[MSG] From (\\S+): (.*)\$").containsMatchIn(body) -> {
                val g = Regex("^\\[MSG] From (\\S+): (.*)\$").find(body)!!.groupValues
                // Args go in the order the string resource formats them: message text first, then
                // sender name.
                r("ev_msg_from", g[2], deviceName(g[1]))
            }
            Regex("^\\[FILE] Saved '(.+)' \\((\\d+) bytes\\) from (\\S+)").containsMatchIn(body) -> {
                val g = Regex("^\\[FILE] Saved '(.+)' \\((\\d+) bytes\\) from (\\S+)").find(body)!!.groupValues
                r("ev_file_from", g[1], humanSize(g[2].toLong()), deviceName(g[3]))
            }
            Regex("^\\[FILE] rejected from (\\S+): (.*)\$").containsMatchIn(body) -> {
                val g = Regex("^\\[FILE] rejected from (\\S+): (.*)\$").find(body)!!.groupValues
                when {
                    // The free-space case carries no device arg, unlike the other two rejections.
                    g[2].contains("too large") -> r("ev_file_rejected_large", deviceName(g[1]))
                    g[2].contains("free space") -> r("ev_file_rejected_space")
                    else -> r("ev_file_rejected", deviceName(g[1]))
                }
            }
            Regex("^\\[DENY] unpaired peer (\\S+)").containsMatchIn(body) -> r("ev_denied", deviceName(Regex("^\\[DENY] unpaired peer (\\S+)").find(body)!!.groupValues[1]))
            Regex("^\\[DENY] rate limit").containsMatchIn(body) -> r("ev_rate_limited")
            Regex("^\\[PAIR] pairing mode on").containsMatchIn(body) -> r("ev_pair_on")
            // The quoted name from the log is used as is, with no lookup in the paired list.
            Regex("^\\[PAIR] paired new device '(.*)' (\\S+)").containsMatchIn(body) -> r("ev_device_connected", Regex("^\\[PAIR] paired new device '(.*)' (\\S+)").find(body)!!.groupValues[1])
            Regex("^\\[PAIR] refused").containsMatchIn(body) -> r("ev_pair_refused")
            Regex("^\\[PAIR] rate limited").containsMatchIn(body) -> r("ev_pair_refused")
            Regex("^\\[PAIR] revoked (\\S+)").containsMatchIn(body) -> r("ev_device_removed", deviceName(Regex("^\\[PAIR] revoked (\\S+)").find(body)!!.groupValues[1]))
            // Branches are tried top to bottom and the first match wins; PAIR_OK is the only reply
            // counted as success.
            Regex("^\\[PAIR] -> \\S+: (\\S+)").containsMatchIn(body) -> {
                val w = Regex("^\\[PAIR] -> \\S+: (\\S+)").find(body)!!.groupValues[1]
                if (w == "PAIR_OK") r("ev_connected_home") else r("ev_pairfail")
            }
            Regex("^\\[SEND] msg -> \\S+: (.*)\$").containsMatchIn(body) -> {
                val cut = Regex("^\\[SEND] msg -> \\S+: (.*)\$").find(body)!!.groupValues[1]
                if (cut.startsWith("HOMENODE_OK")) r("ev_sendmsg_home") else r("ev_sendmsgfail_home")
            }
            Regex("^\\[SEND] file (.+) \\(\\d+ bytes\\) -> \\S+: (.*)\$").containsMatchIn(body) -> {
                val g = Regex("^\\[SEND] file (.+) \\(\\d+ bytes\\) -> \\S+: (.*)\$").find(body)!!.groupValues
                if (g[2].startsWith("FILE_OK")) r("ev_sendfile_home", g[1]) else r("ev_sendfilefail_home", g[1])
            }
            // unknown lines are not localizable and are skipped
            else -> null
        }
    }

    /**
     * An ID matches when it is equal to idish, or ends with idish after a trailing "…" is removed.
     * Any exception, such as unparsable JSON, falls through to the fallback, so "a1b2c3d4…" with
     * no match becomes "?a1b2c3".
     */
    private fun deviceName(idish: String): String {
        // Map a (possibly truncated) ID back to a friendly name using the paired list;
        // otherwise "?" + short ID, expanded at render time.
        try {
            val paired = JSONArray(Sysano.listPaired())
            for (i in 0 until paired.length()) {
                val o = paired.getJSONObject(i)
                val id = o.getString("id")
                if (id == idish || id.endsWith(idish.removeSuffix("…"))) {
                    val n = o.optString("name", "")
                    if (n.isNotEmpty()) return n
                }
            }
        } catch (_: Exception) {
        }
        return "?" + idish.take(6)
    }

    /**
     * Binary thresholds: 1572864 bytes is 1.5 × 2^20, so it gives "1.5 MB"; anything under 1024
     * stays in bytes.
     */
    private fun humanSize(bytes: Long): String = when {
        bytes >= (1L shl 30) -> "%.1f GB".format(Locale.US, bytes / (1024.0 * 1024 * 1024))
        bytes >= (1L shl 20) -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024))
        bytes >= (1L shl 10) -> "%.0f kB".format(Locale.US, bytes / 1024.0)
        else -> "$bytes B"
    }

    /** Render up to 20 items, newest first, one per line. */
    @Synchronized
    fun render(): String {
        val out = mutableListOf<String>()
        for (item in items.asReversed()) {
            if (out.size >= 20) break
            val parts = item.split('\t')
            // Malformed entries without a time and a name are skipped instead of failing the
            // render.
            if (parts.size < 3) continue
            val hhmm = parts[1]
            val name = parts[2]
            // The "literal" marker flags a pre-resolved string kept verbatim.
            val text = if (name == "literal") {
                parts[3]
            } else {
                val resId = ctx.resources.getIdentifier(name, "string", ctx.packageName)
                // Names with no matching string resource are skipped, so stored items whose
                // resource no longer exists simply disappear from the feed.
                if (resId == 0) continue
                // A "?"-prefixed arg is a short ID from deviceName's fallback; it is shown through
                // device_short without the "?".
                val args = parts.drop(3).map { if (it.startsWith("?")) ctx.getString(R.string.device_short, it.substring(1)) else it }
                if (args.isEmpty()) ctx.getString(resId) else ctx.getString(resId, *args.toTypedArray())
            }
            out.add("$hhmm  $text")
        }
        return out.joinToString("\n")
    }

    /** Monotonic counter so two items in the same minute keep insert order
     *  (the prefs set does not preserve insertion order). Seeded from the last
     *  stored seq + kept persisted so restarts don't reset it. */
    private var seqCounter: Int = prefs.getInt("activity_seq", 0)

    /**
     * The whole list is written as a set with the seq counter and lastRaw in one asynchronous
     * edit, so the three stay consistent after a restart.
     */
    private fun save() {
        prefs.edit()
            .putStringSet("activity_items", items.toSet())
            .putInt("activity_seq", seqCounter)
            .putString("activity_last_raw", lastRaw)
            .apply()
    }
}
