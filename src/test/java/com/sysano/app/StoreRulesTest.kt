/*
 * Checks the rules of the app's stores and parsers: Homes, Prefs, Messages, Transfers and Net.
 * StoreRulesTest works on the Robolectric application without launching an activity. CoreRulesTest
 * uses AppTest to launch the app or run a host, and covers plainError's mapping of core errors,
 * ActivityEvents' feed and ShareRepository's error codes.
 */
package com.sysano.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the stores and parsers that every job rests on. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun homesReplaceByIdAndMigrateTheOldSinglePairing() {
        // A legacy paired_id is taken into the list as the first home.
        Store.prefs(ctx).edit().putString("paired_id", "old").apply()
        Homes.add(ctx, "a", "A"); Homes.add(ctx, "b", "B"); Homes.add(ctx, "a", "A2")
        // Adding a again replaces it and moves it to the end: adds a, b, a give old, b, a.
        assertEquals(listOf("old", "b", "a"), Homes.list(ctx).map { it.id })
        assertEquals("A2", Homes.list(ctx).last().name)
        Homes.rename(ctx, "b", "Bee"); Homes.remove(ctx, "old")
        assertEquals(listOf("Bee", "A2"), Homes.list(ctx).map { it.name })
    }

    @Test fun roleComesFromTheLegacyFlagOnlyWhenOneWasStored() {
        // Nothing stored gives an empty role, but a stored legacy host flag of false maps to
        // remote.
        assertEquals("", Prefs.role(ctx))
        Store.prefs(ctx).edit().putBoolean("host", false).apply()
        assertEquals("remote", Prefs.role(ctx))
        Prefs.setRole(ctx, "host")
        assertEquals("host", Prefs.role(ctx))
    }

    @Test fun messagesKeepTheirPlaceTheNewestThreeHundredAndStaleSendsFail() {
        // 301 messages with id i, only id 5 left sending; the store keeps the newest 300, so id 1
        // is dropped.
        for (i in 1L..301L) Messages.upsert(ctx, Msg(i, "h", "t$i", i, if (i == 5L) "sending" else "delivered"))
        Messages.upsert(ctx, Msg(2, "h", "changed", 2, "delivered"))
        assertEquals(300, Messages.all(ctx).size)
        // The upsert of id 2 changed it in place, so the oldest kept message now reads "changed".
        assertEquals("changed", Messages.all(ctx).first().text)
        // fixStale turns a message still sending into failed.
        Messages.fixStale(ctx)
        assertEquals("failed", Messages.all(ctx).first { it.id == 5L }.state)
    }

    @Test fun transfersStillRunningInAnEarlierProcessAreInterrupted() {
        Transfers.upsert(ctx, Transfer(1, "a", "h", 1, "running", "", 1, ""))
        Transfers.upsert(ctx, Transfer(2, "b", "h", 1, "running", "", 2, ""))
        // The set names transfers still alive: id 1, not in it, becomes failed with err
        // "interrupted", while id 2 stays running.
        Transfers.fixStale(ctx, setOf(2L))
        assertEquals(listOf("failed" to "interrupted", "running" to ""), Transfers.list(ctx).map { it.state to it.err })
    }

    @Test fun routesRankFromLanToPublicRelay() {
        val conns = """{"conns":[{"addr":"/ip4/1.2.3.4/tcp/1","relayed":true,"limited":true},
            {"addr":"/ip4/192.168.1.2/tcp/1","relayed":false}]}"""
        // Of one relayed public connection and one direct 192.168 connection, the direct LAN route
        // wins.
        assertEquals(Net.Via.DIRECT_LAN, Net.viaFromConnect(conns))
        assertEquals(Net.Via.DIRECT, Net.classify(false, false, "/ip4/8.8.8.8/tcp/1"))
        assertEquals(Net.Via.OWN_RELAY, Net.classify(true, false, "/ip4/10.0.0.1/tcp/1"))
        // An empty conns array and text that is not JSON both give no route.
        assertNull(Net.viaFromConnect("""{"conns":[]}"""))
        assertNull(Net.viaFromConnect("not json"))
    }
}

/** The rules under the jobs that need the app: error texts, the activity feed and the share client. */
class CoreRulesTest : AppTest() {
    @Test fun coreErrorsReadAsTheirStringsAndUnknownOnesAsGiven() {
        launch("remote")
        // A share_err with a known code maps to its string; an unknown code shows the text after
        // its colon.
        assertEquals(s(R.string.err_s_not_found), act.plainError("share_err:not_found: no such file"))
        assertEquals("disk on fire", act.plainError("share_err:weird: disk on fire"))
        assertEquals(s(R.string.err_s_oldhost), act.plainError("old_host"))
        assertEquals(s(R.string.err_not_paired), act.plainError("not_paired: who are you"))
        assertEquals("something else", act.plainError("something else"))
    }

    @Test fun theFeedTranslatesEachNewLineOnceAndSkipsUnknownOnes() {
        launch("host")
        val ev = ActivityEvents(app)
        // The second ingest repeats the first two lines, which are not translated again; the
        // unknown line is skipped.
        ev.ingest("10:00:01 Host started\n10:00:02 noise nobody knows\n")
        ev.ingest("10:00:01 Host started\n10:00:02 noise nobody knows\n10:01:00 [FILE] Saved 'a.jpg' (1572864 bytes) from 12D3KooWabcdef\n")
        // Newest first, times cut to hours and minutes, 1572864 bytes shown as 1.5 MB (1572864 /
        // 1048576), and the peer shortened to its first six characters.
        assertEquals(listOf("10:01  " + s(R.string.ev_file_from, "a.jpg", "1.5 MB", s(R.string.device_short, "12D3Ko")),
            "10:00  " + s(R.string.ev_hoststart)), ev.render().lines())
        // A new ActivityEvents renders the same feed, so the feed outlasts its instance.
        assertEquals(ev.render(), ActivityEvents(app).render())
    }

    @Test fun theShareClientMapsTheCoresRefusals() {
        shareOn()
        val repo = ShareRepository.get()
        val me = sysano.Sysano.clientPeerID()
        // Before pairing, listing its own host's shares fails with code forbidden.
        val notPaired = runCatching { repo.listShares(me) }.exceptionOrNull() as ShareRepository.ShareError
        assertEquals("forbidden", notPaired.code)
        tap("pair_fab"); tap("pair_tech"); pairAsRemote(text("pair_link"))
        java.io.File(Store.dataDir(app), "host/shares/Docs").mkdirs()
        // After pairing, the new Docs folder is listed with rw permission.
        assertEquals(listOf("Docs" to "rw"), repo.listShares(me).map { it.name to it.perm })
        // A path climbing out of the share with "../.." is refused as bad_path.
        assertEquals("bad_path", (runCatching { repo.list(me, "Docs", "../..", "", "name", "", 10) }
            .exceptionOrNull() as ShareRepository.ShareError).code)
        // Asking about an unknown peer fails with a message starting with connect.
        assertTrue(runCatching { repo.info("12D3KooWother") }.exceptionOrNull()!!.message!!.startsWith("connect"))
    }
}
