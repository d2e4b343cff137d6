/*
 * Builds the detail page for one saved home, found by homeId: an action bar, a relay banner, the
 * home's shares split into folders and devices, its first three messages, management rows and a
 * collapsible technical card. The home is looked up again from Homes on every access, so once it
 * is removed the page builds only its empty shell. subtitle, sig and build all read the same
 * activity maps, homeVia and homeChecking. Taps hand off to activity methods, and the tech toggle
 * changes techOpen and re-renders.
 */
package com.sysano.app

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

class HomeDetailScreen(
    a: MainActivity,
    private val homeId: String,
) : Screen(a) {

    /** Home verschwunden (entfernt) → nichts rendern. */
    private val home: Home? get() = Homes.list(a).firstOrNull { it.id == homeId }

    init {
        // Screen offen → Shares laden.
        a.rs.load(homeId)
    }

    override fun title(): String = home?.name ?: s(R.string.home_default_name)

    /**
     * A known route is used only when Net.viaLabel gives non-null text. Otherwise the checking
     * text appears while homeChecking holds the id, and the offline text appears in all other
     * cases. For example, no homeVia entry with the id in homeChecking gives the checking string.
     */
    override fun subtitle(): String {
        val v = a.homeVia[homeId]
        if (v != null) Net.viaLabel(a, v)?.let { return it }
        return if (a.homeChecking.contains(homeId)) s(R.string.home_checking)
        else s(R.string.home_offline_sub)
    }

    /**
     * Home supports copy, so it is a data class, and its toString includes id, name and added. A
     * rename therefore changes this string, and a removed home contributes "null". Any change in
     * route, checking state, techOpen, shares, ctl or messages also yields a different string.
     */
    override fun sig(): String =
        "${home}${a.homeVia[homeId]}${a.homeChecking.contains(homeId)}" +
            "${a.techOpen}${a.rs.sharesSig(homeId)}${a.ctl.sig(homeId)}" +
            MsgViews.sig(a, homeId)

    override fun build(): View = a.page {
        // Returning from the page lambda leaves an empty page when the home is gone; h is then
        // used for the name and the dialogs.
        val h = home ?: return@page
        // Aktionsleiste oben: primär Datei senden, sekundär Nachricht.
        val bar = u.hbox()
        bar.addView(u.button(s(R.string.pick_send_file), Ui.Btn.PRIMARY,
            R.drawable.ic_upload, "send_file") { a.pickFile(h.id) }, u.weight1())
        bar.addView(u.button(s(R.string.send_message), Ui.Btn.SECONDARY,
            R.drawable.ic_message, "send_message") { a.sendMessageDialog(h) },
            u.weight1().apply { marginStart = u.dp(8) })
        add(bar, 8)
        // Verbindungsband: nur Aufmerksamkeitsfälle.
        if (a.homeVia[homeId] == Net.Via.PUBLIC_RELAY) {
            add(u.banner(R.drawable.ic_info, s(R.string.via_public_relay),
                s(R.string.via_public_relay_note), Ui.Badge.INFO), 12)
        }
        // Freigaben.
        addView(u.section(s(R.string.shared_folders)))
        sharesBlock()
        // Nachrichten dieses Homes.
        addView(u.section(s(R.string.msg_section)))
        val mine = Messages.forHome(a, homeId)
        if (mine.isEmpty()) add(u.muted(s(R.string.msg_where, h.name)))
        else {
            // At most three bubbles are shown, while the button label carries the full count: 5
            // messages give 3 bubbles plus a show-all button with 5.
            mine.take(3).forEach { add(MsgViews.bubble(this@HomeDetailScreen, it), 8) }
            add(u.button(s(R.string.msg_show_all, mine.size), Ui.Btn.GHOST,
                R.drawable.ic_message, "msg_all") {
                // The thread is set first, then the current tab is shown again.
                a.setThread(homeId)
                a.showTab(a.tab)
            }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }, 4)
        }
        // An diesem Home verwalten — nur hierher passende Ziele.
        addView(u.section(s(R.string.manage)))
        add(u.listCard(listOf(
            u.itemRow(R.drawable.ic_refresh, s(R.string.check_connection),
                s(R.string.check_connection_sub), chevron = true, contentDesc = "check_conn") {
                a.checkHome(homeId)
            },
            u.itemRow(R.drawable.ic_edit, s(R.string.home_rename), h.name,
                chevron = true, contentDesc = "rename_home") {
                a.renameHomeDialog(homeId, h.name)
            },
            u.itemRow(R.drawable.ic_trash, s(R.string.forget_home),
                s(R.string.forget_home_sub), tint = R.color.hn_danger,
                bg = R.color.hn_danger_bg, contentDesc = "forget_home") {
                a.confirmRemoveHome(h)
            },
        )))
        // Technik (einklappbar).
        add(techToggle(), 12)
        // techOpen lives on the activity, so its value outlasts this screen instance and is shared
        // with anything else that reads it.
        if (a.techOpen) {
            val card = u.card()
            val box = u.vbox(16, 12)
            box.addView(u.muted(s(R.string.tech_home_id)))
            box.addView(u.mono(homeId))
            box.addView(u.button(s(R.string.copy), Ui.Btn.SECONDARY, R.drawable.ic_link) {
                a.copy("SysaNo", homeId)
            }, u.lp(w = -2, top = 8))
            card.addView(box)
            add(card, 8)
        }
    }

    /**
     * Shows exactly one state, checked in this order: loading, old host, failure with no data,
     * empty list, then the list itself. A LOADING or ERROR state that still holds shares falls
     * through to the list, so shares already loaded stay visible during a reload or after a failed
     * retry.
     */
    private fun LinearLayout.sharesBlock() {
        val st = a.rs.byHome[homeId]
        if (st == null || (st.st == RemoteShares.St.LOADING && st.shares.isEmpty())) {
            val spin = LinearProgressIndicator(a).apply {
                isIndeterminate = true
                setIndicatorColor(u.col(R.color.hn_brand))
            }
            add(spin, 4)
            add(u.muted(s(R.string.home_shares_loading)), 8)
            return
        }
        if (st.st == RemoteShares.St.OLD) {
            add(u.empty(R.drawable.ic_folder, s(R.string.home_old_title),
                s(R.string.err_s_oldhost)))
            return
        }
        if (st.st == RemoteShares.St.ERROR && st.shares.isEmpty()) {
            add(u.banner(R.drawable.ic_info, s(R.string.home_shares_failed), st.err,
                Ui.Badge.WARN, listOf(u.button(s(R.string.retry), Ui.Btn.SECONDARY,
                R.drawable.ic_refresh, "shares_retry") {
                // The second argument differs from the init call, which passes only homeId.
                a.rs.load(homeId, true)
            })))
            return
        }
        if (st.shares.isEmpty()) {
            add(u.empty(R.drawable.ic_folder, s(R.string.home_no_shares_title),
                s(R.string.home_no_shares_body),
                u.button(s(R.string.refresh), Ui.Btn.SECONDARY, R.drawable.ic_refresh,
                    "shares_refresh") { a.rs.load(homeId, true) }))
            return
        }
        // Splits by kind: everything not equal to "device" is listed as folder rows, and devices
        // go to the grid below.
        val folders = st.shares.filter { it.kind != "device" }
        val devices = st.shares.filter { it.kind == "device" }
        if (folders.isNotEmpty()) {
            add(u.listCard(folders.map { sh ->
                val isDev = sh.kind == "device"
                // Empty parts are dropped before joining with " · ". items below 0 hides the
                // count, and bytes of 0 or less hides the size. For example, items 4, bytes 0 and
                // perm "r" join two parts: the item count and the read-only label.
                val meta = if (isDev) {
                    val kind = s(if (sh.subtype == "camera") R.string.kind_camera
                        else R.string.item_device)
                    listOf(kind, sh.ports.joinToString(", ")).filter { it.isNotEmpty() }
                        .joinToString(" · ")
                } else listOf(
                    if (sh.items >= 0) s(R.string.br_items, sh.items.toInt()) else "",
                    if (sh.bytes > 0) size(sh.bytes) else "",
                    s(if (sh.perm == "rw") R.string.perm_rw else R.string.perm_r),
                ).filter { it.isNotEmpty() }.joinToString(" · ")
                val icon = if (isDev) {
                    if (sh.subtype == "camera") R.drawable.ic_camera else R.drawable.ic_radar
                } else R.drawable.ic_folder
                val tint = if (isDev) R.color.hn_warn else R.color.hn_info
                val bg = if (isDev) R.color.hn_warn_bg else R.color.hn_info_bg
                u.itemRow(icon, sh.name, meta,
                    trailing = if (sh.soon) u.badge(s(R.string.soon), Ui.Badge.WARN) else null,
                    tint = tint, bg = bg, chevron = !sh.soon, contentDesc = "share_" + sh.name) {
                    when {
                        sh.soon -> a.snack(s(R.string.err_s_unsupported))
                        isDev -> a.rs.openDevice(homeId, sh)
                        else -> a.rs.open(Browse(homeId, sh.id, sh.name, sh.perm, ""))
                    }
                }
            }))
        }
        if (devices.isNotEmpty()) {
            // Devices get their own section and are laid out by deviceGrid instead of list rows.
            addView(u.section(s(R.string.devices_section)))
            add(deviceGrid(homeId, devices))
        }
    }

    /**
     * The label shows the action opposite to the current state. A tap flips techOpen and calls
     * render(true), so build runs again with the card shown or hidden.
     */
    private fun techToggle(): MaterialButton = u.button(
        s(if (a.techOpen) R.string.tech_hide else R.string.tech_show),
        Ui.Btn.GHOST, contentDesc = "tech_toggle") {
        a.techOpen = !a.techOpen
        a.render(true)
    }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }
}
