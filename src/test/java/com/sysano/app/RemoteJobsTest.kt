/*
 * Runs the remote role against this app's own host: pairing by a pasted link, the homes list's
 * online state, renaming and forgetting a home, messages and file sending. Each test reaches a
 * paired remote through becomeRemote or pairAsRemote, so home, the own peer id, is the one home
 * that answers. stopHost and setSharing(true) turn that host off and on in the middle of a test to
 * cause failures and retries.
 */
package com.sysano.app

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sysano.Sysano
import java.io.File

/** The remote's jobs: this app pairs with its own host, then uses it as a home. */
class RemoteJobsTest : AppTest() {
    private val home get() = Sysano.clientPeerID()

    /** Paired with its own host, then switched to the remote role in Settings. */
    private fun remote() {
        becomeRemote()
        assertEquals("remote", Prefs.role(app))
    }

    private fun stopHost() {
        // Stopping goes through a started service, so runStartedServices runs it and until waits
        // for the core to report the host down.
        act.setSharing(false); runStartedServices()
        until("host stopped") { !Sysano.hostAppRunning() }
    }

    @Test fun aPastedLinkAddsTheHomeAndAnUnreadableOneIsRefused() {
        shareOn()
        tap("pair_fab"); tap("pair_tech")
        val link = text("pair_link")
        val hostName = Prefs.deviceName(app)
        act.pasteLinkDialog(); settle()
        (view("dialog_field") as EditText).setText("https://example.invalid/not-a-pairing-link")
        // A URL that is not a pairing link shows pair_invalid and adds no home.
        answer()
        shows(s(R.string.pair_invalid))
        assertEquals(0, Homes.list(app).size)
        pairAsRemote(link)
        // The pasted link adds exactly one home, keyed by the host's peer id, and names the host
        // in the message.
        assertEquals(listOf(home), Homes.list(app).map { it.id })
        shows(s(R.string.home_added_msg, hostName))
    }

    @Test fun aRunningHostShowsOnlineAndAnUnreachableHomeOffline() {
        remote()
        // A second home whose id no peer answers, so one of two homes is expected online.
        Homes.add(app, "12D3KooWunreachable", "Cabin")
        act.showTab(2); act.showTab(1); pass()
        // Shows the homes tab again, then waits until no check is pending in homeChecking and a
        // route is stored in homeVia for the reachable home.
        until("checked") { act.homeChecking.isEmpty() && act.homeVia.containsKey(home) }
        assertTrue(texts().contains(s(R.string.via_direct_lan)))
        assertTrue(texts().contains(s(R.string.homes_online, 1, 2)))
        // The unreachable home gets no route at all, and is shown with the offline subtitle.
        assertNull(act.homeVia["12D3KooWunreachable"])
        assertTrue(texts().contains(s(R.string.home_offline_sub)))
    }

    @Test fun aHomeIsRenamedAndForgotten() {
        remote()
        tap("home_" + MainActivity.shortId(home))
        // A blank name is ignored; the next, real name becomes the screen title.
        enter("rename_home", "   ")
        enter("rename_home", "Summer house")
        assertEquals("Summer house", (view("screen_title") as TextView).text.toString())
        tap("forget_home")
        assertTrue(texts().contains(s(R.string.home_remove_title)))
        answer()
        // Forgetting empties the homes list, clears detailHome and shows the empty state.
        assertEquals(emptyList<Home>(), Homes.list(app))
        assertNull(act.detailHome)
        assertTrue(texts().contains(s(R.string.homes_empty_title)))
    }

    @Test fun aMessageIsDeliveredOrFailsAndRetryDeliversIt() {
        remote()
        tap("home_" + MainActivity.shortId(home))
        enter("send_message", "Hello home"); pass()
        assertNotNull(find("msg_delivered"))
        stopHost()
        enter("send_message", "Are you there?"); pass()
        // With the host stopped, the second message keeps err_connect as its error.
        assertEquals(s(R.string.err_connect), Messages.all(app).last().err)
        act.setSharing(true); runStartedServices()
        until("host running") { Sysano.hostAppRunning() }
        tap("msg_retry"); pass()
        // After the host runs again, retry delivers the failed message in place, so the list still
        // holds two messages, both delivered.
        assertEquals(listOf("delivered", "delivered"), Messages.all(app).map { it.state })
    }

    @Test fun aSentFileLandsInTheHostsInboxAndReadsDone() {
        remote()
        // The file sits in cacheDir/open so the ".files" FileProvider can hand out a content URI
        // for it.
        val f = File(app.cacheDir, "open/report.txt").apply { parentFile!!.mkdirs(); writeText("quarterly numbers") }
        act.pickFile(home)
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Answers the ACTION_OPEN_DOCUMENT request as the picker would, with the file's content
        // URI.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, app.packageName + ".files", f)))
        settle(); pass()
        // As the app is its own host, the sent file lands in the host's received_files, and the
        // single transfer reads done.
        assertEquals("quarterly numbers", File(Store.dataDir(app), "received_files/report.txt").readText())
        assertEquals("done", Transfers.list(app).single().state)
        act.showTab(2); pass()
        assertTrue(texts().contains(s(R.string.done_badge)))
    }
}
