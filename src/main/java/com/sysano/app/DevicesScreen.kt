/*
 * Draws the devices screen as two tabs: peers paired with this device, read from the activity's
 * snapshot, and a scan of the local network. build reads a.devTab to choose which tab to draw, and
 * picking a tab stores the new index and renders again. The companion fields keep scan results and
 * scan state across rebuilds. search clears them, adds each result as it arrives and stamps the
 * finish time, rendering after every step. sig joins every input the screen shows into one string,
 * so a change to any of them changes the string.
 */
package com.sysano.app

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.tabs.TabLayout
import java.util.Locale

class DevicesScreen(a: MainActivity) : Screen(a) {

    companion object {
        // Kept across screen rebuilds so a finished scan's results stay visible.
        var found: MutableList<LanDiscovery.Found> = mutableListOf()
        /**
         * True from the start of search() until its finish callback runs; while it is true the
         * search button is disabled and the progress bar is shown.
         */
        var searching = false
        /**
         * Stays 0 until the first scan finishes; lanTab uses 0 to show the title instead of a
         * count and to hide both result sections.
         */
        var searchedAt = 0L
    }

    /**
     * Matches by substring and the first branch that matches wins, so "_rtsp._tcp" gives the
     * camera pair, and any type not listed falls through to the globe icon and web label.
     */
    private fun kindOf(type: String): Pair<Int, Int> {
        val icon: Int; val labelRes: Int
        when {
            type.contains("_rtsp") -> { icon = R.drawable.ic_camera; labelRes = R.string.kind_camera }
            type.contains("_googlecast") || type.contains("_airplay") ->
                { icon = R.drawable.ic_tv; labelRes = R.string.kind_tv }
            type.contains("_ipp") -> { icon = R.drawable.ic_printer; labelRes = R.string.kind_printer }
            type.contains("_smb") -> { icon = R.drawable.ic_server; labelRes = R.string.kind_nas }
            else -> { icon = R.drawable.ic_globe; labelRes = R.string.kind_web }
        }
        return Pair(icon, labelRes)
    }

    /**
     * The pairing button appears only on the paired tab, which is index 0.
     */
    override fun showPairFab() = a.devTab == 0

    override fun title() = s(R.string.tab_devices)

    /**
     * The route to each paired peer is part of the string, so a peer going online or offline
     * changes it even when the paired list itself is unchanged.
     */
    override fun sig(): String =
        "${a.devTab}${a.snap.paired}${a.snap.paired.let { p ->
            (0 until p.length()).joinToString { Net.via(a.snap.status, p.getJSONObject(it).optString("id")).toString() }
        }}$searching${found.size}${a.snap.running}"

    override fun build(): View {
        val tabs = TabLayout(a).apply {
            setBackgroundColor(u.col(R.color.hn_bg))
            setSelectedTabIndicatorColor(u.col(R.color.hn_brand_ink))
            setTabTextColors(u.col(R.color.hn_muted), u.col(R.color.hn_brand_ink))
            tabMode = TabLayout.MODE_SCROLLABLE
            addTab(newTab().setText(s(R.string.tab_paired, a.snap.paired.length())).setContentDescription("tab_paired"))
            addTab(newTab().setText(s(R.string.tab_lan)).setContentDescription("tab_lan"))
            // The stored tab is selected before the listener is added, so this first selection
            // does not call onTabSelected and trigger another render.
            getTabAt(a.devTab)?.select()
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(t: TabLayout.Tab) {
                    a.devTab = t.position
                    a.render(true, true)
                }

                override fun onTabUnselected(t: TabLayout.Tab) {}

                override fun onTabReselected(t: TabLayout.Tab) {}
            })
        }
        return u.vbox().apply {
            addView(tabs,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(u.dp(8), 0, u.dp(8), 0) })
            // Height 0 with weight 1 lets the tab content fill the space left under the tab bar.
            addView(if (a.devTab == 0) paired() else lanTab(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun lanTab() = a.page {
            // A missing preference comes back as "", so the filter then removes only entries whose
            // "id" is "".
            val myId = Store.prefs(a).getString("my_peer_id", "") ?: ""
            // The sort puts the HomeNode type first and then the types in OTHER, in list order. A
            // type that matches none of them gets 99 and goes last. sortedBy is stable and
            // distinctBy keeps the first entry for each key, so when one peer appears under
            // several service types, its best-ranked type is the one shown.
            val order = listOf("_homenode._udp.") + LanDiscovery.OTHER
            // Leave out this device, list known service types in order, one row per peer id (or name)
            val shown = found.filter { it.txt["id"] != myId }
                .sortedBy { f ->
                    order.indexOfFirst { f.type.trimEnd('.').contains(it.trimEnd('.')) }.let { if (it < 0) 99 else it }
                }
                .distinctBy { it.txt["id"] ?: it.name.lowercase(Locale.ROOT) }

            val box = u.card(R.color.hn_brand_50, R.color.hn_brand_50)
            val row = u.hbox().apply { setPadding(u.dp(16), u.dp(14), u.dp(12), u.dp(14)) }
            row.addView(u.iconTile(R.drawable.ic_radar, R.color.hn_brand_ink, R.color.hn_surface, 44))
            val spots = u.vbox().apply { setPadding(u.dp(12), 0, u.dp(8), 0) }
            // The heading has three states: searching, never searched, or the number of distinct
            // results.
            spots.addView(u.text(when {
                searching -> s(R.string.lan_searching)
                searchedAt == 0L -> s(R.string.lan_title)
                else -> s(R.string.lan_found, shown.size)
            }, 15.5f, bold = true))
            // The time of the last scan shows only after a scan has finished and while no new scan
            // is running.
            spots.addView(u.muted(if (searchedAt != 0L && !searching) s(R.string.lan_searched, rel(searchedAt))
                else s(R.string.lan_hint)))
            row.addView(spots, u.weight1())
            // The button is disabled during a scan, so a second press cannot clear found while
            // results are still arriving.
            row.addView(u.button(s(if (searchedAt == 0L) R.string.lan_search else R.string.lan_again),
                Ui.Btn.PRIMARY, R.drawable.ic_search, "lan_search") { search() }.apply { isEnabled = !searching })
            box.addView(row)
            add(box, 4)
            if (searching) add(com.google.android.material.progressindicator.LinearProgressIndicator(a).apply {
                setIndeterminate(true)
                setIndicatorColor(u.col(R.color.hn_brand))
            }, 8)

            // Results of this app's own service type go to the HomeNode section and all others go
            // to the other-devices section.
            val (homes, devices) = shown.partition { it.type.trimEnd('.') == LanDiscovery.HOMENODE.trimEnd('.') }

            // During a repeat scan searchedAt is already non-zero, so results that have arrived so
            // far still show.
            if (searchedAt != 0L) {
                addView(u.section(s(R.string.lan_homenode)))
                if (homes.isEmpty()) {
                    add(u.muted(s(R.string.lan_none_homenode)).apply { setPadding(u.dp(4), 0, 0, 0) })
                } else {
                    add(u.listCard(homes.map {
                        // A host row shows a badge that says whether pairing is open (pair ==
                        // "1"). Any other role gets an invite button that opens pairing.
                        val isHost = it.txt["role"] == "host"
                        // A missing or empty "name" TXT value falls back to the service name.
                        val peerName = it.txt["name"]?.ifEmpty { null } ?: it.name
                        u.itemRow(
                            if (isHost) R.drawable.ic_home else R.drawable.ic_phone,
                            title = peerName,
                            subtitle = listOf(s(if (isHost) R.string.role_host_title else R.string.role_remote_title), it.host).joinToString(" · "),
                            trailing = if (isHost) u.badge(
                                s(if (it.txt["pair"] == "1") R.string.lan_pair_open else R.string.lan_other_home), Ui.Badge.INFO)
                            else u.button(s(R.string.invite), Ui.Btn.TONAL) { a.openPairing() }
                        )
                    }))
                }

                addView(u.section(s(R.string.lan_other)))
                if (devices.isEmpty()) {
                    add(u.muted(s(R.string.lan_none_other)).apply { setPadding(u.dp(4), 0, 0, 0) })
                } else {
                    add(u.listCard(devices.map {
                        val (icon, label) = kindOf(it.type)
                        u.itemRow(icon, it.name,
                            subtitle = listOf(s(label), it.host).joinToString(" · "),
                            trailing = u.badge(s(R.string.soon), Ui.Badge.WARN),
                            tint = R.color.hn_info, bg = R.color.hn_info_bg)
                    }))
                }
            }

            // The manual-entry row is always shown, whatever the scan state.
            add(u.listCard(listOf(u.itemRow(R.drawable.ic_kbd, s(R.string.lan_manual), s(R.string.lan_manual_sub),
                trailing = u.badge(s(R.string.soon), Ui.Badge.WARN)))), 16)
            add(u.muted(s(R.string.lan_privacy)).apply { setPadding(u.dp(4), u.dp(12), u.dp(4), 0) })
    }

    private fun paired() = a.page {
        // While sharing is off, the tab shows only the prompt to start sharing and returns early.
        if (!a.snap.running) {
            add(u.empty(R.drawable.ic_phone, s(R.string.sharing_off_title), s(R.string.sharing_off_devices),
                u.button(s(R.string.host_start), Ui.Btn.PRIMARY) { a.setSharing(true) }), 4)
            return@page
        }

        add(u.muted(s(R.string.paired_intro), 13.5f), 4)

        val paired = a.snap.paired
        if (paired.length() == 0) {
            add(u.empty(
                R.drawable.ic_phone, s(R.string.paired_none_title),
                body = s(R.string.paired_none),
                action = u.button(s(R.string.pair_start), Ui.Btn.PRIMARY, R.drawable.ic_qr, "pair_start") {
                    a.openPairing()
                }), 12)
            return@page
        }

        for (i in 0 until paired.length()) {
            val d = paired.getJSONObject(i)
            val id = d.getString("id"); val name = d.optString("name", "device")
            val added = d.optLong("added"); val seen = d.optLong("last_seen")
            // A non-null route means the peer is online: the row shows the route label and an
            // online badge instead of the added and last-seen times.
            val peerNet = Net.via(a.snap.status, id)

            add(u.card().apply {
                addView(u.vbox().apply {
                    addView(u.itemRow(R.drawable.ic_phone, name,
                        subtitle = if (peerNet != null) Net.viaLabel(a, peerNet)
                        else s(R.string.paired_row, time(added),
                            if (seen > added + 1000) rel(seen) else s(R.string.never)),
                        trailing = if (peerNet != null) u.badge(s(R.string.online), Ui.Badge.OK)
                        else u.badge(s(R.string.offline_short), Ui.Badge.OFF)))
                    addView(u.divider())
                    addView(u.vbox(16, 8).apply {
                        addView(permRow(R.drawable.ic_download, s(R.string.inbox_item),
                            u.badge(s(R.string.perm_send), Ui.Badge.BRAND)))
                        addView(permRow(R.drawable.ic_folder, s(R.string.shared_folders),
                            u.badge(s(R.string.perm_none_yet), Ui.Badge.OFF)))
                    })
                    // The peer id line appears only while a.techOpen is set.
                    if (a.techOpen) addView(u.mono(s(R.string.peer_id_label) + " " + id).apply {
                        setPadding(u.dp(16), 0, u.dp(16), u.dp(8)) })
                    addView(u.hbox().apply {
                        setPadding(u.dp(16), u.dp(4), u.dp(16), u.dp(14))
                        addView(u.button(s(R.string.revoke), Ui.Btn.DANGER, R.drawable.ic_trash,
                            "revoke_${MainActivity.shortId(id)}") { a.confirmRevoke(id, name) })
                    })
                })
            }, 12)
        }
    }

    /**
     * Builds a row with an icon, text that takes the spare width, and the badge at the end.
     */
    private fun permRow(icon: Int, text: String, badge: View): LinearLayout = u.hbox().apply {
        setPadding(0, u.dp(6), 0, u.dp(6))
        addView(u.icon(icon, R.color.hn_ink2, 18))
        addView(u.text(text, 14f, R.color.hn_ink2).apply { setPadding(u.dp(10), 0, 0, 0) }, u.weight1())
        addView(badge)
    }

    /**
     * found is replaced before the scan starts, so results from the last scan disappear at once.
     * The first callback runs for each result and renders with no arguments. The second runs once
     * at the end, clears searching and stamps searchedAt before rendering with true.
     */
    private fun search() {
        found = mutableListOf(); searching = true; a.render(true)
        a.lan.search({
            found.add(it)
            a.render()
        }, {
            searching = false; searchedAt = System.currentTimeMillis()
            a.render(true)
        })
    }
}
