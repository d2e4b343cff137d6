/*
 * Provides the base class for the app's screens, which MainActivity drives. Subclasses supply a
 * title, an optional subtitle, a render signature, optional bar actions, a FAB choice and the view
 * from build. Shared helpers build the battery banner, the device grids and the event log card,
 * and format file sizes, times and transfer progress. Every helper reaches resources, strings and
 * state through the owning activity `a`.
 */
package com.sysano.app

import android.text.TextUtils
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.progressindicator.LinearProgressIndicator

abstract class Screen(val a: MainActivity) {
    /**
     * Read from the activity on every access rather than stored, so a Screen always uses the
     * activity's current Ui.
     */
    val u: Ui get() = a.u

    /** Page title for the bar. */
    abstract fun title(): String?

    /** One-line state summarizing this view. */
    open fun subtitle(): String? = null

    /** A cheap signature of everything [build] renders. */
    abstract fun sig(): String

    /**
     * Adds nothing by default; overriding screens add their own views into bar.
     */
    open fun actions(bar: LinearLayout) {}

    /** Whether the shell offers pairing on this screen's FAB. */
    open fun showPairFab(): Boolean = false

    abstract fun build(): View

    /**
     * Formats string resource id with args through the activity's getString.
     */
    fun s(id: Int, vararg args: Any): String = a.getString(id, *args)

    /**
     * This extension is visible only inside Screen subclasses. It adds v with layout params from
     * u.lp, offset by top.
     */
    fun LinearLayout.add(v: View, top: Int = 0) {
        addView(v, u.lp(top = top))
    }

    /** The same, with the parent passed first, as in add(page, view, margin = 8). */
    @JvmName("addTo") fun add(parent: LinearLayout, v: View, margin: Int = 0) = parent.add(v, margin)

    // ---- Reusable building blocks -------------------------------------------

    /** The battery-optimization banner; [allowDismiss] adds a "later" button. */
    fun batteryBanner(allowDismiss: Boolean): View =
        u.banner(
            R.drawable.ic_battery, s(R.string.battery_title), s(R.string.battery_body),
            Ui.Badge.WARN,
            listOfNotNull(
                u.button(s(R.string.battery_opt_button), Ui.Btn.SECONDARY, R.drawable.ic_battery,
                    "battery_opt") { a.openBatterySettings() },
                if (allowDismiss) u.button(s(R.string.later), Ui.Btn.GHOST) { a.setBatteryLater(true); a.render(true) } else null,
            ),
        ).apply { contentDescription = "battery_card" }

    /**
     * Grid for the non-controllable share tiles. Columns derive from the
     * available width (170 dp each, at least 2); titles wrap to up to 2 lines.
     */
    private fun pageGrid(homeId: String, items: List<ShareRepository.Share>): View {
        val dm = a.resources.displayMetrics
        // The width is converted to dp, 32 is subtracted, and the result is divided by 170 and
        // truncated. Example: 1080 px at density 2.625 gives 411.4 dp, then 379.4 / 170 = 2.2, so
        // 2 columns. 1600 px at density 2 gives 768 / 170 = 4.5, so 4 columns.
        val cols = maxOf(2, ((dm.widthPixels / dm.density - 32) / 170).toInt())
        val rows = u.vbox()
        for ((ri, rowItems) in items.chunked(cols).withIndex()) {
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            // Loops over every column even on a short last row. Each slot has weight 1, so tiles
            // keep equal widths.
            for (ci in 0 until cols) {
                val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).also {
                    if (ci > 0) it.marginStart = u.dp(10)
                }
                val share = rowItems.getOrNull(ci)
                // An empty View fills an unused slot so the row's weights still add up to cols.
                if (share == null) { row.addView(View(a), lp); continue }
                val isCamera = share.subtype == "camera"
                val tile = u.card()
                val body = u.vbox(14, 14)
                body.addView(u.iconTile(
                    if (isCamera) R.drawable.ic_camera else R.drawable.ic_radar, R.color.hn_warn, R.color.hn_warn_bg, 44))
                body.addView(u.text(share.name, 15f, bold = true).also {
                    it.maxLines = 2; it.ellipsize = TextUtils.TruncateAt.END
                }, u.lp(top = 10))
                // A soon share shows the soon label instead of its kind.
                body.addView(u.muted(if (share.soon) s(R.string.soon)
                    else s(if (isCamera) R.string.kind_camera else R.string.item_device)), u.lp(top = 2))
                tile.addView(body)
                tile.isClickable = true; tile.isFocusable = true
                tile.contentDescription = "dev_tile_${share.name}"
                // Only shares that are not soon open; the others show a snackbar.
                tile.setOnClickListener { if (!share.soon) a.rs.openDevice(homeId, share)
                    else a.snack(s(R.string.err_s_unsupported)) }
                row.addView(tile, lp)
            }
            // A gap of 10 separates rows, with none above the first.
            rows.addView(row, u.lp(top = if (ri > 0) 10 else 0))
        }
        return rows
    }

    /** Controllable, available shares go through the control surface's grid;
     *  the rest fall back to the share tile grid. */
    fun deviceGrid(homeId: String, all: List<ShareRepository.Share>): View {
        // A share counts as controllable only if its ctl list is non-empty and it is not soon.
        val controllable = all.filter { it.ctl.isNotEmpty() && !it.soon }
        // Membership uses equality, so a share equal to any controllable one is left out too.
        val others = all.filter { it !in controllable }
        if (controllable.isNotEmpty()) {
            val grid = a.ctl.grid(homeId, controllable)
            return if (others.isEmpty()) grid else u.vbox().apply {
                addView(grid); addView(pageGrid(homeId, others), u.lp(top = 10))
            }
        }
        // Reached when nothing is controllable, so others is the whole list. An empty list yields
        // an empty vbox.
        return pageGrid(homeId, others)
    }

    /** The in-app event log card. */
    fun eventsCard(): View {
        // When the rendered log is empty, the log_empty string is shown instead.
        val text = a.events.render().ifEmpty { s(R.string.log_empty) }
        val card = u.card()
        card.addView(u.text(text, 13f, R.color.hn_ink2).apply {
            setPadding(u.dp(16), u.dp(12), u.dp(16), u.dp(12))
            setLineSpacing(0f, 1.25f)
            contentDescription = "events"
        })
        return card
    }

    /**
     * Takes the text after the last dot, lowercased. A name without a dot gives an empty extension
     * and the generic icon. "IMG.JPG" maps to the image icon, and "a.tar.gz" gives "gz", which
     * maps to the file icon.
     */
    fun iconForName(n: String): Int = when (n.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp" -> R.drawable.ic_image
        "mp4", "mkv", "mov", "avi", "webm" -> R.drawable.ic_film
        else -> R.drawable.ic_file
    }

    /**
     * A negative byte count gives an empty string.
     */
    fun size(bytes: Long): String =
        if (bytes < 0) "" else Formatter.formatShortFileSize(a, bytes)

    fun time(ms: Long): String =
        DateUtils.formatDateTime(a, ms,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH)

    /**
     * Any gap under a minute, including a future ms, shows just_now. Otherwise the span is given
     * with minute resolution.
     */
    fun rel(ms: Long): String =
        if (System.currentTimeMillis() - ms < 60_000) s(R.string.just_now)
        else DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), 60_000).toString()

    /** A thin progress bar whose state comes from the service's shared progress
     *  map: determinate when the total is known, indeterminate otherwise.
     *  [t] is the transfer row keying the map. */
    fun progressBar(t: Transfer): View {
        val bar = LinearProgressIndicator(a)
        val p = a.rs.progress[t.id]
        // Requires a positive total, which also keeps the division below from dividing by zero.
        if (p != null && p.second > 0) {
            bar.isIndeterminate = false
            bar.max = 1000
            // Scales to tenths of a percent: 250 of 1000 bytes gives 250.
            bar.progress = (p.first * 1000 / p.second).toInt()
        } else {
            bar.isIndeterminate = true
        }
        bar.setIndicatorColor(u.col(R.color.hn_brand))
        bar.trackCornerRadius = u.dp(4)
        return bar
    }

    fun runningLabel(t: Transfer, homeName: String): String {
        val p = a.rs.progress[t.id]
        // Integer division truncates: 1 of 3 gives 33 %.
        val pct = if (p != null && p.second > 0) " · ${p.first * 100 / p.second} %" else ""
        // Only get and put rows include the percentage. Any other kind uses the sending label
        // alone.
        return when (t.kind) {
            "get" -> s(R.string.xfer_from, homeName, t.folder) + pct
            "put" -> s(R.string.xfer_to, homeName, t.folder) + pct
            else -> s(R.string.transfer_sending_to, homeName)
        }
    }
}
