/*
 * Tests the device controls on a home's detail page against a devices.json that openHome writes
 * into the host's data folder before opening the home. Each test seeds the same five devices and
 * acts through tap and pass. It then reads back both the rendered texts and the core's own record
 * through state. Comparing the two tells a change the tile only shows apart from one the core has
 * applied.
 */
package com.sysano.app

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sysano.Sysano
import java.io.File

/** Shared devices: control tiles and device pages, on the home's detail page. */
class DevicesTest : AppTest() {
    private val home get() = Sysano.clientPeerID()

    private fun openHome() {
        // mkdirs lets the PNG and the JSON be written even on the first run, when the host folder
        // does not exist yet.
        val host = File(Store.dataDir(app), "host").apply { mkdirs() }
        File(host, "door.png").outputStream().use {
            // A small solid 8x6 PNG named by the camera device's snap field, so the camera tile
            // has a real image to decode.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Each of the five devices drives one kind of tile: a switch with meters, a bridge still
        // needing a link, a thermostat with a 0.5 step, a camera with a snapshot and an rtsp path,
        // and a plain device with a web port.
        File(host, "devices.json").writeText("""[
          {"id": "lamp", "name": "Desk lamp", "ctl": "shelly", "channels": [{"id": "0", "name": "Lamp", "on": false}],
            "meters": [{"total": true, "w": 42, "kwh": 1.5}, {"name": "Lamp", "w": 42, "v": 229.6}]},
          {"id": "bridge", "name": "Hall lights", "ctl": "hue", "need": "link", "channels": [{"id": "7", "name": "Bulb", "on": true}]},
          {"id": "ac", "name": "Heat pump", "ctl": "mhi", "thermo": {"on": true, "room": 20.5, "set": 22, "min": 16,
            "max": 30, "step": 0.5, "mode": "heat", "modes": ["heat", "cool"], "fan": "auto", "fans": ["auto", "low"]}},
          {"id": "cam", "name": "Door", "ctl": "camera", "snap": "door.png", "rtsp": "/live"},
          {"id": "router", "name": "Router", "web": 8080}]""")
        openOwnHome()
    }

    /**
     * Calls Sysano.deviceControl with an empty last argument and returns only the state object of
     * its JSON answer, i.e. what the core currently holds for that device.
     */
    private fun state(id: String) = JSONObject(Sysano.deviceControl(home, id, "")).getJSONObject("state")

    @Test fun togglingASwitchTurnsTheChannelOnAndTheTileShowsOn() {
        openHome()
        tap("ctl_ch_0"); pass()
        assertTrue(state("lamp").getJSONArray("channels").getJSONObject(0).getBoolean("on"))
        assertTrue(texts().lines().contains(s(R.string.ctl_on)))
        // The meter's 229.6 V is expected as "230 V", so the tile rounds voltage to whole volts,
        // while 42 W comes straight from w.
        assertTrue(texts().lines().containsAll(listOf("42 W", s(R.string.ctl_power_now), "230 V")))
    }

    @Test fun aBridgeLinksWhenItsButtonIsPressedWhileTheTileCountsDown() {
        openHome()
        assertTrue(texts().lines().contains(s(R.string.ctl_need_link)))
        tap("ctl_link"); pass()
        // Time passes between the tap and the read, so any countdown value from 25 to 30 is
        // accepted.
        assertTrue(texts(), (25..30).any { texts().lines().contains(s(R.string.ctl_link_wait, it)) })
        val devices = File(Store.dataDir(app), "host/devices.json")
        // Adding "pressed": true to the bridge's entry on disk lets the pending link succeed;
        // until then polls up to 15 s for channel 7's tile.
        devices.writeText(devices.readText().replace("\"need\": \"link\"", "\"need\": \"link\", \"pressed\": true"))
        until("linked", 15_000) { find("ctl_ch_7") != null }
        assertTrue(texts().lines().contains("Bulb"))
    }

    @Test fun threeTapsOnPlusSendOneSetWithTheSteppedValue() {
        openHome()
        repeat(3) { tap("ctl_plus") }
        // Three taps from 22 at step 0.5 give 23.5 on screen at once, yet the core still holds 22,
        // and only after 1.3 s of passed time is a single set sent.
        assertEquals("23.5°", (view("ctl_set") as TextView).text.toString())
        assertEquals(22.0, state("ac").getJSONObject("thermo").getDouble("set"), 0.0)
        pass(1300)
        assertEquals(23.5, state("ac").getJSONObject("thermo").getDouble("set"), 0.0)
    }

    @Test fun aCameraTileShowsAFrame() {
        openHome()
        // Two passes of 2.1 s give the camera tile time to fetch and show a frame.
        pass(2100); pass(2100)
        val frame = view("ctl_cam_Door") as ImageView
        assertNotNull(frame.drawable)
        assertTrue(texts().contains("rtsp://127.0.0.1:554/live"))
    }

    @Test fun openingADevicesWebPageShowsDeviceViewWithTheAddress() {
        openHome()
        tap("dev_tile_Router"); pass()
        val web = view("device_web") as android.webkit.WebView
        assertEquals("http://127.0.0.1:8080/", shadowOf(web).lastLoadedUrl)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(texts().lines().contains("Router"))
    }
}
