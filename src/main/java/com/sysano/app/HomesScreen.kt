/*
 * Builds the homes tab. It shows one running card per active transfer, then one list card per home
 * with a reachability badge, rows for sending a file or message, a summary of offered folders and,
 * when a home offers devices, a device grid under the card. On construction it asks for a
 * staleness check and starts loading offered shares for every home that already has a route. sig()
 * joins every value the page displays into one string, so the string changes whenever something
 * visible changes. Opening a home or its folders sets a.detailHome and reshows the current tab.
 */
package com.sysano.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** The homes overview: a card per home, and everything offered to that home
 *  given directly on it. Opening a card shows that home's detail. */
class HomesScreen(a: MainActivity) : Screen(a) {

    init {
        // Runs before the loop below, which only starts loads for homes that already have a route
        // in a.homeVia.
        a.checkHomesIfStale()
        // Offered directories load as soon as a home is reachable, so a card can
        // seed itself without the user opening anything first.
        for (h in Homes.list(a)) if (a.homeVia[h.id] != null) a.rs.load(h.id)
    }

    override fun title() = s(R.string.tab_homes)

    /**
     * With no homes there is no subtitle. Otherwise online counts homes with a non-null route, so
     * 2 reachable out of 3 formats homes_online with 2 and 3.
     */
    override fun subtitle(): String? {
        val homes = Homes.list(a)
        return if (homes.isEmpty()) {
            null
        } else {
            val online = homes.count { h -> a.homeVia[h.id] != null }
            s(R.string.homes_online, online, homes.size)
        }
    }

    /**
     * The checking flag and share, control and message signatures are included per home, so a
     * badge or row change alters the string. For example, progress of 37 out of 100 contributes
     * 37*20/100 = 7. coerceAtLeast(1) keeps a zero total from dividing by zero.
     */
    override fun sig(): String =
        Homes.list(a).joinToString {
            "${it.id}${it.name}${a.homeVia[it.id]}${it.id in a.homeChecking}" +
                "${a.rs.sharesSig(it.id)}${a.ctl.sig(it.id)}${MsgViews.sig(a, it.id)}"
        } +
            a.runningTransfers + a.rs.progress.values.joinToString {
                // Progress in twentieths, so the signature only changes on visible steps.
                (it.first * 20 / it.second.coerceAtLeast(1L)).toString()
            }

    override fun actions(bar: LinearLayout) =
        bar.addView(u.button(s(R.string.add_home), Ui.Btn.PRIMARY, R.drawable.ic_plus,
            "add_home_top") { a.openAddHome() })

    override fun build() = a.page { buildHomesList(this) }

    private fun buildHomesList(page: LinearLayout) {
        val h = Homes.list(a)
        // One running card per active transfer, not one per home: two transfers
        // to the same target both show.
        val transfers = Transfers.list(a)
            .filter { it.id in a.runningTransfers }
        // The home name comes from the home whose id matches t.homeId, and is empty if no home
        // matches.
        for (t in transfers) {
            val card = u.card()
            val inner = u.vbox(16, 12)
            val row = u.hbox()
            row.addView(u.iconTile(iconForName(t.name)))
            val text = u.vbox().apply { setPadding(u.dp(12), 0, 0, 0) }
            text.addView(u.text(t.name, size = 15f, bold = true))
            text.addView(u.muted(runningLabel(t, h.firstOrNull { it.id == t.homeId }?.name.orEmpty())))
            row.addView(text, u.weight1())
            inner.addView(row)
            inner.addView(progressBar(t), u.lp(top = 10))
            card.addView(inner)
            add(page, card, margin = 8)
        }

        // Transfer cards were already added above, so they still show over the empty state. The
        // early return skips the add-home footer card.
        if (h.isEmpty()) {
            add(page, u.empty(R.drawable.ic_home,
                s(R.string.homes_empty_title), s(R.string.homes_empty_body),
                u.button(s(R.string.add_home), Ui.Btn.PRIMARY, R.drawable.ic_qr, "add_home") {
                    a.openAddHome()
                }), margin = 8)
            return
        }
        for (home in h) add(page, homeCard(home), margin = 12)

        val card = u.card(R.color.hn_surface2)
        card.addView(u.itemRow(R.drawable.ic_plus, s(R.string.add_home),
            s(R.string.add_home_sub), chevron = true, contentDesc = "add_home") { a.openAddHome() })
        add(page, card, margin = 12)
    }

    /**
     * desc and tag use the same precedence: a known route wins over checking, and checking wins
     * over offline.
     */
    private fun homeCard(home: Home): View {
        val direct = a.homeVia[home.id]
        val checking = home.id in a.homeChecking
        val desc = when {
            direct != null -> Net.viaLabel(a, direct)
            checking -> s(R.string.home_checking)
            else -> s(R.string.home_offline_sub)
        }
        val tag = when {
            direct != null -> u.badge(s(R.string.online), Ui.Badge.OK)
            checking -> u.badge(s(R.string.checking), Ui.Badge.INFO)
            else -> u.badge(s(R.string.offline), Ui.Badge.OFF)
        }

        // The cast below requires the row's second child to be a LinearLayout whose first child is
        // the title TextView. A different itemRow layout would throw here.
        val rows = mutableListOf<View>(u.itemRow(R.drawable.ic_home, home.name, desc, tag,
            contentDesc = "home_" + MainActivity.shortId(home.id)) {
            a.detailHome = home.id
            a.showTab(a.tab)
        }
            .also { row ->
                // The home's name reads a little larger than the other rows' titles.
                ((row.getChildAt(1) as LinearLayout).getChildAt(0) as TextView).textSize = 16.5f
            })
        // Only a public-relay route adds the explanatory note under the home row.
        if (direct == Net.Via.PUBLIC_RELAY) {
            rows += u.muted(s(R.string.via_public_relay_note)).apply {
                setPadding(u.dp(16), u.dp(8), u.dp(16), u.dp(8))
            }
        }

        // Everything offered here, given directly on the card.
        rows += u.itemRow(R.drawable.ic_upload, s(R.string.pick_send_file),
            s(R.string.send_file_sub), chevron = true, contentDesc = "send_file") { a.pickFile(home.id) }

        val msgs = Messages.forHome(a, home.id)
        val last = msgs.lastOrNull()
        // The last message in the home's list drives the subtitle. Any state other than
        // "delivered" or "sending" reads as failed.
        val msgDesc = if (last == null) s(R.string.send_message_sub)
            else s(R.string.msg_last, time(last.time),
                s(when (last.state) {
                    "delivered" -> R.string.msg_delivered
                    "sending" -> R.string.msg_sending
                    else -> R.string.msg_failed
                }))
        rows += u.itemRow(R.drawable.ic_message, s(R.string.send_message_row), msgDesc,
            chevron = true, contentDesc = "send_message") {
            // With no messages yet, a dialog opens to write the first one. Otherwise both
            // detailHome and thread are set to this home, so the tab reopens on its thread.
            if (last == null) a.sendMessageDialog(home)
            else { a.detailHome = home.id; a.thread = home.id; a.showTab(a.tab) }
        }

        val shares = a.rs.byHome[home.id]
        // Shares of kind "device" become devices and all others become folders. A home with
        // nothing loaded yields two empty lists.
        val dirs = shares?.shares?.filter { it.kind != "device" }.orEmpty()
        val devices = shares?.shares?.filter { it.kind == "device" }.orEmpty()
        // For example, 3 loaded shares with 1 device give home_folders_count with 2. Loaded shares
        // that are all devices give home_folders_none. A missing entry, or a state other than the
        // three listed, falls back to the prompt to open the home's shares.
        val sub = when {
            shares?.st == RemoteShares.St.OK ->
                if (shares.shares.isEmpty()) s(R.string.home_shares_none)
                else if (dirs.isEmpty()) s(R.string.home_folders_none)
                else s(R.string.home_folders_count, dirs.size)
            shares?.st == RemoteShares.St.OLD -> s(R.string.home_old_short)
            shares?.st == RemoteShares.St.LOADING -> s(R.string.home_checking)
            else -> s(R.string.home_shares_open)
        }
        rows += u.itemRow(R.drawable.ic_folder, s(R.string.shared_folders), sub, null,
            R.color.hn_info, R.color.hn_info_bg, true, "home_shares") {
            a.detailHome = home.id
            a.showTab(a.tab)
        }

        // Only a successful load can say there are no devices, so a loading or old result adds no
        // such row.
        if (shares?.st == RemoteShares.St.OK && devices.isEmpty())
            rows += u.itemRow(R.drawable.ic_radar, s(R.string.devices_section),
                s(R.string.home_devices_none), null, R.color.hn_warn, R.color.hn_warn_bg,
                contentDesc = "home_devices") {
                a.snack(s(R.string.home_devices_none))
            }

        val card = u.listCard(rows)
        // A home that is neither reachable nor being checked reads dimmed.
        card.alpha = if (direct == null && !checking) 0.92f else 1f
        // With devices, the card is wrapped together with a section header and the grid.
        if (devices.isEmpty()) return card
        return u.vbox().apply {
            addView(card)
            addView(u.section(s(R.string.devices_section)))
            addView(deviceGrid(home.id, devices))
        }
    }

}
