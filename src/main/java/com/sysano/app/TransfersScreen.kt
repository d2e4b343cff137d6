/*
 * Builds the transfers tab: a card listing up to 30 transfers, newest stored entry first, each
 * with a state-dependent subtitle and action, followed by the event log. sig() returns a string
 * that changes whenever a transfer's id or state, the running count, the rendered log or any
 * progress percentage changes. The clear button keeps only running transfers, drops local data for
 * the rest, saves the list and re-renders.
 */
package com.sysano.app

import android.view.View
import java.io.File

class TransfersScreen(a: MainActivity) : Screen(a) {
    override fun title(): String = s(R.string.tab_transfers)

    /**
     * Progress contributes whole percentages per key, so a value pair of 512 and 2048 adds
     * "key:25" and byte-level changes within one percent leave the signature unchanged.
     */
    override fun sig(): String =
        Transfers.list(a).joinToString(transform = ::transferSignatureText) +
        a.runningTransfers +
        a.events.render().hashCode() +
        a.rs.progress.entries.joinToString(transform = ::progressSignatureText)

    override fun build(): View = a.page {
        val home = Homes.list(a).associateBy { it.id }
        // Reversed so the last stored transfer appears first; only the first 30 of this order
        // reach the card.
        val items = Transfers.list(a).asReversed()
        if (items.isEmpty()) {
            add(this, u.empty(R.drawable.ic_download, s(R.string.transfers_empty_title),
                s(R.string.transfers_empty_body)), 8)
        } else {
            val card = u.listCard(items.take(30).map { t ->
                val name = home[t.homeId]?.name ?: s(R.string.home_default_name)
                // Every kind other than "get" gets the upload arrow.
                val sign = if (t.kind == "get") "↓" else "↑"
                // States other than done, running and cancelled are shown as failed, using the
                // stored error or a generic send error when it is empty; running inbox transfers
                // get no cancel button.
                val (sub, btn) = when (t.state) {
                    "done" -> when (t.kind) {
                        "get" -> Pair(s(R.string.xfer_done_get, name, time(t.time)),
                            u.button(s(R.string.file_open), Ui.Btn.TONAL, null, "open_dl") {
                                // Opens the downloaded file if it is still on disk, otherwise
                                // downloads it again.
                                val local = File(t.local)
                                if (local.exists()) a.rs.openOrShare(local, android.content.Intent.ACTION_VIEW)
                                else a.rs.runDownload(t)
                            })
                        "put" -> Pair(
                            s(R.string.xfer_done_put, name, t.folder, time(t.time)) +
                                (if (t.finalName.isNotEmpty() && t.finalName != t.name)
                                    " · " + s(R.string.xfer_saved_as, t.finalName) else ""),
                            u.badge(s(R.string.done_badge), Ui.Badge.OK))
                        else -> Pair(s(R.string.transfer_done, name, time(t.time)),
                            u.badge(s(R.string.done_badge), Ui.Badge.OK))
                    }
                    "running" -> Pair(runningLabel(t, name),
                        if (t.kind == "inbox") null
                        else u.button(s(R.string.cancel), Ui.Btn.GHOST, R.drawable.ic_x, "cancel_transfer") { a.rs.cancel(t) })
                    "cancelled" -> Pair("$sign $name · ${s(R.string.xfer_cancelled)}",
                        u.button(s(R.string.retry), Ui.Btn.TONAL, R.drawable.ic_refresh, "retry") { a.startTransfer(t) })
                    else -> Pair("$sign $name · " + s(R.string.xfer_failed, t.err.ifEmpty { s(R.string.err_send) }),
                        u.button(s(R.string.retry), Ui.Btn.TONAL, R.drawable.ic_refresh, "retry") { a.startTransfer(t) })
                }
                // A negative size means unknown, so the size prefix is omitted.
                val row = u.itemRow(iconForName(t.name), t.name,
                    (if (t.size >= 0) size(t.size) + " · " else "") + sub, btn)
                // Only running rows are wrapped with a progress bar below them.
                if (t.state != "running") row else {
                    val box = u.vbox()
                    box.addView(row)
                    box.addView(progressBar(t), u.lp(top = 10, start = 16, end = 16))
                    box
                }
            })
            add(this, card, 8)
            add(this, u.button(s(R.string.clear_finished), Ui.Btn.GHOST, R.drawable.ic_trash) {
                // Re-reads the stored list at click time, so transfers added after this page was
                // built are also handled.
                // Held on Transfers like upsert, so a transfer's own update is not overwritten.
                synchronized(Transfers) {
                    val all = Transfers.list(a)
                    all.filter { it.state != "running" }.forEach { a.rs.dropLocal(it) }
                    // Non-running entries are removed from the stored list after their local data
                    // has been dropped.
                    Transfers.save(a, all.filter { it.state == "running" })
                }
                a.render(true)
            }, 4)
        }
        addView(u.section(s(R.string.log_title)))
        add(this, eventsCard())
    }
}

private fun transferSignatureText(it: Transfer): CharSequence =
    "${it.id}${it.state}"

// Progress in percent per key; the total is clamped to at least 1 to avoid dividing by zero.
private fun progressSignatureText(it: Map.Entry<Long, Pair<Long, Long>>): CharSequence =
    "${it.key}:" + ((it.value.first * 100) / if (it.value.second < 1) 1L else it.value.second)
