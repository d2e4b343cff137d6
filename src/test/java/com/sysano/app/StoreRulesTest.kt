package com.sysano.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the stores and parsers that every job rests on. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun homesReplaceByIdAndMigrateTheOldSinglePairing() {
        Store.prefs(ctx).edit().putString("paired_id", "old").apply()
        Homes.add(ctx, "a", "A"); Homes.add(ctx, "b", "B"); Homes.add(ctx, "a", "A2")
        assertEquals(listOf("old", "b", "a"), Homes.list(ctx).map { it.id })
        assertEquals("A2", Homes.list(ctx).last().name)
        Homes.rename(ctx, "b", "Bee"); Homes.remove(ctx, "old")
        assertEquals(listOf("Bee", "A2"), Homes.list(ctx).map { it.name })
    }

    @Test fun roleComesFromTheLegacyFlagOnlyWhenOneWasStored() {
        assertEquals("", Prefs.role(ctx))
        Store.prefs(ctx).edit().putBoolean("host", false).apply()
        assertEquals("remote", Prefs.role(ctx))
        Prefs.setRole(ctx, "host")
        assertEquals("host", Prefs.role(ctx))
    }

    @Test fun messagesKeepTheirPlaceTheNewestThreeHundredAndStaleSendsFail() {
        for (i in 1L..301L) Messages.upsert(ctx, Msg(i, "h", "t$i", i, if (i == 5L) "sending" else "delivered"))
        Messages.upsert(ctx, Msg(2, "h", "changed", 2, "delivered"))
        assertEquals(300, Messages.all(ctx).size)
        assertEquals("changed", Messages.all(ctx).first().text)
        Messages.fixStale(ctx)
        assertEquals("failed", Messages.all(ctx).first { it.id == 5L }.state)
    }

    @Test fun transfersStillRunningInAnEarlierProcessAreInterrupted() {
        Transfers.upsert(ctx, Transfer(1, "a", "h", 1, "running", "", 1, ""))
        Transfers.upsert(ctx, Transfer(2, "b", "h", 1, "running", "", 2, ""))
        Transfers.fixStale(ctx, setOf(2L))
        assertEquals(listOf("failed" to "interrupted", "running" to ""), Transfers.list(ctx).map { it.state to it.err })
    }

    @Test fun routesRankFromLanToPublicRelay() {
        val conns = """{"conns":[{"addr":"/ip4/1.2.3.4/tcp/1","relayed":true,"limited":true},
            {"addr":"/ip4/192.168.1.2/tcp/1","relayed":false}]}"""
        assertEquals(Net.Via.DIRECT_LAN, Net.viaFromConnect(conns))
        assertEquals(Net.Via.DIRECT, Net.classify(false, false, "/ip4/8.8.8.8/tcp/1"))
        assertEquals(Net.Via.OWN_RELAY, Net.classify(true, false, "/ip4/10.0.0.1/tcp/1"))
        assertNull(Net.viaFromConnect("""{"conns":[]}"""))
        assertNull(Net.viaFromConnect("not json"))
    }
}
