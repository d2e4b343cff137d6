/*
 * Builds the settings page as a stack of cards whose rows depend on whether a.role is "host": role
 * header, battery state, app preferences, devices or homes, links and version, an optional update
 * card, and a collapsible technical section. Each row's click goes to a small private wrapper that
 * calls a dialog, tab switch or URL opener on a. The technical section reads the cached
 * a.snap.status JSON for the peer ID, connectivity lines and log tail, and lets the user change
 * WAN and relay settings; both are written to preferences and restart the host if it is running.
 * sig() folds the shown values into one string, and relaysField ties the built relays input back
 * to sig() so focus can freeze that string.
 */
package com.sysano.app

import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import sysano.Sysano
import org.json.JSONObject

class SettingsScreen(a: MainActivity) : Screen(a) {

    private fun ScreenLayoutHandler(page: LinearLayout) {
                // Any role other than exactly "host" gets the remote layout, so an unset or
                // unexpected role shows the homes row rather than the host-only rows.
                val isHost = a.role == "host"

                // ── Your SysaNo (role header) ──
                add(page, u.card().apply {
                    addView(u.itemRow(
                        if (isHost) R.drawable.ic_server else R.drawable.ic_home,
                        s(R.string.role_line, s(if (isHost) R.string.role_host_title else R.string.role_remote_title)),
                        s(if (isHost) R.string.role_host_sub else R.string.role_remote_sub),
                        u.button(s(R.string.change), Ui.Btn.SECONDARY, contentDesc = "role_change") { changeRole() },
                    ))
                }, 8)

                // ── Battery (host only) ──
                if (isHost) {
                    // When the battery is not exempt a warning banner replaces the OK row; the OK
                    // row still opens battery settings on click.
                    if (!a.snap.exempt) add(page, batteryBanner(false), 12)
                    else add(page, u.listCard(listOf(u.itemRow(R.drawable.ic_battery,
                        s(R.string.battery_ok_title), s(R.string.battery_ok_sub), null,
                        R.color.hn_ok, R.color.hn_ok_bg, true,
                    ) { openBattery() })), 12)
                }

                // ── App preferences ──
                val langs = a.langNames()
                val curIdx = a.currentLangIndex()
                // Each subtitle is read at build time, so a changed name, language or theme only
                // appears after a rebuild; name and theme feed sig() for that reason.
                add(page, u.listCard(listOf(
                    u.itemRow(R.drawable.ic_user, s(R.string.device_name_label),
                        Prefs.deviceName(a), null, R.color.hn_ink2, R.color.hn_off_bg,
                        true, "device_name") { editDeviceName() },
                    u.itemRow(R.drawable.ic_globe, s(R.string.language_label),
                        langs[curIdx], null, R.color.hn_ink2, R.color.hn_off_bg,
                        true, "language_picker") { editLanguage() },
                    u.itemRow(R.drawable.ic_moon, s(R.string.theme_label),
                        a.themeName(), null, R.color.hn_ink2, R.color.hn_off_bg,
                        true, "theme_picker") { editTheme() },
                )), 12)

                // ── Devices & files + license ──
                add(page, u.listCard(ArrayList<View>().apply {
                    // Host shows paired devices and the max file size (default 2048 from
                    // preferences when unset); remote shows only the homes count; the license row
                    // is added in both cases.
                    if (isHost) {
                        add(u.itemRow(R.drawable.ic_phone, s(R.string.paired_devices_title, a.snap.paired.length()),
                            s(R.string.paired_devices_sub), null, R.color.hn_ink2, R.color.hn_off_bg,
                            true) { showDevTab() })
                        add(u.itemRow(R.drawable.ic_download, s(R.string.max_file_label),
                            a.maxSizeName(Store.prefs(a).getLong("max_file_mb", 2048)), null,
                            R.color.hn_ink2, R.color.hn_off_bg, true,
                            "max_file_size") { editMaxSize() })
                    } else {
                        add(u.itemRow(R.drawable.ic_home, s(R.string.homes_title, Homes.list(a).size), s(R.string.homes_sub), null,
                            R.color.hn_ink2, R.color.hn_off_bg, true) { showTabOne() })
                    }
                    add(u.itemRow(R.drawable.ic_star, s(R.string.license_label), s(R.string.license_value),
                        u.badge(s(R.string.license_free), Ui.Badge.OK), R.color.hn_ink2, R.color.hn_off_bg))
                }), 12)

                // ── This PC, privacy & about ──
                val appVer = try { a.packageManager.getPackageInfo(a.packageName, 0).versionName } catch (e: Exception) { "" }
                // A failed package lookup leaves appVer as "", and a null versionName is turned
                // into "" in the about row, so the version text never shows "null".
                add(page, u.listCard(listOf(
                    u.itemRow(R.drawable.ic_lock, s(R.string.privacy_policy), "project-site.example/privacy",
                        u.icon(R.drawable.ic_link, R.color.hn_muted, 18), R.color.hn_ink2, R.color.hn_off_bg,
                        contentDesc = "privacy_policy") { openPrivacy() },
                    u.itemRow(R.drawable.ic_monitor, s(R.string.get_pc_app), "project-site.example/download",
                        u.icon(R.drawable.ic_link, R.color.hn_muted, 18), R.color.hn_ink2, R.color.hn_off_bg,
                        contentDesc = "get_pc_app") { openDownload() },
                    u.itemRow(R.drawable.ic_info, s(R.string.about_label),
                        s(R.string.about_value, appVer ?: "", "0.4.3"), null, R.color.hn_ink2,
                        R.color.hn_off_bg),
                )), 12)

                // ── App update ──
                Updates.settingsCard(a)?.let { add(page, it, 12) }

                // ── Advanced: connection diagnostics, relays, technical log ──
                add(page, u.card().apply {
                    addView(u.vbox().apply {
                        addView(u.itemRow(
                            R.drawable.ic_code, s(R.string.tech_title), s(R.string.tech_sub),
                            u.icon(if (a.techOpen) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down, R.color.hn_muted, 18),
                            R.color.hn_ink2, R.color.hn_off_bg, contentDesc = "tech_toggle") {
                            // techOpen is also part of sig(), so after the flip render(true) sees
                            // a different signature and the section expands or collapses.
                            a.techOpen = !a.techOpen; a.render(true)
                        })
                        // techBody is only built while the section is open, which is also when
                        // relaysField gets its value.
                        if (a.techOpen) addView(techBody(isHost))
                    })
                }, 12)
    }

    /**
     * Holds the relays input from the latest techBody call so sig() can check whether it has
     * focus; stays null until the technical section has been built once.
     */
    private var relaysField: EditText? = null

    private fun changeRole() {
        a.changeRoleDialog()
    }

    private fun openBattery() {
        a.openBatterySettings()
    }

    private fun editDeviceName() {
        a.deviceNameDialog()
    }

    private fun editLanguage() {
        a.languageDialog()
    }

    private fun editTheme() {
        a.themeDialog()
    }

    private fun showDevTab() {
        // The dev tab index is set to 0 before showTab(5) switches tabs, so the paired-devices row
        // always opens on that first sub-tab.
        a.setDevTab(0)
        a.showTab(5)
    }

    private fun editMaxSize() {
        a.maxSizeDialog()
    }

    private fun showTabOne() {
        a.showTab(1)
    }

    private fun openPrivacy() {
        a.openUrl("https://project-site.example/privacy/")
    }

    private fun openDownload() {
        a.openUrl("https://project-site.example/download/")
    }

    private fun techBody(host: Boolean): View {
        val box = u.vbox(16, 8)
        val st = a.snap.status
        // Peer ID falls back in order: a non-empty "peer_id" in the cached status, then the stored
        // "my_peer_id" preference, then Sysano.clientPeerID().
        val peerId = st?.optString("peer_id")?.takeIf { it.isNotEmpty() }
            ?: Store.prefs(a).getString("my_peer_id", null)
            ?: Sysano.clientPeerID()
        box.addView(u.muted(s(R.string.peer_id_label)))
        box.addView(u.mono(peerId).apply { contentDescription = "tech_info" })
        box.addView(u.button(s(R.string.copy), Ui.Btn.SECONDARY, R.drawable.ic_link, "copy_id") {
            a.copy("SysaNo", peerId)
        }, u.lp(w = -2, start = 6))

        // Connectivity status, read from the cached status object
        box.addView(u.title(s(R.string.conn_status_title), 15f).apply { setPadding(0, u.dp(16), 0, u.dp(4)) })
        val lines = ArrayList<String>()
        // A missing status or a "stopped" role yields a single stopped line, and no port or
        // address lines are added.
        if (st == null || st.optString("role") == "stopped") {
            lines.add(s(R.string.conn_status_stopped))
        } else {
            // Only the exact strings "Public" and "Private" map to their labels; any other value,
            // including an absent key read as "", shows the unknown label.
            lines.add(s(R.string.conn_reach, s(when (st.optString("reachability")) {
                "Public" -> R.string.reach_public
                "Private" -> R.string.reach_private
                else -> R.string.reach_unknown })))
            // The NAT line reuses the reachability unknown label for anything other than the two
            // matched behaviour strings.
            lines.add(s(R.string.conn_nat, s(when (st.optString("nat_udp")) {
                "Endpoint Independent" -> R.string.nat_cone
                "Endpoint Dependent" -> R.string.nat_symmetric
                else -> R.string.reach_unknown })))
            // A missing "relays" array counts as 0 relays; the DHT line below appears only when a
            // "dht" object exists.
            lines.add(s(R.string.conn_relays, st.optJSONArray("relays")?.length() ?: 0))
            st.optJSONObject("dht")?.let { lines.add(s(R.string.conn_dht, it.optInt("peers"))) }
            // Own relay status: connected count, and a note if any was skipped off the LAN
            st.optJSONArray("own_relays")?.let { own ->
                if (own.length() > 0) {
                    // Example: three own relays with two marked connected give counts 2 and 3, and
                    // one "skipped_off_lan" flag among them adds the extra note.
                    val connected = (0 until own.length()).count { own.getJSONObject(it).optBoolean("connected") }
                    lines.add(s(R.string.conn_own_relays, connected, own.length()))
                    val skippedOffLAN = (0 until own.length()).any { own.getJSONObject(it).optBoolean("skipped_off_lan") }
                    if (skippedOffLAN) lines.add(s(R.string.conn_own_relay_off_lan))
                }
            }
            // Port and up to 12 addresses (public IPv6, public IPv4, LAN)
            lines.add(s(R.string.port_label) + " ${HostService.PORT}")
            // Addresses are ordered IPv6, then IPv4, then LAN before the cut to 12, so with 5, 4
            // and 6 entries the last three LAN addresses are dropped.
            val addrs = st.stringsOf("public_ipv6") + st.stringsOf("public_ipv4") + st.stringsOf("lan")
            if (addrs.isNotEmpty()) lines.add("\n" + s(R.string.lan_addresses_label) + "\n" + addrs.take(12).joinToString("\n"))
        }
        box.addView(u.mono(lines.joinToString("\n")).apply { contentDescription = "conn_status" })

        // WAN on/off
        val wanRow = u.hbox().apply { setPadding(0, u.dp(16), 0, 0) }
        wanRow.addView(u.vbox().apply { addView(u.text(s(R.string.wan_title), 15f, bold = true)); addView(u.muted(s(R.string.wan_sub))) }, u.weight1())
        wanRow.addView(com.google.android.material.materialswitch.MaterialSwitch(a).also {
            // The stored "wan_on" value defaults to true, and it is set before the listener is
            // attached, so building the row never fires a save or restart.
            it.isChecked = Store.prefs(a).getBoolean("wan_on", true)
            it.contentDescription = "wan_switch"
            it.setOnCheckedChangeListener { _, on ->
                Store.prefs(a).edit().putBoolean("wan_on", on).apply()
                Sysano.setWANEnabled(on)
                a.restartHostIfRunning()
            }
        })
        box.addView(wanRow)

        // Relays: an inline field rather than a dialog; sig() holds still while it has focus,
        // so a re-render doesn't reset what is being typed.
        box.addView(u.title(s(R.string.relays_title), 15f).apply { setPadding(0, u.dp(16), 0, 0) })
        box.addView(u.muted(s(R.string.relays_help)))
        val relays = a.inputField(s(R.string.relays_hint), Store.prefs(a).getString("relays", "") ?: "", true)
        relays.first.setPadding(0, u.dp(8), 0, 0)
        relaysField = relays.second.also {
            it.setTypeface(Typeface.MONOSPACE); it.textSize = 12f; it.contentDescription = "relays_field"
        }
        box.addView(relays.first)
        box.addView(u.button(s(R.string.save), Ui.Btn.TONAL, contentDesc = "relays_save") {
            val v = relays.second.text.toString().trim()
            // setRelays runs before the preference write, so text it rejects with an exception is
            // never stored and does not trigger a restart; only the invalid message is shown.
            try {
                Sysano.setRelays(v)
                Store.prefs(a).edit().putString("relays", v).apply()
                a.snack(s(R.string.relays_saved))
                a.restartHostIfRunning()
            } catch (e: Exception) {
                a.snack(s(R.string.relays_invalid))
            }
        }, u.lp(w = -2, start = 8))

        // Technical log, capped to the last 60 lines
        box.addView(u.title(s(R.string.tech_log), 15f).apply { setPadding(0, u.dp(16), 0, u.dp(4)) })
        // An empty log becomes a single empty line, which joins back to "" and so shows the
        // log-empty text instead.
        val tail = a.snap.rawLog.lines().takeLast(60).joinToString("\n")
        box.addView(u.mono(tail.ifEmpty { s(R.string.log_empty) }).apply { contentDescription = "tech_log" })
        box.addView(u.spacer(8))
        return box
    }

    /**
     * A missing or non-array key gives an empty list; each element is read with getString.
     */
    private fun JSONObject.stringsOf(key: String): List<String> {
        val a = optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }

    // ── Signature ────────────────────────────────────

    private var lastSig = ""

    /**
     * The whole page is rebuilt from scratch through ScreenLayoutHandler on every build call.
     */
    override fun build(): View = a.page { ScreenLayoutHandler(this) }

    override fun sig(): String {
        // While the relays field has focus, keep the previous signature so the screen isn't rebuilt under the user
        val field = relaysField
        if (field != null && field.hasFocus()) return lastSig
        // The signature covers role, battery exemption, section state, running flag, device name,
        // theme and the paired and homes counts, so a change to any of them yields a new string.
        val status = a.snap.status
        val role = a.role
        val exempt = a.snap.exempt
        val techOpen = a.techOpen
        val running = a.snap.running
        val name = Prefs.deviceName(a)
        val theme = Prefs.theme(a)
        val paired = a.snap.paired.length()
        val homes = Homes.list(a).size
        // Status details join the signature only while the technical section is open, so
        // connectivity changes cause no rebuild while it is collapsed.
        val tech = if (a.techOpen) {
            val reach = status?.optString("reachability")
            val relayCount = status?.optJSONArray("relays")?.length()
            val dhtPeers = status?.optJSONObject("dht")?.optInt("peers")
            val ownRelays = status?.optJSONArray("own_relays")
            val ipv4 = status?.optJSONArray("public_ipv4")
            val ipv6 = status?.optJSONArray("public_ipv6")
            val nat = status?.optString("nat_udp")
            val lan = status?.optJSONArray("lan")
            // Log length is bucketed by 2000 characters: lengths 3999 and 4100 give 1 and 2, so
            // the signature changes only when the log crosses such a boundary, not on every new
            // line.
            val logSize = a.snap.rawLog.length / 2000
            "$reach$relayCount$dhtPeers$ownRelays$ipv4$ipv6$nat$lan$logSize"
        } else {
            ""
        }
        // lastSig is stored on each full computation so the focus check above can return the same
        // value unchanged.
        lastSig = "$role$exempt$techOpen$running$name$theme$paired$homes$tech"
        return lastSig
    }

    override fun title() = s(R.string.tab_settings)
}
