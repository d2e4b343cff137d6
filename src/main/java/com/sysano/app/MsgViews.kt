/*
 * Builds the views for a home's sent-message thread. sig reduces the thread to a string of each
 * message's id and state, so the string differs whenever a message is added or changes state.
 * bubble turns one message into a right-aligned card whose colour, badge and extra rows follow
 * that state. A failed bubble hands the same message back to MainActivity.sendMsg, so what it
 * shows next is whatever Messages records.
 */
package com.sysano.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

// Renders the home's message thread. Pure UI — sending lives in MainActivity
// (sendMsg); reach through `a`. This is the chat view: the user's sent bubbles
// (right-aligned) carrying their delivery state, with retry.
object MsgViews {

    // Signature of the home's message thread: each message's id and state, joined.
    fun sig(a: MainActivity, homeId: String): String =
        Messages.forHome(a, homeId).joinToString { "${it.id}${it.state}" }

    // One sent message: a right-aligned bubble with the text, send time +
    // delivery state, and — for a failed message — the home's reason + a retry.
    fun bubble(sc: Screen, m: Msg): View {
        val a = sc.a; val u = a.u
        val wrap = u.vbox().apply { gravity = Gravity.END }
        // Failed messages get the danger background, while sending and delivered share the brand
        // tint, so only the badge tells those two apart.
        val bubble = u.card(if (m.state == "failed") R.color.hn_danger_bg else R.color.hn_brand_50, radius = 14)
        val col = u.vbox(14, 10)
        col.addView(u.text(m.text, 15f), u.lp())
        val meta = u.hbox().apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        meta.addView(u.muted(sc.time(m.time) + "  ", 12f))
        // Any state other than delivered or sending falls through to the failed badge, not only
        // "failed" itself.
        meta.addView(when (m.state) {
            "delivered" -> u.badge(a.getString(R.string.msg_delivered), Ui.Badge.OK)
            "sending" -> u.badge(a.getString(R.string.msg_sending), Ui.Badge.INFO)
            else -> u.badge(a.getString(R.string.msg_failed), Ui.Badge.DANGER)
        })
        col.addView(meta, u.lp(top = 6))
        if (m.state == "failed") {
            // An empty reason adds no row, so the retry button sits right under the time-and-badge
            // line.
            if (m.err.isNotEmpty())
                col.addView(u.muted(m.err, 12.5f), u.lp(top = 4))
            // Retry resends the same message through MainActivity.sendMsg.
            col.addView(u.button(a.getString(R.string.retry), Ui.Btn.TONAL, R.drawable.ic_refresh, "msg_retry") {
                a.sendMsg(m)
            }, u.lp(ViewGroup.LayoutParams.WRAP_CONTENT, top = 6))
        }
        bubble.addView(col)
        // The description carries the raw state, for example "msg_failed".
        bubble.contentDescription = "msg_" + m.state
        // Right-aligned, with a left gutter so it reads as the user's own line.
        wrap.addView(bubble, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = u.dp(48) })
        return wrap
    }
}
