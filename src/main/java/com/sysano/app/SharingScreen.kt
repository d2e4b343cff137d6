/*
 * Builds the Sharing tab as a vertical page of cards from the activity's current snapshot, the
 * host_on preference and the share repository. build reads a.snap, a.batteryLater and host_on on
 * every call, and sig joins those same values into one string, so a change to any of them changes
 * the signature. Taps never edit the page directly. They hand off to the activity through
 * setSharing, showTab and setDevTab, or open AddItemSheet, and the page shows the result only when
 * it is built again.
 */
package com.sysano.app

import android.content.res.ColorStateList
import android.view.View
import android.widget.FrameLayout

/** The Sharing tab.
 *
 *  Renders a read-only hero card with a start/stop toggle, a card of shared
 *  items with an Add button opening the add-item sheet, a status card
 *  (paired devices / LAN / security), and a battery alert when it applies. */
class SharingScreen(a: MainActivity) : Screen(a) {

    override fun showPairFab() = true
    override fun title() = s(R.string.tab_sharing)

    override fun actions(bar: android.widget.LinearLayout) {
        bar.addView(u.badge(s(R.string.license_badge), Ui.Badge.BRAND))
    }

    /**
     * Concatenates running, starting, the paired list, exempt, batteryLater, host_on and the own
     * share names with no separators, e.g. "falsetrue[]falsefalsetrue[]". Any new state that build
     * reads must be added here too, so the signature keeps covering everything the page depends on.
     */
    override fun sig() =
        "${a.snap.running}${a.snap.starting}${a.snap.paired}${a.snap.exempt}${a.batteryLater}${Store.prefs(a).getBoolean("host_on", false)}" +
            "${ShareRepository.get().ownShares().map { it.name }}"

    override fun build(): View = a.page {
        val running = a.snap.running
        // host_on is the stored wish to share and is separate from snap.running. It sets the
        // toggle and can select the "starting" hero text.
        val hostOn = Store.prefs(a).getBoolean("host_on", false)
        // ---- Read-only hero ---------------------------------------------------
        add(this, FrameLayout(a).apply {
            background = a.heroBackground()
            addView(u.vbox(18, 18).apply {
                addView(u.hbox().apply {
                    addView(u.iconTile(R.drawable.ic_home, R.color.hn_orange_soft, R.color.hn_navy3, 52))
                    addView(u.vbox().apply {
                        setPadding(u.dp(14), 0, 0, 0)
                        addView(u.text(
                            s(
                                when {
                                    running -> R.string.hero_online
                                    hostOn || a.snap.starting -> R.string.hero_starting
                                    else -> R.string.hero_off
                                }),
                            20f, R.color.hn_on_navy, true).apply {
                            contentDescription = "sharing_status"
                        })
                        // Only the online subtitle takes the paired-device count as its format
                        // argument.
                        addView(u.text(
                            if (running) s(R.string.hero_online_sub, a.snap.paired.length())
                            else s(R.string.hero_off_sub),
                            13.5f, R.color.hn_on_navy2))
                    }, u.weight1())
                })
                // Start/stop toggle for the host.
                addView(u.hbox().apply {
                    setPadding(0, u.dp(14), 0, 0)
                    addView(u.text(s(R.string.sharing_on_label), 14f, R.color.hn_on_navy2), u.weight1())
                    addView(com.google.android.material.materialswitch.MaterialSwitch(a).apply {
                        // The checked state is assigned before the change listener is attached, so
                        // restoring it here does not call setSharing. Only a later flip by the
                        // user does.
                        isChecked = hostOn
                        contentDescription = "host_start_stop"
                        // The first matching state wins. The checked entry comes first, and the
                        // empty state set is the fallback for unchecked.
                        thumbTintList = ColorStateList(
                            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                            intArrayOf(u.col(R.color.hn_on_navy), u.col(R.color.hn_on_navy3)))
                        trackTintList = ColorStateList(
                            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                            intArrayOf(u.col(R.color.hn_brand), u.col(R.color.hn_navy3)))
                        setOnCheckedChangeListener { _, on -> a.setSharing(on) }
                    })
                })
            })
        }, 8)

        // ---- Why-alerts -------------------------------------------------------
        if (!a.snap.exempt && !a.batteryLater) add(this, batteryBanner(true), 12)

        // ---- Shared items -----------------------------------------------------
        val shares = ShareRepository.get().ownShares()
        add(this, u.card().also { card ->
            card.addView(u.vbox().apply {
                addView(u.hbox().apply {
                    setPadding(u.dp(16), u.dp(14), u.dp(12), u.dp(4))
                    addView(u.title(s(R.string.shared_items)), u.weight1())
                    addView(u.button(s(R.string.add), Ui.Btn.TONAL, R.drawable.ic_plus, "add_item") {
                        AddItemSheet(a).show()
                    })
                })
                // The Inbox as its own entry point.
                addView(u.itemRow(R.drawable.ic_download, s(R.string.inbox_item),
                    s(R.string.inbox_item_sub),
                    trailing = u.badge(s(R.string.perm_send), Ui.Badge.BRAND),
                    chevron = true, contentDesc = "inbox_item") {
                    // Switches to tab index 6. The trailing badge is fixed text and does not
                    // depend on any state.
                    a.showTab(6)
                })
                // One row per own shared folder.
                shares.forEach { share ->
                    addView(u.divider())
                    // Each row shows only the share name, with no subtitle and no click handler.
                    // Every row, including the first, is preceded by a divider, which separates it
                    // from the Inbox row above.
                    addView(u.itemRow(R.drawable.ic_folder, share.name,
                        null))
                }
                // No shares yet: a placeholder row marked as coming soon.
                if (shares.isEmpty()) {
                    addView(u.divider())
                    addView(u.itemRow(R.drawable.ic_folder_plus, s(R.string.first_folder_title),
                        s(R.string.first_folder_sub),
                        u.badge(s(R.string.soon), Ui.Badge.WARN),
                        tint = R.color.hn_info, bg = R.color.hn_info_bg) {
                        AddItemSheet(a).show()
                    })
                }
            })
        }, 12)

        // ---- Status -----------------------------------------------------------
        val dots = a.snap.paired.length()
        // optString turns a missing name into an empty string, so a nameless device still fills
        // its slot.
        val dotLabels = (0 until dots).map { a.snap.paired.getJSONObject(it).optString("name") }
        // With three paired devices named A, B and C, the result is paired_summary with "A" and 2.
        // One device gives just its name, and none gives the short empty text.
        val dotSummary = when {
            dots == 0 -> s(R.string.paired_none_short)
            dots == 1 -> dotLabels[0]
            else -> s(R.string.paired_summary, dotLabels[0], dots - 1)
        }
        // The paired and LAN rows both open tab 5, but first select device sub-tab 0 or 1. The
        // security row has no click handler.
        add(this, u.listCard(listOf(
            u.itemRow(R.drawable.ic_phone, s(R.string.paired_devices_title, dots),
                dotSummary, chevron = true, contentDesc = "paired_summary") { a.setDevTab(0); a.showTab(5) },
            u.itemRow(R.drawable.ic_radar, s(R.string.lan_title), s(R.string.lan_sub), chevron = true,
                contentDesc = "lan_card") { a.setDevTab(1); a.showTab(5) },
            u.itemRow(R.drawable.ic_shield, s(R.string.security_title), s(R.string.security_sub),
                tint = R.color.hn_ok, bg = R.color.hn_ok_bg))), 12)

    }
}
