/*
 * Builds a bottom sheet that shows a one-time pairing QR code and link, counts the code's
 * remaining life down once a second, and undoes everything when the sheet closes. show() builds
 * the views into the lateinit fields, marks both windows secure, asks for a code through
 * newCode(), starts the ticker and begins LAN advertising. newCode() makes the token and URI on
 * the io executor and posts them back to applyPairing(), which fills in the QR and the link and
 * calls tick(). tick() redraws the ring and the m:ss label and shows the expired overlay at zero.
 * close() runs from the dismiss listener; it stops the ticker, clears the token and the secure
 * flag, and detaches the sheet from the activity.
 */
package com.sysano.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator

/**
 * Bottom sheet that shows a one-time pairing QR code and link, with an expiry countdown.
 */
class PairingSheet(private val activity: MainActivity) {
    private val ui: Ui = activity.u
    private val dialog = BottomSheetDialog(activity)

    /**
     * These stay null until applyPairing runs and become null again in close(); tick(), copyLink()
     * and shareLink() do nothing while they are null.
     */
    private var token: String? = null
    private var uri: String? = null
    /**
     * Tracks whether the link box is expanded; only toggleTech changes it.
     */
    private var techOpen = false

    // Views mutated by tick()/newCode() — populated in show().
    private lateinit var ring: CircularProgressIndicator
    private lateinit var left: TextView
    private lateinit var qr: ImageView
    private lateinit var expired: LinearLayout
    private lateinit var linkText: TextView
    private lateinit var linkBox: LinearLayout

    /**
     * Must run before newCode() or tick() can touch the views, because the lateinit fields are
     * assigned only here.
     */
    fun show() {
        val root = ui.vbox(20, 8)

        // Header: title + close(x).
        val head = ui.hbox()
        head.addView(ui.text(t(R.string.pair_title), 20f, bold = true), ui.weight1())
        val closeBtn = MaterialButton(activity, null, 2130903758).apply { // icon button style attribute
            setIconResource(R.drawable.ic_x)
            iconTint = ColorStateList.valueOf(ui.col(R.color.hn_ink2))
            contentDescription = "pair_close"
            setOnClickListener { dialog.dismiss() }
        }
        head.addView(closeBtn)
        root.addView(head)

        // QR + expired overlay.
        val frame = FrameLayout(activity).apply {
            background = ui.rounded(R.color.hn_surface, 16, R.color.hn_line)
            setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        }
        qr = ImageView(activity).apply {
            contentDescription = "pair_qr"
            setBackgroundColor(Color.WHITE)
        }
        frame.addView(qr, FrameLayout.LayoutParams(ui.dp(232), ui.dp(232)))

        // The overlay sits on top of the QR in the same 232dp frame, so making it visible hides
        // the code.
        expired = ui.vbox().apply {
            gravity = Gravity.CENTER
            setBackgroundColor(ui.col(R.color.hn_surface))
            visibility = View.GONE
        }
        expired.addView(ui.text(t(R.string.pair_expired), 15f, bold = true).apply { gravity = Gravity.CENTER })
        expired.addView(ui.button(t(R.string.pair_regenerate), Ui.Btn.PRIMARY, R.drawable.ic_refresh) { newCode() },
            ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, top = 10))
        frame.addView(expired, FrameLayout.LayoutParams(ui.dp(232), ui.dp(232)))
        root.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = ui.dp(12)
        })

        // Countdown row: determinate ring + mm:ss.
        val tRow = ui.hbox().apply { gravity = Gravity.CENTER; setPadding(0, ui.dp(12), 0, 0) }
        val ringHost = FrameLayout(activity)
        ring = CircularProgressIndicator(activity, null, com.google.android.material.R.attr.circularProgressIndicatorStyle).apply {
            // Progress is set in whole seconds, so max 300 makes a full ring mean 300 seconds,
            // which matches the initial "5:00"; with 150 seconds left, half the ring is drawn.
            max = 300
            indicatorSize = ui.dp(44)
            trackThickness = ui.dp(4)
            setIndicatorColor(ui.col(R.color.hn_brand))
            trackColor = ui.col(R.color.hn_brand_100)
            isIndeterminate = false
        }
        ringHost.addView(ring)
        left = ui.text("5:00", 12f, R.color.hn_brand_ink, true).apply {
            gravity = Gravity.CENTER; contentDescription = "pair_countdown"
        }
        ringHost.addView(left, FrameLayout.LayoutParams(ui.dp(44), ui.dp(44)))
        tRow.addView(ringHost)
        tRow.addView(ui.muted(t(R.string.pair_once), 13.5f).apply { setPadding(ui.dp(12), 0, 0, 0) })
        root.addView(tRow)

        // 1-2-3 micro-steps.
        val steps = ui.vbox().apply { setPadding(0, ui.dp(14), 0, 0) }
        listOf(R.string.pair_step1, R.string.pair_step2, R.string.pair_step3).forEachIndexed { i, res ->
            val row = ui.hbox().apply { setPadding(0, ui.dp(5), 0, ui.dp(5)) }
            row.addView(ui.text("${i + 1}", 12f, R.color.hn_brand_ink, true).apply {
                gravity = Gravity.CENTER
                background = ui.rounded(R.color.hn_brand_50, 99)
            }, LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)))
            row.addView(ui.text(t(res), 14f, R.color.hn_ink2).apply { setPadding(ui.dp(12), 0, 0, 0) }, ui.weight1())
            steps.addView(row)
        }
        root.addView(steps)

        // Actions: regenerate (retry) + stop.
        val acts = ui.hbox().apply { setPadding(0, ui.dp(14), 0, 0) }
        acts.addView(ui.button(t(R.string.pair_regenerate), Ui.Btn.SECONDARY, R.drawable.ic_refresh, contentDesc = "pair_regenerate") { newCode() }, ui.weight1())
        acts.addView(ui.button(t(R.string.pair_stop), Ui.Btn.PRIMARY, contentDesc = "pair_cancel") { dialog.dismiss() },
            ui.weight1().apply { marginStart = ui.dp(8) })
        root.addView(acts)

        // Technical link (collapsed).
        val tech = ui.button(t(R.string.tech_show), Ui.Btn.GHOST, contentDesc = "pair_tech") {}
        tech.setOnClickListener { toggleTech(tech) }
        root.addView(tech, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, top = 4))

        linkBox = ui.vbox().apply { visibility = View.GONE }
        linkText = ui.mono("").apply { contentDescription = "pair_link" }
        linkBox.addView(ui.muted(t(R.string.pair_link_label)))
        linkBox.addView(linkText)
        val lb = ui.hbox()
        lb.addView(ui.button(t(R.string.pair_copy), Ui.Btn.SECONDARY, R.drawable.ic_link, "copy_link") { copyLink() })
        lb.addView(ui.button(t(R.string.pair_send), Ui.Btn.TONAL, null, "send_link") { shareLink() },
            ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = ui.dp(8) })
        linkBox.addView(lb, ui.lp(top = 6))
        root.addView(linkBox)
        root.addView(ui.spacer(16))

        val sheet = NestedScrollView(activity).apply { addView(root) }
        dialog.setContentView(sheet)
        dialog.behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        dialog.behavior.setDraggable(true)
        // FLAG_SECURE on the dialog and on the activity keeps the code out of screenshots and
        // recent-app previews; close() clears the activity's flag again.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Every way the sheet can go away ends in close(): the x button, the stop button, a swipe,
        // dismiss(), or tick() finding the node stopped.
        dialog.setOnDismissListener { close() }
        dialog.show()

        // newCode() returns at once, and until the token arrives each tick returns early without
        // drawing.
        newCode()
        activity.ui.post(ticker)
        // Advertise on the LAN while pairing; stopped in close().
        val peerId = activity.snap.peerId
        // Advertising starts only when a peer id exists, while close() stops advertising in every
        // case.
        if (peerId.isNotEmpty()) activity.lan.advertise(peerId, Prefs.deviceName(activity))
    }

    private fun toggleTech(btn: MaterialButton) {
        techOpen = !techOpen
        linkBox.visibility = if (techOpen) View.VISIBLE else View.GONE
        btn.text = t(if (techOpen) R.string.tech_hide else R.string.tech_show)
    }

    /**
     * Posts itself again every second until close() removes it; removeCallbacks works only because
     * this same instance is passed to it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            activity.ui.postDelayed(this, 1000L)
        }
    }

    private fun newCode() {
        // The overlay is hidden right away, but the QR keeps its old or cleared image until
        // applyPairing delivers the new one.
        expired.visibility = View.GONE
        // Build the token and URI off the UI thread, then apply them on the UI thread.
        activity.io.execute {
            val tk = sysano.Sysano.newPairToken()
            // If building the URI throws, u is null: the token is still stored and counted down,
            // but the QR and link keep their previous content and copy and share do nothing. The
            // addresses are passed one per line.
            val u = try { sysano.Sysano.buildPairURI(tk, Net.androidAddrs(activity).joinToString("\n")) } catch (_: Exception) { null }
            activity.ui.post { applyPairing(tk, u) }
        }
    }

    // Runs on the UI thread once the native layer has produced the token + URI.
    private fun applyPairing(tk: String?, u: String?) {
        // A code that arrives after close() is cleared in the core as well, so no token stays
        // valid without a sheet.
        if (!dialog.isShowing) { sysano.Sysano.clearPairToken(); return }
        token = tk
        uri = u
        u?.let {
            qr.setImageBitmap(activity.makeQr(it))
            linkText.text = it
        }
        // Draws the countdown at once instead of waiting up to a second for the ticker.
        tick()
    }

    fun tick() {
        token ?: return
        val exp = sysano.Sysano.pairTokenExpiresMs()
        // A stopped node dismisses the sheet, and dismissing runs close().
        if (!sysano.Sysano.isRunning()) { dialog.dismiss(); return }
        // An expiry of 0 counts as already expired. Integer division truncates, so an expiry
        // 90,500 ms away gives 90; a past expiry goes negative and is clamped to 0 on the next
        // line.
        var secs = if (exp == 0L) 0L else (exp - System.currentTimeMillis()) / 1000
        if (secs < 0) secs = 0
        ring.setProgressCompat(secs.toInt(), true)
        // formatElapsedTime gives "04:59" for 299, and removing one leading zero gives "4:59"; 0
        // becomes "0:00".
        left.text = DateUtils.formatElapsedTime(secs).removePrefix("0")
        // This branch runs again on every tick while the count is zero, until newCode brings a
        // fresh token.
        if (secs == 0L) {
            expired.visibility = View.VISIBLE
            qr.setImageDrawable(null) // clear the expired code
        }
    }

    private fun copyLink() { uri?.let { activity.copy("SysaNo", it) } }

    private fun shareLink() {
        val u = uri ?: return
        val subject = t(R.string.pair_share_subject)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, t(R.string.pair_share_body, u))
        }
        // Any exception from starting the chooser is ignored, so the sheet stays open.
        try { activity.startActivity(Intent.createChooser(send, subject)) } catch (_: Exception) {}
    }

    private fun close() {
        // The ticker is removed before the state is cleared, so no tick runs against a
        // half-cleared sheet. clearPairToken is called only when a token was actually issued.
        activity.ui.removeCallbacks(ticker)
        if (token != null) sysano.Sysano.clearPairToken()
        token = null
        uri = null
        // Stop advertising now that pairing is closing.
        activity.lan.stopAdvertising()
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The activity's reference is cleared only if it still points at this sheet, so a newer
        // sheet is not detached.
        if (activity.pairing === this) activity.pairing = null
    }

    /**
     * Does nothing when the sheet is not showing.
     */
    fun dismiss() { if (dialog.isShowing) dialog.dismiss() }

    /**
     * Format arguments are passed through to getString, for example the URI in pair_share_body.
     */
    private fun t(id: Int, vararg a: Any) = activity.getString(id, *a)
}
