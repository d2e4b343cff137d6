/*
 * Tests the first start and the bottom-bar tabs of MainActivity. The two onboarding tests walk
 * step 1, the role choice, and step 2, the device name or the battery request. They then check the
 * stored role and the tab that opens. The last test launches each role and selects every tab of
 * its bar, checking the bar's items and each screen title.
 */
package com.sysano.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The start, onboarding and tabs (MainActivity). */
class ShellTest : AppTest() {
    @Test fun remoteOnboardingNeedsARoleThenTakesTheNameAndOpensHomes() {
        launch()
        assertNotNull(find("onboarding_step_1"))
        tap("ob_next")
        // Next without a role shows ob_pick_role and stays on step 1.
        shows(s(R.string.ob_pick_role))
        assertNotNull(find("onboarding_step_1"))
        tap("role_remote"); tap("ob_next")
        assertNotNull(find("onboarding_step_2"))
        (view("device_name_field") as android.widget.EditText).setText("  Kitchen tablet  ")
        // Skipping still stores the name, trimmed of its spaces.
        tap("ob_skip")
        assertEquals("remote", Prefs.role(app))
        assertEquals("Kitchen tablet", Prefs.deviceName(app))
        assertEquals(1, act.tab)
        assertTrue(texts().contains(s(R.string.homes_empty_title)))
    }

    @Test fun hostOnboardingAsksForBackgroundRunAndStartsSharing() {
        launch()
        tap("role_host"); tap("ob_next")
        // Back from step 2 returns to step 1 with the role kept, so a plain Next goes forward
        // again.
        act.onBackPressedDispatcher.onBackPressed(); settle()
        assertNotNull(find("onboarding_step_1"))
        tap("ob_next")
        assertNotNull(find("onboarding_step_2"))
        tap("battery_allow")
        val asked = shadowOf(act).nextStartedActivity
        // The battery request opens the system setting for this package's data URI.
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:" + act.packageName, asked.dataString)
        tap("ob_next")
        assertEquals("host", Prefs.role(app))
        // Finishing as host stores the role, starts HostService and opens tab 0.
        assertEquals(HostService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertEquals(0, act.tab)
        assertNull(find("onboarding_step_2"))
    }

    @Test fun everyTabOfEachRoleOpensFromTheBottomBar() {
        val titles = mapOf(0 to R.string.tab_sharing, 1 to R.string.tab_homes, 2 to R.string.tab_transfers,
            3 to R.string.tab_settings, 5 to R.string.tab_devices, 6 to R.string.tab_inbox)
        // The host bar holds 0, 5, 6 and 3; the remote bar holds 1, 2 and 3.
        for ((role, tabs) in listOf("host" to listOf(0, 5, 6, 3), "remote" to listOf(1, 2, 3))) {
            launch(role)
            val bar = bottomBar()
            assertEquals(tabs, (0 until bar.menu.size()).map { bar.menu.getItem(it).itemId })
            // Walking the tabs in reverse makes the first selection differ from the tab a launch
            // opens on, so every selection is a change.
            for (t in tabs.reversed()) {
                bar.selectedItemId = t; settle()
                assertEquals(s(titles.getValue(t)), (view("screen_title") as android.widget.TextView).text.toString())
            }
        }
    }
}
