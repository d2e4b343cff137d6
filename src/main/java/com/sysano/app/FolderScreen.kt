/*
 * Renders one folder of a share as a page: a toolbar row with the permission badge, sort, search
 * and new-folder buttons, optional search and relay banners, then a loading, error, empty or list
 * state taken from rs.folder. Every user action (upload, mkdir, open, sort, query, paging, retry)
 * is passed to rs, which owns the folder state. This class keeps only the browse position and the
 * set of running download paths. build() refills that set before any entryRow call reads it.
 */
package com.sysano.app

import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/** One folder of a share: sort and search bar, the listing, paging and an upload action.
 * [sig] covers the route, listing version, sort, query, connection path and running transfers. */
class FolderScreen(a: MainActivity, b: Browse) : Screen(a) {
    private val browse = b
    private val rs get() = a.rs
    /**
     * Only the exact value "rw" enables writing; any other permission hides the upload and
     * new-folder buttons and shows the read-only badge.
     */
    private val rw get() = browse.perm == "rw"
    /**
     * Looked up again on every access; null when no home has this id, and the subtitle then just
     * drops the home name.
     */
    private val home get() = Homes.list(a).find { it.id == browse.homeId }
    /**
     * Filled at the start of each build() and read by entryRow; it holds the paths of running
     * "get" transfers in this home and share.
     */
    private var runningPaths: Set<String> = emptySet()

    override fun subtitle(): String {
        // The share name is only added below the share root, because at the root the title already
        // shows it; for example home "Office" at path "docs/a" gives "Office › " followed by the
        // share name.
        val crumb = listOfNotNull(home?.name, browse.shareName.takeIf { browse.path.isNotEmpty() }).joinToString(" › ")
        // The item count is shown only after a load that finished without error.
        val total = rs.folder?.takeIf { !it.loading && it.err == null }?.total
        return if (total != null) "$crumb · ${s(R.string.br_items, total)}" else crumb
    }

    /**
     * With path as the fallback, "docs/2024" gives "2024" and a path with no slash, such as
     * "docs", stays "docs".
     */
    override fun title() = if (browse.path.isEmpty()) browse.shareName else browse.path.substringAfterLast('/', browse.path)

    override fun actions(bar: LinearLayout) {
        if (rw) {
            bar.addView(u.button(s(R.string.br_upload), Ui.Btn.PRIMARY, R.drawable.ic_upload, "br_upload") { rs.pickUpload(browse) })
        }
    }

    /**
     * Covers homeVia and runningTransfers, so the relay banner and the running badges also count
     * as changes.
     */
    override fun sig(): String =
        "$browse${rs.ver}${rs.sort}${rs.query}${a.homeVia[browse.homeId]}${a.runningTransfers}"

    override fun build(): View = a.page {
        val folder = rs.folder
        // The set is rebuilt here because entryRow needs it for every row.
        runningPaths = Transfers.list(a).filter { t -> t.id in a.runningTransfers && t.kind == "get" && t.homeId == browse.homeId && t.share == browse.shareId }.map { t -> t.path }.toSet()
        add(HorizontalScrollView(a).apply {
            isHorizontalScrollBarEnabled = false
            addView(u.hbox().apply {
                addView(u.badge(s(if (rw) R.string.perm_rw else R.string.perm_r), if (rw) Ui.Badge.BRAND else Ui.Badge.INFO).apply { contentDescription = "perm_badge" })
                addView(u.spacer(1).apply { layoutParams = LinearLayout.LayoutParams(u.dp(8), 1) })
                addView(u.button(s(R.string.br_sort), Ui.Btn.GHOST, R.drawable.ic_sliders, "br_sort") { sortDialog() })
                addView(u.button(s(R.string.br_search_short), Ui.Btn.GHOST, R.drawable.ic_search, "br_search") { searchDialog() })
                if (rw) addView(u.button(s(R.string.br_new_folder), Ui.Btn.GHOST, R.drawable.ic_folder, "br_mkdir") { rs.mkdirDialog(browse) })
            })
        }, 4)
        if (rs.query.isNotEmpty()) add(u.banner(R.drawable.ic_search, s(R.string.br_search_active, rs.query), s(R.string.br_search_note), Ui.Badge.INFO,
            listOf(u.button(s(R.string.br_search_clear), Ui.Btn.SECONDARY, null, "br_search_clear") { rs.changeQuery("") })), 8)
        if (a.homeVia[browse.homeId] == Net.Via.PUBLIC_RELAY) {
            add(u.banner(R.drawable.ic_info, s(R.string.via_public_relay), s(R.string.via_public_relay_note), Ui.Badge.INFO), 8)
        }

        // The spinner appears only when nothing is loaded yet; while later pages load, the entries
        // already fetched stay visible.
        if (folder == null || (folder.loading && folder.entries.isEmpty())) {
            add(com.google.android.material.progressindicator.LinearProgressIndicator(a).apply { isIndeterminate = true; setIndicatorColor(u.col(R.color.hn_brand)) }, 16)
            add(u.muted(s(R.string.br_loading)).apply { contentDescription = "br_loading" }, 8)
            return@page
        }
        // An error with entries still present falls through to the list and is shown as muted text
        // at the end.
        if (folder.err != null && folder.entries.isEmpty()) {
            add(u.banner(R.drawable.ic_info, s(R.string.br_load_failed), folder.err, Ui.Badge.WARN,
                listOf(u.button(s(R.string.retry), Ui.Btn.SECONDARY, R.drawable.ic_refresh, "br_retry") { rs.refresh() })), 12)
            return@page
        }
        if (folder.entries.isEmpty()) {
            // When a query is active, the title reads as "no results" instead of "empty".
            add(u.empty(R.drawable.ic_folder, s(if (rs.query.isEmpty()) R.string.br_empty else R.string.br_no_results),
                s(if (rw) R.string.br_empty_rw else R.string.br_empty_r),
                if (rw) u.button(s(R.string.br_upload), Ui.Btn.PRIMARY, R.drawable.ic_upload, "br_upload_empty") { rs.pickUpload(browse) } else null), 12)
            return@page
        }
        add(u.listCard(folder.entries.map(::entryRow)), 12)
        // A non-empty next means more pages remain; the button label shows a count such as 20 of
        // 57, and taps are ignored while a load runs.
        if (folder.next.isNotEmpty()) add(
            u.button(
                if (folder.loading) s(R.string.br_loading) else s(R.string.br_more, folder.entries.size, folder.total),
                Ui.Btn.SECONDARY, null, "br_more"
            ) { if (!folder.loading) rs.loadFolder(true) }, 8
        )
        if (folder.err != null) add(u.muted(folder.err), 8)
    }

    private fun entryRow(e: ShareRepository.Entry): View {
        val path = rs.childPath(browse, e.name)
        val running = path in runningPaths
        val sub = if (e.dir) {
            // A negative count stands for an unknown count, so a generic folder label is shown.
            if (e.count >= 0) s(R.string.br_items, e.count) else s(R.string.item_folder)
        } else listOf(size(e.size), if (e.mtime > 0) time(e.mtime) else "")
            .filter { it.isNotEmpty() }.joinToString(" · ")
        val runningBadge = if (running) u.badge(s(R.string.xfer_running), Ui.Badge.INFO) else null
        // A folder row opens a copy of browse with the child path; a file row opens the file
        // actions.
        val row = u.itemRow(
            if (e.dir) R.drawable.ic_folder else iconForName(e.name),
            e.name, sub,
            runningBadge,
            if (e.dir) R.color.hn_info else R.color.hn_brand_ink,
            if (e.dir) R.color.hn_info_bg else R.color.hn_brand_50,
            e.dir, "entry_${e.name}"
        ) { if (e.dir) rs.open(browse.copy(path = path)) else rs.fileActions(browse, e) }
        // A thumbnail is bound only for files that have the thumb flag, and only when the row's
        // first child is a FrameLayout.
        if (e.thumb && !e.dir) (row.getChildAt(0) as? FrameLayout)?.let { frame ->
            rs.bindThumb(frame, browse, path)
        }
        return row
    }

    private fun searchDialog() {
        val (view, field) = a.inputField(s(R.string.br_search), rs.query)
        field.contentDescription = "br_search_field"
        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(a)
        builder.setTitle(R.string.br_search)
        // dialog content view
        builder.setView(view)
        // The field text is read when the button is tapped, so the query changes only on confirm.
        builder.setPositiveButton(R.string.br_search_short) { _, _ -> rs.changeQuery(field.text.toString()) }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun sortDialog() {
        // values and labels match by index, so both lists must keep the same order.
        val values = listOf("name", "name_desc", "mtime_desc", "mtime_asc", "size_desc")
        val labels = arrayOf<CharSequence>(
            s(R.string.br_sort_name), s(R.string.br_sort_name_desc),
            s(R.string.br_sort_new), s(R.string.br_sort_old), s(R.string.br_sort_size)
        )
        // If rs.sort is not in values, the dialog preselects index 0, which is "name".
        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(a)
        builder.setTitle(R.string.br_sort)
        // single-choice list, current sort checked
        builder.setSingleChoiceItems(labels, values.indexOf(rs.sort).takeIf { it >= 0 } ?: 0) { d, i ->
            d.dismiss(); rs.changeSort(values[i])
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }
}
