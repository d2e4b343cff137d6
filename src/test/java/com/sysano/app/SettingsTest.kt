/*
 * Covers the Settings rows that store or change something: role, device name, theme, maximum file
 * size, relays and the technical section. settings launches the given role, selects bottom-bar
 * item 3, the Settings tab, and settles before each test acts. Rows that open a list dialog are
 * answered with pick, which clicks an item of the shown dialog's list by its position.
 */
package com.sysano.app

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sysano.Sysano

/** Every row of the Settings tab that changes something. */
class SettingsTest : AppTest() {
    private fun settings(role: String) { launch(role); bottomBar().selectedItemId = 3; settle() }

    private fun pick(index: Int) { dialog().listView.let { it.performItemClick(it, index, 0) }; settle() }

    @Test fun changingTheRoleStoresItAndShowsThatRolesTabs() {
        settings("host")
        tap("role_change")
        assertTrue(texts().contains(s(R.string.role_change_to_remote)))
        answer()
        assertEquals("remote", Prefs.role(app))
        // After changing to remote, the bottom bar holds only items 1, 2 and 3.
        assertEquals(listOf(1, 2, 3), (0 until bottomBar().menu.size()).map { bottomBar().menu.getItem(it).itemId })
        shows(s(R.string.role_saved))
    }

    @Test fun theDeviceNameIsTrimmedABlankKeepsItAndTheHostRestarts() {
        // host_on is stored before launch so the host is running, and clearStartedServices then
        // drops the launch's start so nextStartedService is the restart.
        Store.prefs(app).edit().putBoolean("host_on", true).apply()
        settings("host")
        shadowOf(app).clearStartedServices()
        enter("device_name", "  Living room phone  ")
        assertEquals("Living room phone", Prefs.deviceName(app))
        assertEquals(HostService.ACTION_RESTART, shadowOf(app).nextStartedService.action)
        // A blank name keeps the last stored one, which the row still shows.
        enter("device_name", "   ")
        assertEquals("Living room phone", Prefs.deviceName(app))
        assertTrue(texts().contains("Living room phone"))
    }

    @Test fun pickingDarkThemeStoresAndAppliesIt() {
        settings("remote")
        val old = act
        // Item 2 of the theme list is dark.
        tap("theme_picker"); pick(2)
        assertEquals("dark", Prefs.theme(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Applying night mode recreates the activity, so act is fetched again from controller; tab
        // 3 is expected to survive the recreation.
        until("recreated") { controller.get() !== old }
        act = controller.get(); settle()
        assertEquals(3, act.tab)
        shows(s(R.string.theme_dark))
    }

    @Test fun aMaximumFileSizeIsStoredAndShown() {
        settings("host")
        // Item 4 stores 5120 MB, which the row shows as 5 GB (5120 / 1024).
        tap("max_file_size"); pick(4)
        assertEquals(5120L, Store.prefs(app).getLong("max_file_mb", 0))
        assertTrue(texts().contains(s(R.string.size_gb, 5)))
    }

    @Test fun relaysTheCoreRefusesAreNotStoredAndValidOnesAre() {
        settings("host")
        tap("tech_toggle")
        (view("relays_field") as EditText).setText("relay.example:4001")
        tap("relays_save")
        shows(s(R.string.relays_invalid))
        assertEquals("", Store.prefs(app).getString("relays", ""))
        val relay = "/ip4/192.0.2.7/tcp/4001/p2p/12D3KooWRelay"
        (view("relays_field") as EditText).setText(relay)
        tap("relays_save")
        shows(s(R.string.relays_saved))
        assertEquals(relay, Store.prefs(app).getString("relays", ""))
        // A valid relay is stored and also reaches the core, whose status JSON lists it first.
        assertEquals(relay, org.json.JSONObject(Sysano.statusJSON()).getJSONArray("relays").getString(0))
    }

    @Test fun theTechnicalSectionOpensAndCloses() {
        settings("remote")
        assertNull(find("tech_info"))
        tap("tech_toggle")
        // The opened section shows the peer id, and the connection status reads stopped in this
        // remote launch.
        assertEquals(Sysano.clientPeerID(), (view("tech_info") as TextView).text.toString())
        assertTrue((view("conn_status") as TextView).text.contains(s(R.string.conn_status_stopped)))
        tap("tech_toggle")
        assertNull(find("tech_info"))
    }
}
