/*
 * Tests browsing a home's shared folder, downloads, uploads and the Transfers tab against files
 * written under host/shares/Photos. openShare builds the folder, opens this app's own home and
 * taps the Photos share, so every listing comes from real files through the host. fileAction opens
 * an entry's action dialog and clicks an item by position; in these tests position 0 starts a
 * download.
 */
package com.sysano.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Browsing a home's shared folders, downloads, uploads and the Transfers tab. */
class SharesTest : AppTest() {
    private val photos get() = File(Store.dataDir(app), "host/shares/Photos")

    /** A shares folder the test makes, then paired as a remote and opened at the share's root. */
    private fun openShare(files: Int = 3) {
        photos.mkdirs()
        File(photos, "sub").mkdirs()
        File(photos, "sub/deep.txt").writeText("deep")
        File(photos, "notes.txt").writeText("shopping list")
        // 3,000,000 zero bytes make a download long enough to cancel, and give a length to check
        // after the retry.
        File(photos, "big.bin").writeBytes(ByteArray(3_000_000))
        // Three-digit names such as f007.txt sort by name in number order; file i holds i bytes.
        for (i in 1..files) File(photos, "f%03d.txt".format(i)).writeText("x".repeat(i))
        openOwnHome()
        tap("share_Photos"); pass()
    }

    private fun entries() = texts().lines()

    private fun fileAction(name: String, item: Int) {
        tap("entry_$name")
        dialog().listView.let { it.performItemClick(it, item, 0) }
        // Only drains the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aShareListsItsFilesAndAFolderOpensPagesAndSorts() {
        openShare(files = 205)
        assertEquals("Photos", (view("screen_title") as TextView).text.toString())
        // With 205 files the first page holds f199 but not f205; br_more loads the rest, including
        // the folder sub.
        assertTrue(entries().contains("f199.txt") && !entries().contains("f205.txt"))
        tap("br_more"); pass()
        assertTrue(entries().contains("f205.txt") && entries().contains("sub"))
        tap("br_sort")
        // Sort item 4 puts big.bin first, the largest entry at 3,000,000 bytes.
        dialog().listView.let { it.performItemClick(it, 4, 0) }; pass()
        assertEquals("big.bin", act.rs.folder!!.entries.first().name)
        tap("entry_sub"); pass()
        assertEquals("sub", (view("screen_title") as TextView).text.toString())
        assertTrue(entries().contains("deep.txt"))
        act.onBackPressedDispatcher.onBackPressed(); pass()
        assertEquals("Photos", (view("screen_title") as TextView).text.toString())
    }

    @Test fun aDownloadEndsInTheOpenIntentForTheRightFile() {
        openShare()
        fileAction("notes.txt", 0); settle()
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The downloaded file is offered through the com.sysano.app.files provider under open/.
        assertEquals("content://com.sysano.app.files/open/notes.txt", open.dataString)
        assertEquals("shopping list", app.contentResolver.openInputStream(open.data!!)!!.reader().readText())
    }

    @Test fun anUploadOfATakenNameReportsTheStoredName() {
        openShare()
        val f = File(app.cacheDir, "open/notes.txt").apply { parentFile!!.mkdirs(); writeText("new notes") }
        tap("br_upload")
        val pick = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, app.packageName + ".files", f)))
        settle(); pass()
        // notes.txt is taken, so the upload is stored as "notes (1).txt" and the original keeps
        // its text.
        shows(s(R.string.xfer_uploaded_as, "notes (1).txt"))
        assertEquals("new notes", File(photos, "notes (1).txt").readText())
        assertEquals("shopping list", File(photos, "notes.txt").readText())
        assertTrue(entries().contains("notes (1).txt"))
    }

    @Test fun aCancelledDownloadReadsCancelledAndRetryCompletesIt() {
        openShare()
        fileAction("big.bin", 0)
        // Item 2 of the bottom bar is the Transfers tab.
        bottomBar().selectedItemId = 2
        shadowOf(Looper.getMainLooper()).idle()
        view("cancel_transfer").performClick(); settle(); pass()
        assertEquals("cancelled", Transfers.list(app).single().state)
        // The cancelled row reads a down arrow, the home's name and xfer_cancelled.
        assertTrue(texts().contains("↓ " + Prefs.deviceName(app).let { Homes.list(app).single().name } + " · " + s(R.string.xfer_cancelled)))
        tap("retry"); pass()
        assertEquals("done", Transfers.list(app).single().state)
        // Retry runs the download again to its full 3,000,000 bytes.
        assertEquals(3_000_000L, File(Transfers.list(app).single().local).length())
    }

    @Test fun clearFinishedKeepsOnlyRunningTransfers() {
        openShare()
        fileAction("notes.txt", 0); settle()
        fileAction("big.bin", 0)
        bottomBar().selectedItemId = 2
        shadowOf(Looper.getMainLooper()).idle()
        // Finding cancel_transfer asserts that the big download is still running while notes.txt
        // has finished; clearing then keeps only big.bin.
        view("cancel_transfer")
        tapText(s(R.string.clear_finished))
        assertEquals(listOf("big.bin"), Transfers.list(app).map { it.name })
    }
}
