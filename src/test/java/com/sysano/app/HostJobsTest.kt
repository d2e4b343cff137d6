/*
 * Drives the host role through MainActivity: sharing on and off, the pairing sheet, paired
 * remotes, the inbox, the event log and LAN search. Most tests start from shareOn or shareAndPair
 * and act with tap, pass and settle. They then check both the screen's texts and the core's
 * answers through Sysano. Because the app pairs with its own host, Sysano.clientPeerID serves both
 * as this host's id in the pairing link and as the paired remote's id in the revoke button.
 */
package com.sysano.app

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import sysano.Sysano
import java.io.File
import java.net.InetAddress

/** The host's jobs, from MainActivity on the stand-in of the Go core. */
class HostJobsTest : AppTest() {
    /**
     * The host_on preference follows the toggle, and stopping only shows once the started service
     * has run and both act.snap and the core report not running.
     */
    @Test fun sharingGoesOnAndOff() {
        shareOn()
        assertEquals(s(R.string.hero_online), text("sharing_status"))
        assertTrue(Store.prefs(app).getBoolean("host_on", false))
        tap("host_start_stop")
        runStartedServices()
        until("host stopped") { !act.snap.running && !Sysano.hostAppRunning() }
        assertEquals(s(R.string.hero_off), text("sharing_status"))
        assertFalse(Store.prefs(app).getBoolean("host_on", true))
    }

    @Test fun pairingSheetShowsALinkWithACountdownAndRegenerates() {
        shareOn()
        // Closed before its code arrives: the code that comes late is dropped in the core too.
        synchronized(sysano.ShadowSysano::class.java) {
            view("pair_fab").performClick(); view("pair_close").performClick(); shadowOf(Looper.getMainLooper()).idle()
        }
        settle()
        // A pairTokenExpiresMs of 0 shows that no token stayed live after the sheet was closed
        // early.
        assertEquals(0L, Sysano.pairTokenExpiresMs())
        tap("pair_fab"); pass(1000)
        tap("pair_tech")
        val first = text("pair_link")
        assertTrue(first, first.startsWith("sysano://pair?id=" + Sysano.clientPeerID()))
        // The pattern accepts 4:00 to 5:59, so the countdown is shown as minutes and two-digit
        // seconds and still reads well before the token's end.
        assertTrue(text("pair_countdown").matches(Regex("[45]:\\d\\d")))
        // Regenerating must produce a different link, i.e. a new token in it.
        tap("pair_regenerate"); pass(200)
        assertNotEquals(first, text("pair_link"))
    }

    @Test fun aRemotePairedByTheLinkIsListedAndRevoked() {
        shareAndPair(); tap("pair_close"); pass()
        assertTrue(texts().contains("Tablet"))
        // The remote pairs again under another name; the Sharing tab follows.
        Sysano.pairWithURI(Sysano.buildPairURI(Sysano.newPairToken(), ""), "Kitchen tablet")
        until("renamed") { texts().contains("Kitchen tablet") }
        // Tab 5 with device tab 0 holds the revoke buttons, each id built from
        // MainActivity.shortId of the peer id.
        act.setDevTab(0); act.showTab(5); pass()
        val id = Sysano.clientPeerID()
        assertTrue(texts().contains("Kitchen tablet"))
        tap("revoke_" + MainActivity.shortId(id))
        // The confirmation dialog names the remote by its latest name.
        assertEquals(s(R.string.revoke_confirm_msg, "Kitchen tablet"), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer(); pass()
        // After confirming, the core's paired list is the empty JSON array and the button is gone.
        assertEquals("[]", Sysano.listPaired())
        assertNull(find("revoke_" + MainActivity.shortId(id)))
        shows(s(R.string.revoked_toast, "Kitchen tablet"))
    }

    @Test fun aReceivedFileShowsInTheInboxAndIsDeletedAfterTheQuestion() {
        shareAndPair()
        val f = File(app.cacheDir, "notes.txt").apply { writeText("hello") }
        Sysano.sendFile(Sysano.clientPeerID(), f.path)
        act.showTab(6); pass()
        tap("file_notes.txt")
        val items = dialog().listView
        // Clicks the last item of the file's action list, which the test expects to be delete,
        // since a delete question then follows.
        items.performItemClick(items, items.count - 1, 0); settle()
        assertEquals(s(R.string.file_delete_title), texts().lines().first { it == s(R.string.file_delete_title) })
        answer(); pass()
        // Received files are stored under received_files in the app's data folder, and answering
        // yes removes both the file and its row.
        assertFalse(File(Store.dataDir(app), "received_files/notes.txt").exists())
        assertNull(find("file_notes.txt"))
    }

    @Test fun theLogCardShowsAReceivedMessage() {
        shareAndPair()
        Sysano.sendMessage(Sysano.clientPeerID(), "Dinner at six")
        act.showTab(6); pass()
        assertTrue(text("events"), text("events").contains(s(R.string.ev_msg_from, "Dinner at six", "Tablet")))
        // A received message also posts a notification whose content text is the message itself.
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { shadowOf(it).contentText == "Dinner at six" })
    }

    @Test fun lanSearchListsThisAppsPhonesApartFromOtherDevices() {
        launch("host")
        act.showTab(5); pass()
        tap("tab_lan"); tap("lan_search")
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))
        // Fakes NSD in two steps: onServiceFound on the type's discovery listener, then
        // onServiceResolved with the host address and TXT attributes on that service's resolve
        // listener.
        fun deliver(type: String, name: String, ip: String, txt: Map<String, String> = emptyMap()) {
            val info = NsdServiceInfo().apply { serviceName = name; serviceType = type }
            nsd.getDiscoveryListeners(type)!!.first().onServiceFound(info); settle()
            val resolved = NsdServiceInfo().apply {
                serviceName = name; serviceType = type; host = InetAddress.getByName(ip)
                txt.forEach { (k, v) -> setAttribute(k, v) }
            }
            nsd.getResolveListeners(info)!!.first().onServiceResolved(resolved); settle()
        }
        deliver("_ipp._tcp.", "Office printer", "192.168.1.20")
        // A service of type LanDiscovery.HOMENODE with id and name TXT attributes is expected to
        // be listed under its name "Kitchen phone", not its service name.
        deliver(LanDiscovery.HOMENODE, "phone-1", "192.168.1.30", mapOf("id" to "peer-1", "name" to "Kitchen phone"))
        // Passing SEARCH_MS lets the search window end before the list is read.
        pass(LanDiscovery.SEARCH_MS)
        val shown = texts()
        // The shown texts are cut at the two section headings: homes lie between lan_homenode and
        // lan_other, others after lan_other.
        val homes = shown.substringAfter(s(R.string.lan_homenode)).substringBefore(s(R.string.lan_other))
        val others = shown.substringAfter(s(R.string.lan_other))
        assertTrue(shown, homes.contains("Kitchen phone") && homes.contains("192.168.1.30") && !homes.contains("Office printer"))
        assertTrue(shown, others.contains("Office printer") && others.contains(s(R.string.kind_printer) + " · 192.168.1.20"))
    }
}
