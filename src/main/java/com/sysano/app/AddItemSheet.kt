/*
 * Builds and shows a modal bottom sheet that lists item kinds the app cannot add yet, each row
 * tagged with a "soon" badge, plus one working LAN search action. All content is stacked into a
 * single column, wrapped in a NestedScrollView and shown as a fully expanded sheet. The search
 * button is the only interactive path: it closes the sheet and then switches the activity's tabs.
 * No state is kept between calls, so every show() builds a fresh dialog and fresh views.
 */
package com.sysano.app

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The "Add item" bottom sheet. Folder and device kinds are listed as "coming soon" rows; the LAN search button
 * dismisses the sheet and jumps to the devices tab.
 */
class AddItemSheet(private val activity: MainActivity) {
    private val ui = activity.u

    fun show() {
        val sheet = BottomSheetDialog(activity)
        val col = ui.vbox(20, 8)
        col.addView(ui.text(activity.getString(R.string.add_item_title), 20f, bold = true))

        // Info banner only while the host cannot share yet.
        if (!ShareRepository.get().hostSharingSupported)
            // Only the banner's addView depends on hostSharingSupported; the folder section header
            // after the semicolon is added in every case.
            col.addView(ui.banner(R.drawable.ic_info, activity.getString(R.string.add_item_soon_title),
                activity.getString(R.string.add_item_soon_body), Ui.Badge.INFO), ui.lp(top = 12)); col.addView(ui.section(activity.getString(R.string.add_item_folder_section)))
        val folderRows = listOf(
            ui.itemRow(R.drawable.ic_folder, activity.getString(R.string.item_folder), activity.getString(R.string.item_folder_sub), ui.badge(activity.getString(R.string.soon), Ui.Badge.WARN)),
        )
        col.addView(ui.listCard(folderRows))

        col.addView(ui.section(activity.getString(R.string.add_item_device_section)))
        // The camera row keeps info colours and a WARN badge, while the NAS, printer and web rows
        // use muted colours with OFF badges and pass null for their subtitle.
        val deviceRows = listOf(
            ui.itemRow(R.drawable.ic_camera, activity.getString(R.string.kind_camera),
                activity.getString(R.string.item_camera_sub), ui.badge(activity.getString(R.string.soon), Ui.Badge.WARN),
                tint = R.color.hn_info, bg = R.color.hn_info_bg),
            ui.itemRow(R.drawable.ic_server, activity.getString(R.string.kind_nas), null,
                ui.badge(activity.getString(R.string.soon), Ui.Badge.OFF), tint = R.color.hn_muted, bg = R.color.hn_off_bg),
            ui.itemRow(R.drawable.ic_printer, activity.getString(R.string.kind_printer), null,
                ui.badge(activity.getString(R.string.soon), Ui.Badge.OFF), tint = R.color.hn_muted, bg = R.color.hn_off_bg),
            ui.itemRow(R.drawable.ic_globe, activity.getString(R.string.kind_web), null,
                ui.badge(activity.getString(R.string.soon), Ui.Badge.OFF), tint = R.color.hn_muted, bg = R.color.hn_off_bg)
        )
        col.addView(ui.listCard(deviceRows))

        col.addView(
            ui.button(activity.getString(R.string.lan_search), Ui.Btn.SECONDARY, R.drawable.ic_radar, "add_item_lan") {
                // The sheet is closed first, so the tab switch below happens with the sheet
                // already gone.
                sheet.dismiss()
                // Select device sub-tab 1 before showing the tab.
                activity.setDevTab(1)
                activity.showTab(5)
            }, ui.lp(top = 16, bottom = 16))

        // NestedScrollView takes a single child, so the whole column goes in as one view and
        // scrolls when it is taller than the screen.
        val scroll = androidx.core.widget.NestedScrollView(activity)
        scroll.addView(col)
        sheet.setContentView(scroll)
        // Setting STATE_EXPANDED before show() opens the sheet at full height instead of its peek
        // height, so the search button at the bottom is reachable without dragging.
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.show()
    }

}
