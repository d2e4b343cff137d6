/*
 * Shows a bottom sheet for adding a Home node, with a title, setup steps, two action buttons and a
 * pairing hint. Each button closes the sheet, then hands off to the activity's QR-scan or
 * paste-link flow.
 */
package com.sysano.app

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * "Add a Home node" bottom sheet: scan a QR code or paste a pairing link.
 */
class AddHomeSheet(private val activity: MainActivity) {
    /**
     * Uses the activity's shared Ui builder, so the sheet's views match the rest of the screen.
     */
    private val ui = activity.u

    fun show() {
        val dialog = BottomSheetDialog(activity)
        val col = ui.vbox(20, 8)
        col.addView(ui.text(activity.getString(R.string.add_home), 20f, bold = true))
        col.addView(ui.muted(activity.getString(R.string.add_home_steps), 14f), ui.lp(bottom = 6))

        col.addView(
            ui.button(activity.getString(R.string.scan_qr_button), Ui.Btn.PRIMARY, R.drawable.ic_qr, "scan_qr") {
                // The sheet is dismissed before the scanner starts, so it is not left open behind
                // or over the scan flow.
                dialog.dismiss(); activity.startScan()
            },
            ui.lp(bottom = 16)
        )
        col.addView(
            ui.button(activity.getString(R.string.paste_link_title), Ui.Btn.SECONDARY, R.drawable.ic_kbd, "paste_link_btn") {
                dialog.dismiss(); activity.pasteLinkDialog()
            },
            ui.lp(bottom = 8)
        )
        // Pairing hint under the buttons.
        col.addView(
            ui.muted(activity.getString(R.string.pair_once_5min)).apply {
                gravity = android.view.Gravity.CENTER
                setPadding(0, ui.dp(12), 0, ui.dp(16))
            }
        )

        dialog.setContentView(col)
        // Forces the sheet fully open so the buttons and hint show without dragging.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.show()
    }
}
