/*
 * Shows the message thread stored for one home, looked up by homeId on each call. When that home
 * is no longer listed, the page stays blank and no write button is offered. Messages appear as
 * bubbles, followed by a clear button whose deletion runs only from the confirming callback.
 */
package com.sysano.app

import android.view.Gravity
import android.view.View

class ThreadScreen(a: MainActivity, private val homeId: String) : Screen(a) {
    override fun title() = s(R.string.msg_section)
    override fun subtitle(): String? = getHome()?.name
    /**
     * Appends this home's homeVia entry, so a change of that route alters the signature even when
     * the messages stay the same.
     */
    override fun sig(): String = MsgViews.sig(a, homeId) + a.homeVia[homeId]

    override fun actions(bar: android.widget.LinearLayout) {
        getHome()?.let { h ->
            bar.addView(u.button(s(R.string.msg_write), Ui.Btn.PRIMARY, R.drawable.ic_message, "msg_write") { a.sendMessageDialog(h) })
        }
    }

    override fun build(): View = a.page {
        val h = getHome() ?: return@page
        val thread = Messages.forHome(a, homeId)
        add(this, u.muted(s(R.string.msg_where, h.name)), 8)

        if (thread.isEmpty()) {
            add(this, u.empty(R.drawable.ic_message, s(R.string.msg_section), s(R.string.msg_empty), u.button(s(R.string.msg_write), Ui.Btn.PRIMARY, R.drawable.ic_message, "msg_write_empty") { a.sendMessageDialog(h) }), 12)
            return@page
        }
        for (m in thread) add(this, MsgViews.bubble(this@ThreadScreen, m), 10)
        add(this, u.button(s(R.string.msg_clear), Ui.Btn.GHOST, R.drawable.ic_trash, "msg_clear") {
            val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(a)
            builder.setTitle(R.string.msg_clear)
            // Clears only this home's messages, then calls a.render(true) so the page is rebuilt
            // without them.
            builder.setPositiveButton(R.string.msg_clear) { _, _ -> Messages.clear(a, homeId); a.render(true) }
            builder.setNegativeButton(R.string.cancel, null)
            builder.show()
        }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }, 12)
    }

    private fun getHome() = Homes.list(a).find { it.id == homeId }
}
