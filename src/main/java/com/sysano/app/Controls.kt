/*
 * Builds the control tiles for shared devices and keeps their state fresh. Each tile's state lives
 * in an Ent keyed "home|share", and tile() renders from it. load() sends either an empty body (a
 * poll) or a JSON command to deviceControl on the io executor, then stores the reply on the UI
 * thread, bumps ver and calls activity.render(). The ticker starts with the first tile() call and
 * repeats every 2 s. It walks the weakly held tile views, polls stale visible tiles and pulls
 * camera frames through camSnap(). sig() summarises ver values so the caller can detect that a
 * home's tiles changed.
 */
package com.sysano.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import java.text.NumberFormat
import sysano.Sysano
import org.json.JSONObject
import com.google.android.material.chip.ChipGroup
import com.google.android.material.slider.Slider
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * Device control tiles for shared devices; every read and command goes
 * through [Sysano.deviceControl].
 */
class Controls(private val activity: MainActivity) {

    /**
     * Per-tile state. st is the last state object and err the text to show. busy dims the card
     * during a command, and loading blocks overlapping polls. at is when the last load finished,
     * pend is an unsent or unconfirmed target temperature, and ver increases on every visible
     * change. snap, snapBusy and snapAt track the last camera frame and its fetch.
     */
    class Ent(
        var st: JSONObject? = null,
        var err: String = "",
        var busy: Boolean = false,
        var loading: Boolean = false,
        var at: Long = 0L,
        var pend: Double? = null,
        var ver: Int = 0,
        var snap: Bitmap? = null,
        var snapBusy: Boolean = false,
        var snapAt: Long = 0L
    )

    /**
     * Keyed "home|shareId". Entries are created on first use and never removed, so state survives
     * re-renders of the tile views.
     */
    private val ents = LinkedHashMap<String, Ent>()
    /**
     * Cards from the latest render, held weakly so discarded views can be collected. The ticker
     * drops entries whose view is gone.
     */
    private val views = LinkedHashMap<String, java.lang.ref.WeakReference<View>>()
    /**
     * Camera ImageViews by the same key, so camSnap can paint a new frame without a full
     * re-render.
     */
    private val camViews = LinkedHashMap<String, java.lang.ref.WeakReference<android.widget.ImageView>>()
    private val ui get() = activity.ui
    private val u get() = activity.u
    /**
     * Guards the ticker so it is posted only once, on the first tile() call.
     */
    private var started = false

    // Every 2 s: reload visible tiles whose state is older than their
    // safety interval, and refresh visible camera snapshots.
    private val ticker = object : Runnable {
        // The map is copied with toList() because dead entries are removed from views during the
        // loop.
        override fun run() {
            val now = System.currentTimeMillis()
            views.toList().forEach { (k, ref) ->
                val v = ref.get()
                    ?: run { views.remove(k); return@forEach }
                // Off-screen tiles are skipped, so only what the user sees is polled.
                if (!v.isAttachedToWindow || !v.isShown) return@forEach
                val e = ents[k] ?: return@forEach
                // The key is split once only, so a share id containing "|" stays whole; the home
                // part must not contain "|".
                val p = k.split("|", limit = 2)
                val hid = p[0]; val sid = p[1]
                val linking = (e.st?.optInt("linking") ?: 0) > 0
                val netOther = e.st?.optString("net") == "other"
                // Worked case: a tile with an error and a last load 31 s ago exceeds 30 000 ms and
                // reloads. One on the same network with no error waits 12 s. While linking, 1.8 s
                // is below the 2 s tick, so it reloads on every tick.
                val safety = when {
                    netOther -> 10_000L
                    e.err.isNotEmpty() -> 30_000L
                    linking -> 1_800L         // fast while linking is in progress
                    else -> 12_000L
                }
                // No poll while a target temperature is pending, so a reply from a poll cannot
                // race with the delayed "set" command.
                if (!e.loading && e.pend == null && now - e.at > safety) load(hid, sid)
                // Live camera snapshots refresh about every 2 s.
                val cam = camViews[k]?.get()
                // 2 200 ms is a little over the 2 s tick, so a frame is requested on every other
                // tick at most.
                if (cam != null && now - e.snapAt > 2_200) camSnap(hid, sid, e)
            }
            ui.postDelayed(this, 2_000)
        }
    }

    /**
     * Creates an empty Ent on first access; every read path goes through here, so a key always has
     * state once touched.
     */
    private fun ent(h: String, sid: String) =
        ents.getOrPut("$h|$sid") { Ent() }

    /**
     * With body null this is a poll; otherwise body is a command object such as
     * {"ch":"1","on":true}. A poll returns early while another load runs, but a command always
     * goes out.
     */
    fun load(h: String, sid: String, body: JSONObject? = null) {
        val e = ent(h, sid)
        if (e.loading && body == null) return
        e.loading = true
        // Commands render at once so the card dims (busy → alpha 0.7) before the reply arrives.
        if (body != null) { e.busy = true; e.ver++; activity.render() }
        activity.io.execute {
            var state: JSONObject? = null
            var err = ""
            try {
                // deviceControl blocks, hence the io executor. Its reply is parsed for a "state"
                // object. A missing key leaves state null with err empty.
                val out = Sysano.deviceControl(
                    h, sid, body?.toString() ?: ""
                )
                state = JSONObject(out).optJSONObject("state")
            } catch (ex: Exception) {
                val msg = ex.message ?: ""
                // An "unsupported" share error gets its own localized message. Any other failure
                // goes through activity.plainError.
                err = if (msg.contains("share_err:unsupported"))
                    text(R.string.ctl_old)
                else activity.plainError(msg)
            }
            // All Ent fields are written on the UI thread here, matching the reads in tile() and
            // the ticker.
            ui.post {
                e.loading = false; e.busy = false
                e.at = System.currentTimeMillis()   // gates the safety poll
                // pend is cleared only by a reply to a "set" command. Until then the thermostat
                // keeps showing the locally stepped value.
                if (body?.has("set") == true) e.pend = null
                if (state != null) {
                    // A tile that needed linking and now needs nothing has just been linked, which
                    // earns a one-time snackbar.
                    val wasLinking = (e.st?.optString("need") == "link")
                    if (wasLinking && state.optString("need").isEmpty()) {
                        activity.snack(text(R.string.ctl_linked))
                    }
                    e.st = state
                    // If any thermostat, channel or meter data came back, the state's err is not
                    // shown as the tile error. The data wins, and err is then shown only by the
                    // thermostat or camera branches.
                    val gotData = state.has("thermo") ||
                        (state.optJSONArray("channels")?.length() ?: 0) > 0 ||
                        (state.optJSONArray("meters")?.length() ?: 0) > 0
                    e.err = if (gotData) "" else state.optString("err")
                    // For commands, a reply that carries err still counts as failed and shows a
                    // snackbar. Polls stay silent.
                    if (body != null && state.optString("err").isNotEmpty())
                        activity.snack(text(R.string.ctl_failed))
                } else { e.err = err; if (body != null) activity.snack(err) }
                e.ver++; activity.render()
            }
        }
    }

    // Fetch one camera frame; a state that needs attention replaces the tile state.
    private fun camSnap(h: String, sid: String, e: Ent) {
        // No frame is fetched while a full load is in flight or another fetch is pending. snapAt
        // is set before the request, so a failed fetch also waits the 2.2 s interval.
        if (e.snapBusy || e.loading) return
        e.snapBusy = true
        e.snapAt = System.currentTimeMillis()
        activity.io.execute {
            var state: JSONObject? = null
            var bmp: Bitmap? = null
            try {
                state = JSONObject(Sysano.deviceControl(h, sid, "{\"snap\":true}"))
                    .optJSONObject("state")
                // The frame arrives base64 encoded in state.cam.snap. An empty or absent value
                // leaves bmp null and keeps the previous image.
                val snap = state?.optJSONObject("cam")?.optString("snap") ?: ""
                if (snap.isNotEmpty()) {
                    val bytes = Base64.decode(snap, Base64.DEFAULT)
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } catch (_: Exception) {}
            val got = state
            val frame = bmp
            ui.post {
                e.snapBusy = false
                // These states mean the camera view cannot show frames. The tile state is
                // replaced, the cached frame dropped and a full re-render triggered.
                if (got != null && (got.optString("need").isNotEmpty() ||
                        got.optString("err") == "not_onvif" || got.optString("net") == "other")) {
                    e.st = got
                    e.snap = null
                    e.ver++; activity.render()
                    return@post
                }
                // A normal frame is painted straight into the live ImageView without bumping ver,
                // so frame updates do not re-render the grid.
                if (frame != null) {
                    e.snap = frame
                    camViews["$h|$sid"]?.get()?.let {
                        it.setImageBitmap(frame)
                        it.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Builds a command body from pairs, e.g. json("ch" to "2", "on" to false) →
     * {"ch":"2","on":false}.
     */
    private fun json(vararg kv: Pair<String, Any?>): JSONObject =
        JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    /**
     * Returns one view that lays out all tiles of home h.
     */
    fun grid(h: String, list: List<ShareRepository.Share>): View {
        // Two columns on tablets/foldables (≥600dp), single column on phones.
        val cols = if (activity.resources.displayMetrics.widthPixels /
            activity.resources.displayMetrics.density >= 600) 2 else 1
        val wrap = u.vbox()
        // Worked case: 5 shares on a 2-column screen chunk into rows of 2, 2 and 1. The last row
        // gets an empty View in its second slot, so the lone tile keeps half width.
        for ((rowIdx, rowShares) in list.chunked(cols).withIndex()) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            for (ci in 0 until cols) {
                val sh = rowShares.getOrNull(ci)
                val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                if (ci > 0) params.marginStart = u.dp(10)
                row.addView(if (sh != null) tile(h, sh) else View(activity), params)
            }
            wrap.addView(row, u.lp(top = if (rowIdx > 0) 10 else 0))
        }
        return wrap
    }

    /** Signature of the home's control state; changes with any tile version. */
    fun sig(h: String): String = ents.filterKeys { it.startsWith("$h|") }
        .entries.joinToString { "${it.key}${it.value.ver}" }

    fun tile(h: String, sh: ShareRepository.Share): View {
        // The ticker starts lazily here, so it runs only once tiles are shown.
        if (!started) { started = true; ui.post(ticker) }
        // The same key format as ent(); the ticker splits it back into home and share.
        val k = "$h|${sh.id}"
        val e = ent(h, sh.id)
        // No state fetched yet → fetch now.
        if (e.at == 0L && !e.loading) ui.post { load(h, sh.id) }
        val st = e.st
        // The type reported by the device wins. Before any state arrives, the share's ctl picks a
        // default, and unknown values count as a switch.
        val type = st?.optString("type")?.ifEmpty { null }
            ?: when (sh.ctl) { "hue" -> "light"; "mhi" -> "thermostat"; "camera" -> "camera"; else -> "switch" }

        val card = u.card()
        val col = u.vbox(14, 14)
        card.addView(col)
        card.alpha = if (e.busy) 0.7f else 1f
        card.contentDescription = "ctl_${sh.name}"
        // Registers this card for the ticker. A re-render replaces the previous weak reference.
        views[k] = java.lang.ref.WeakReference(card)

        // Header: typed icon, name and model.
        val head = u.hbox()
        head.addView(u.iconTile(when (type) {
            "light" -> R.drawable.ic_bulb
            "thermostat" -> R.drawable.ic_thermo
            "meter" -> R.drawable.ic_gauge
            "camera" -> R.drawable.ic_camera
            else -> R.drawable.ic_power
        }, R.color.hn_info, R.color.hn_info_bg, 40))
        col.addView(head)
        val name = u.vbox()
        name.setPadding(u.dp(10), 0, u.dp(8), 0)
        name.addView(u.text(sh.name, 15f, bold = true).apply { maxLines = 2 })
        name.addView(u.muted(st?.optString("model")?.ifEmpty { null } ?: text(
            when (type) {
                "light" -> R.string.ctl_type_light
                "thermostat" -> R.string.ctl_type_thermostat
                "meter" -> R.string.ctl_type_meter
                "camera" -> R.string.ctl_type_camera
                else -> R.string.ctl_type_switch
            }
        )).apply { maxLines = 1 })
        head.addView(name, u.weight1())

        // Branch order below matters. No state, another network or a pending need each hide the
        // controls, and camera comes before the generic error text.
        val thermo = st?.optJSONObject("thermo")
        if (st == null) {
            col.addView(u.muted(e.err.ifEmpty { text(R.string.ctl_loading) }), u.lp(top = 10))
        } else if (st.optString("net") == "other") {
            col.addView(u.muted(text(R.string.ctl_net_other)), u.lp(top = 10))
        } else if (st.optString("need").isNotEmpty()) {
            val need = st.optString("need")
            col.addView(u.muted(text(when (need) {
                "auth" -> if (sh.ctl == "camera") R.string.ctl_need_cam else R.string.ctl_need_auth
                "login", "token" -> R.string.ctl_need_login
                "link" -> R.string.ctl_need_link
                else -> R.string.ctl_need_auth
            })), u.lp(top = 10))
            // Linking flow: while linking > 0 the tile shows a countdown, and the button is
            // disabled. Otherwise the button sends {"link":true}. Errors other than "link_button"
            // and the timeout are shown raw.
            if (need == "link") {
                val linking = st.optInt("linking")
                when {
                    linking > 0 -> col.addView(u.text(
                        text(R.string.ctl_link_wait, linking), 13.5f,
                        R.color.hn_brand_ink, bold = true
                    ), u.lp(top = 6))
                    st.optString("err") == "link_timeout" ->
                        col.addView(u.text(text(R.string.ctl_link_timeout), 13f, R.color.hn_warn), u.lp(top = 6))
                    st.optString("err").isNotEmpty() && st.optString("err") != "link_button" ->
                        col.addView(u.text(st.optString("err"), 13f, R.color.hn_warn), u.lp(top = 6))
                }
                col.addView(u.button(
                    text(if (linking > 0) R.string.ctl_link_waiting else R.string.ctl_link),
                    Ui.Btn.TONAL, R.drawable.ic_link, "ctl_link"
                ) { if (linking <= 0) load(h, sh.id, json("link" to true)) }.also { it.isEnabled = linking <= 0 },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = u.dp(8) })
            }
            // Token rejected → ask the user to re-authenticate.
            if ((need == "login" || need == "token") && st.optString("err") == "auth") {
                col.addView(u.text(text(R.string.ctl_ha_reauth), 13f, R.color.hn_warn), u.lp(top = 6))
            }
        } else if (type == "camera") {
            // CAMERA — latest JPEG frame inline, RTSP as selectable text.
            val cam = st.optJSONObject("cam")
            // A camera with no "cam" object is treated the same as one reporting not_onvif.
            if (st.optString("err") == "not_onvif" || cam == null) {
                col.addView(u.muted(text(R.string.ctl_cam_not_onvif)), u.lp(top = 10))
            } else {
                // camViews is updated only when the snapshot ImageView is built. Its first image
                // comes from the cached frame or from camSnap.
                if (cam.optBoolean("has_snap")) {
                    val iv = android.widget.ImageView(activity).apply {
                        adjustViewBounds = true
                        scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                        setBackgroundColor(0xFF0B0F14.toInt())
                        contentDescription = "ctl_cam_${sh.name}"
                        minimumHeight = u.dp(120)
                    }
                    // Start hidden until the first frame lands.
                    if (e.snap != null) iv.setImageBitmap(e.snap)
                    else iv.visibility = View.GONE
                    camViews[k] = java.lang.ref.WeakReference(iv)
                    col.addView(iv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = u.dp(10) })
                    if (e.snap == null) col.addView(u.muted(text(R.string.ctl_loading)), u.lp(top = 10))
                    if (st.optString("err") == "snap_failed")
                        col.addView(u.text(text(R.string.ctl_cam_snap_fail), 12.5f, R.color.hn_warn), u.lp(top = 4))
                    col.addView(u.muted(text(R.string.ctl_cam_live), 12f), u.lp(top = 4))
                } else {
                    col.addView(u.muted(text(R.string.ctl_cam_no_snap)), u.lp(top = 10))
                }
                val rtsp = cam.optString("rtsp")
                if (rtsp.isNotEmpty()) {
                    col.addView(u.muted(text(R.string.ctl_cam_rtsp), 12f), u.lp(top = 8))
                    col.addView(u.text(rtsp, 12f).apply { setTextIsSelectable(true) }, u.lp(top = 2))
                }
            }
        } else if (e.err.isNotEmpty()) {
            col.addView(u.muted(e.err), u.lp(top = 10))
        } else if (thermo != null) {
            thermostat(col, head, h, sh, e, thermo)
            // A thermostat state may also carry channels or meters, which are then drawn under the
            // climate block.
            if ((st.optJSONArray("channels")?.length() ?: 0) > 0 || (st.optJSONArray("meters")?.length() ?: 0) > 0)
                switches(col, h, sh, st)
        } else {
            switches(col, h, sh, st)
        }

        // Help link and open-the-device-page buttons.
        val tools = u.hbox()
        tools.gravity = android.view.Gravity.END
        val hp = helpAnchor(sh.ctl)
        if (hp != null) tools.addView(u.button(text(R.string.ctl_help), Ui.Btn.GHOST, R.drawable.ic_info, "ctl_help_${sh.name}") {
            helpOpen(hp)
        }.apply { minHeight = u.dp(36); minimumHeight = u.dp(36) })
        if (sh.web > 0) tools.addView(u.button(text(R.string.dev_open_page), Ui.Btn.GHOST, R.drawable.ic_globe, "ctl_page_${sh.name}") {
            activity.rs.openDevice(h, sh)
        }.apply { minHeight = u.dp(36); minimumHeight = u.dp(36) })
        if (tools.childCount > 0)
            col.addView(tools, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = u.dp(6) })
        return card
    }

    /** Meter rows and channel rows. */
    private fun switches(col: LinearLayout, h: String, sh: ShareRepository.Share, st: JSONObject) {
        // Non-object array entries are skipped, and a missing array becomes an empty list.
        val meters = st.optJSONArray("meters")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        } ?: emptyList()
        val channels = st.optJSONArray("channels")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        } ?: emptyList()
        // Total draw hero.
        meters.firstOrNull { it.optBoolean("total") }?.let { mt ->
            val hero = u.hbox()
            hero.gravity = android.view.Gravity.BOTTOM
            hero.addView(u.vbox().apply {
                addView(u.text(watts(dblOrNull(mt, "w")).ifEmpty { "–" }, 28f, bold = true))
                addView(u.muted(text(R.string.ctl_power_now), 12f))
            }, u.weight1())
            dblOrNull(mt, "kwh")?.let {
                hero.addView(u.vbox().apply {
                    gravity = android.view.Gravity.END
                    addView(u.text(kwh(it), 17f, bold = true))
                    addView(u.muted(text(R.string.ctl_energy), 12f).apply { gravity = android.view.Gravity.END })
                })
            }
            col.addView(hero, u.lp(top = 12))
        }
        // Meter readings that report a live value, three per row.
        val readings = meters.filter { !it.optBoolean("total") &&
            (it.has("w") || it.has("value")) }
        // Worked case: 4 readings make rows of 3 and 1. The second row gets 2 blank weight-1
        // views, so its one cell keeps a third of the width.
        for (row in readings.chunked(3)) {
            val rowLayout = u.hbox()
            for ((ci, mt) in row.withIndex()) {
                val cell = u.vbox(10, 8)
                cell.background = u.rounded(R.color.hn_bg, 10)
                cell.addView(u.muted(mt.optString("name"), 11.5f))
                cell.addView(u.text(
                    if (mt.has("value"))
                        num(mt.optString("value")) + " " + mt.optString("unit")
                    else watts(dblOrNull(mt, "w")).ifEmpty { "–" },
                    14f, bold = true
                ).apply { maxLines = 1 })
                dblOrNull(mt, "v")?.let {
                    // Voltage is rounded to a whole number, e.g. 229.6 → "230 V".
                    cell.addView(u.muted("${Math.round(it)} V", 11.5f))
                }
                rowLayout.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    .also { if (ci > 0) it.marginStart = u.dp(8) })
            }
            for (pad in row.size until 3) {
                val blank = View(activity)
                rowLayout.addView(blank, LinearLayout.LayoutParams(0, 1, 1f)
                    .also { it.marginStart = u.dp(8) })
            }
            col.addView(rowLayout, u.lp(top = 8))
        }
        // Channels — one row each.
        for ((ci, ch) in channels.withIndex()) {
            // Unnamed channels are numbered from 1 when there are several. A single unnamed
            // channel takes the share name.
            val chName = ch.optString("name").ifEmpty {
                if (channels.size > 1) text(R.string.ctl_ch, ci + 1) else sh.name
            }
            val on = ch.optBoolean("on")
            val row = u.hbox()
            row.setPadding(0, u.dp(8), 0, u.dp(2))
            row.addView(u.vbox().apply {
                addView(u.text(chName, 14.5f, bold = true).apply { maxLines = 2 })
                val bits = listOf(
                    text(if (on) R.string.ctl_on else R.string.ctl_off),
                    watts(dblOrNull(ch, "w")),
                    dblOrNull(ch, "kwh")?.takeIf { it > 0 }?.let { kwh(it) } ?: ""
                ).filter { it.isNotEmpty() }
                addView(u.muted(bits.joinToString(" · "), 12.5f))
            }, u.weight1())
            // Channels flagged ro get a status badge instead of a switch.
            if (ch.optBoolean("ro"))
                row.addView(u.badge(text(if (on) R.string.ctl_on else R.string.ctl_off),
                    if (on) Ui.Badge.OK else Ui.Badge.OFF))
            else
                row.addView(switchControl(on, "ctl_ch_${ch.optString("id")}") { c ->
                    ch.put("on", c)
                    load(h, sh.id, json("ch" to ch.optString("id"), "on" to c))
                })
            col.addView(row, u.lp(top = if (ci == 0) 8 else 2))
            // Light extras: brightness slider + color chips.
            if (ch.optString("kind") == "light" && ch.has("bri")) {
                val slider = Slider(activity).apply {
                    // Themed initial value, if any.
                    val a = activity.obtainStyledAttributes(
                        null,
                        intArrayOf(android.R.attr.value)
                    )
                    if (a.hasValue(0)) value = a.getFloat(0, 0f)
                    a.recycle()
                    valueFrom = 1f; valueTo = 100f; stepSize = 1f
                    // Device brightness is clamped into the 1..100 slider range, with 50 if
                    // missing. This overrides any themed value read above.
                    value = ch.optInt("bri", 50).coerceIn(1, 100).toFloat()
                    contentDescription = "ctl_bri_${ch.optString("id")}"
                    addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                        override fun onStartTrackingTouch(sl: Slider) {}
                        // The command is sent only when the touch ends, so dragging sends one
                        // request. Changing brightness also turns the light on.
                        override fun onStopTrackingTouch(sl: Slider) {
                            load(h, sh.id, json(
                                "ch" to ch.optString("id"),
                                "bri" to sl.value.toInt(), "on" to true
                            ))
                        }
                    })
                }
                col.addView(slider)
            }
            if (ch.optString("kind") == "light" && ch.optBoolean("has_color")) {
                val chips = u.hbox()
                chips.setPadding(0, u.dp(2), 0, u.dp(4))
                // Fixed swatch colors. The channel's color string matches one regardless of case
                // and gets a thicker brand-colored ring.
                for (c in listOf("#ffb46b", "#ffffff", "#ff3b30", "#ff9500", "#34c759", "#007aff", "#af52de")) {
                    val chosen = ch.optString("color").equals(c, ignoreCase = true)
                    val sw = View(activity).apply {
                        background = android.graphics.drawable.GradientDrawable().apply {
                            shape = android.graphics.drawable.GradientDrawable.OVAL
                            setColor(android.graphics.Color.parseColor(c))
                            setStroke(u.dp(if (chosen) 3 else 1), u.col(if (chosen) R.color.hn_brand else R.color.hn_line))
                        }
                        contentDescription = "ctl_color_$c"
                        // Picking a color also turns the light on.
                        setOnClickListener { load(h, sh.id, json("ch" to ch.optString("id"), "color" to c, "on" to true)) }
                    }
                    chips.addView(sw, LinearLayout.LayoutParams(u.dp(32), u.dp(32)).also { it.marginEnd = u.dp(8) })
                }
                val scroller = android.widget.HorizontalScrollView(activity).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(chips)
                }
                col.addView(scroller)
            }
        }
        // The empty message appears only when there are no channels, no meters and no thermostat
        // data.
        if (channels.isEmpty() && meters.isEmpty() && st.optJSONObject("thermo") == null)
            col.addView(u.muted(text(R.string.ctl_empty)), u.lp(top = 10))
    }

    /** Climate block. */
    private fun thermostat(col: LinearLayout, head: ViewGroup, h: String, sh: ShareRepository.Share,
                           e: Ent, th: JSONObject) {
        // The power switch goes into the header row that tile() passed in, next to the name.
        val on = th.optBoolean("on")
        head.addView(switchControl(on, "ctl_power") {
            load(h, sh.id, json("power" to it))
        })
        val hero = u.hbox()
        hero.gravity = android.view.Gravity.BOTTOM
        hero.addView(u.vbox().apply {
            addView(u.text(deg(dblOrNull(th, "room")), 30f, bold = true).apply { contentDescription = "ctl_room" })
            addView(u.muted(text(R.string.ctl_room), 12f))
        }, u.weight1())
        val facts = listOfNotNull(
            dblOrNull(th, "out")?.let { "${text(R.string.ctl_out)} ${deg(it)}" },
            dblOrNull(th, "kwh")?.let { kwh(it) },
            if (on && th.optBoolean("running")) text(R.string.ctl_running) else null,
            if (th.optBoolean("defrost")) text(R.string.ctl_defrost) else null,
            th.optString("error").takeIf { !it.isNullOrEmpty() && it != "00" }
                ?.let { text(R.string.ctl_unit_err, it) }
        )
        col.addView(hero, u.lp(top = 12))
        if (facts.isNotEmpty())
            col.addView(u.muted(facts.joinToString(" · "), 12.5f), u.lp(top = 2))

        // ± set target — dimmed while off.
        val minT = th.optDouble("min", 16.0); val maxT = th.optDouble("max", 31.0)
        val step = th.optDouble("step", 0.5)
        // A pending local target takes precedence over the device's reported set point.
        val shown = e.pend ?: th.optDouble("set")
        val ctrl = u.hbox()
        ctrl.gravity = android.view.Gravity.CENTER_VERTICAL
        ctrl.alpha = if (on) 1f else 0.6f
        fun stepBtn(dir: Int, icon: Int, desc: String): MaterialButton =
            u.button("", Ui.Btn.SECONDARY, icon, desc) {
                // Worked case: set 22.0, step 0.5, three taps on plus give pend 23.5. At max 31.0
                // further taps stay at 31.0.
                val base = e.pend ?: th.optDouble("set")
                e.pend = (base + dir * step).coerceIn(minT, maxT)
                e.ver++; activity.render()
                // Coalesce a burst of taps into one send.
                val tag = e.pend
                // The Ent is the message token, so each tap cancels the previous delayed send.
                // Only the value from the last tap goes out, 1.2 s after that tap.
                ui.removeCallbacksAndMessages(e)
                ui.postAtTime({ load(h, sh.id, json("set" to tag!!)) },
                    e, android.os.SystemClock.uptimeMillis() + 1_200)
            }.apply {
                setPadding(0, 0, 0, 0)
                iconPadding = 0
                iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                minWidth = u.dp(48); minimumWidth = u.dp(48)
            }
        ctrl.addView(stepBtn(-1, R.drawable.ic_minus, "ctl_minus"), LinearLayout.LayoutParams(u.dp(52), u.dp(48)))
        ctrl.addView(u.vbox().apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            addView(u.text(deg(shown), 22f, bold = true).apply {
                gravity = android.view.Gravity.CENTER
                contentDescription = "ctl_set"
            })
            addView(u.muted(text(R.string.ctl_target), 12f).apply { gravity = android.view.Gravity.CENTER })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        ctrl.addView(stepBtn(1, R.drawable.ic_plus, "ctl_plus"), LinearLayout.LayoutParams(u.dp(52), u.dp(48)))
        col.addView(ctrl, u.lp(top = 10))

        // Mode + fan chip selectors.
        fun names(key: String): List<String> {
            // A missing array gives no chips, though the section label is still added.
            val a = th.optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).map { a.optString(it) }
        }
        val modes = names("modes")
        val fans = names("fans")
        // Section labels for the chip rows.
        col.addView(u.text(text(R.string.ctl_mode), 12.5f, R.color.hn_ink2, bold = true),
            u.lp(top = 10))
        // The cached state is updated before sending, so the chip stays selected if the tile
        // re-renders before the reply.
        col.addView(chips(modes, th.optString("mode"), ::modeName, "ctl_mode") {
            th.put("mode", it); load(h, sh.id, json("mode" to it))
        })
        col.addView(u.text(text(R.string.ctl_fan), 12.5f, R.color.hn_ink2, bold = true),
            u.lp(top = 6))
        col.addView(chips(fans, th.optString("fan"), ::fanName, "ctl_fan") {
            th.put("fan", it); load(h, sh.id, json("fan" to it))
        })
    }

    /** On/off switch reporting each change. */
    private fun switchControl(initial: Boolean, desc: String,
                              onChange: (Boolean) -> Unit): MaterialSwitch =
        MaterialSwitch(activity).apply {
            // The initial state is set before the listener is attached, so building the control
            // does not send a command.
            isChecked = initial
            contentDescription = desc
            setOnCheckedChangeListener { _, next -> onChange(next) }
        }

    /** Single-select chip group; tapping the current chip keeps it checked. */
    private fun chips(items: List<String>, current: String?, label: (String) -> String,
                      desc: String, onSelect: (String) -> Unit): ChipGroup =
        ChipGroup(activity).apply {
            // Tapping the chip that was current at build time only re-checks it, so single
            // selection never leaves the group empty and no command is sent.
            isSingleSelection = true
            chipSpacingHorizontal = u.dp(6)
            chipSpacingVertical = u.dp(2)
            for (item in items) {
                addView(Chip(activity, null).apply {
                    text = label(item)
                    isCheckable = true
                    isChecked = item == current
                    isCheckedIconVisible = false
                    contentDescription = "${desc}_$item"
                    chipBackgroundColor = android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(u.col(R.color.hn_brand_50), u.col(R.color.hn_surface))
                    )
                    chipStrokeColor = android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(u.col(R.color.hn_brand), u.col(R.color.hn_line))
                    )
                    chipStrokeWidth = u.dpf(1f)
                    setTextColor(android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(u.col(R.color.hn_brand_ink), u.col(R.color.hn_ink2))
                    ))
                    setOnClickListener {
                        if (item != current) onSelect(item) else isChecked = true
                    }
                })
            }
        }

    /**
     * Unknown mode names are shown as they arrive. fanName also maps "middle" to the medium label.
     */
    private fun modeName(m: String) = when (m) {
        "auto" -> text(R.string.ctl_mode_auto); "cool" -> text(R.string.ctl_mode_cool)
        "heat" -> text(R.string.ctl_mode_heat); "dry" -> text(R.string.ctl_mode_dry)
        "fan" -> text(R.string.ctl_mode_fan); else -> m
    }
    private fun fanName(m: String) = when (m) {
        "auto" -> text(R.string.ctl_mode_auto); "quiet" -> text(R.string.ctl_fan_quiet)
        "low" -> text(R.string.ctl_fan_low); "medium", "middle" -> text(R.string.ctl_fan_medium)
        "high" -> text(R.string.ctl_fan_high); else -> m
    }
    /**
     * Always one decimal in the user's locale, e.g. 21.5 → "21.5°" and 22 → "22.0°". Null or NaN →
     * "–".
     */
    private fun deg(v: Double?) = if (v == null || v.isNaN()) "–" else NumberFormat.getNumberInstance()
        .apply { minimumFractionDigits = 1; maximumFractionDigits = 1 }.format(v) + "°"
    /**
     * Example: 1534 → "1.53 kW" and 42.4 → "42 W". Negative values are compared by magnitude. Null
     * or NaN give "", which callers replace or filter.
     */
    private fun watts(v: Double?) = if (v == null || v.isNaN()) "" else {
        if (kotlin.math.abs(v) >= 1000) NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(v / 1000) + " kW"
        else NumberFormat.getIntegerInstance().format(Math.round(v)) + " W"
    }
    private fun kwh(v: Double?) = if (v == null || v.isNaN()) "" else {
        // From 100 kWh up no decimals are shown, e.g. 123.4 → "123 kWh", 12.3 → "12.3 kWh".
        NumberFormat.getNumberInstance().apply { maximumFractionDigits = if (v >= 100) 0 else 2 }.format(v) + " kWh"
    }
    private fun num(s: String): String {
        val d = s.toDoubleOrNull()
        // Numeric strings are locale formatted with up to 2 decimals. Non-numeric values pass
        // through unchanged.
        return d?.let { NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(it) } ?: s
    }
    // A present value or null.
    private fun dblOrNull(o: JSONObject, key: String): Double? =
        if (o.has(key) && !o.isNull(key)) o.optDouble(key) else null

    /** Help page anchor for a controller type, or null when there is none. */
    private fun helpAnchor(ctl: String): String? = when (ctl) {
        "shelly" -> "shelly"
        "tasmota" -> "shelly"
        "hue" -> "hue"
        "ha" -> "home-assistant"
        "mhi" -> "mhi"
        "camera" -> "kamera"
        else -> null
    }
    // Opens the help page in the browser, in the UI language when it is offered.
    private fun helpOpen(anchor: String) {
        // Only the first locale's language is checked; languages outside the list get no query and
        // use the page's default.
        val lang = activity.resources.configuration.locales[0].language
        val q = if (lang in listOf("en", "et", "sv")) "?lang=$lang" else ""
        // A missing browser is ignored, so the help button does nothing.
        try {
            activity.startActivity(android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://help.example/ohjeet/$q#$anchor")
            ))
        } catch (_: Exception) {}
    }

    /**
     * Localized string with optional format arguments, e.g. text(R.string.ctl_ch, 2).
     */
    private fun text(id: Int, vararg args: Any): String = activity.getString(id, *args)
}
