/*
 * Lists the files in the app's received_files folder, newest first, with a card of logged events
 * below them. The build step fills the page through buildPage, which reads the folder again each
 * time it runs. sig() turns the file list and the rendered event log into a single string. Tapping
 * a file row opens fileMenu, which passes open, share and save actions to a.rs. Delete asks for
 * confirmation first, then removes the file and calls a.render(true).
 */
package com.sysano.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

class InboxScreen(a: MainActivity) : Screen(a) {

    override fun title(): String {
        val title = s(R.string.tab_inbox)
        return title
    }

    override fun build(): View {
        val page = a.page { buildPage(this) }
        return page
    }

    override fun sig(): String {
        // Each file adds its name followed by its byte length, so a 10-byte "a.txt" adds
        // "a.txt10". Growing, renaming or removing a file therefore changes the string.
        val files = files().joinToString { item -> "${item.name}${item.length()}" }
        val events = a.events.render().hashCode()
        val sig = files + events
        return sig
    }

    private fun buildPage(page: LinearLayout) {
        val files = files()
        add(page, u.muted(s(R.string.inbox_intro), 13.5f), 4)
        if (files.isEmpty()) {
            val emptyView = u.empty(R.drawable.ic_download, s(R.string.inbox_empty_title), s(R.string.inbox_empty_body))
            add(page, emptyView, 12)
        } else {
            // Only the first 100 files become rows. Because files() sorts newest first, any older
            // files beyond that are not shown.
            val rows = files.take(100).map { file ->
                val icon = iconForName(file.name)
                val rawMeta = size(file.length()) + " · " + time(file.lastModified())
                val row = u.itemRow(icon, file.name, rawMeta, null, R.color.hn_brand_ink, R.color.hn_brand_50, true, "file_" + file.name) { fileMenu(file) }
                row
            }
            add(page, u.listCard(rows), 12)
        }
        val logTitle = s(R.string.log_title)
        page.addView(u.section(logTitle))
        val events = eventsCard()
        add(page, events)
    }

    private fun files(): List<File> {
        val root = File(Store.dataDir(a), "received_files")
        val files = root.listFiles()
        // listFiles() returns null when the folder is missing or can't be read, and that case is
        // treated as having no files.
        if (files == null) {
            val empty = emptyList<File>()
            return empty
        }
        val filtered = ArrayList<File>()
        for (item in files) {
            // Subfolders and names ending in ".part" are skipped.
            if (item.isFile && !item.name.endsWith(".part")) filtered.add(item)
        }
        val sorted = filtered.sortedByDescending { item -> item.lastModified() }
        return sorted
    }

    private fun fileMenu(file: File) {
        val standard = arrayOf(s(R.string.file_open), s(R.string.file_share))
        val items = ArrayList(standard.toList())
        if (Build.VERSION.SDK_INT >= 29) items.add(s(R.string.file_save_downloads))
        items.add(s(R.string.file_delete))
        val builder = MaterialAlertDialogBuilder(a)
        builder.setTitle(file.name)
        builder.setItems(items.toTypedArray(), DialogInterface.OnClickListener { _, which ->
            val item = items[which]
            when (item) {
                s(R.string.file_open) -> a.rs.openOrShare(file, Intent.ACTION_VIEW)
                s(R.string.file_share) -> a.rs.openOrShare(file, Intent.ACTION_SEND)
                s(R.string.file_save_downloads) -> a.rs.saveToDownloads(file)
                s(R.string.file_delete) -> {
                    val deleteBuilder = MaterialAlertDialogBuilder(a)
                    deleteBuilder.setTitle(R.string.file_delete_title)
                    deleteBuilder.setMessage(file.name)
                    deleteBuilder.setPositiveButton(R.string.file_delete) { _, _ ->
                        file.delete()
                        a.render(true)
                    }
                    deleteBuilder.setNegativeButton(R.string.cancel, null)
                    deleteBuilder.show()
                }
            }
        })
        builder.show()
    }
}
