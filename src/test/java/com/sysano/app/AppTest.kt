package com.sysano.app

import android.app.Dialog
import android.content.Intent
import android.widget.EditText
import org.robolectric.android.controller.ServiceController
import sysano.Sysano
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/** Drives the app as a user would: launch, find views by their descriptions, tap, wait. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var act: MainActivity
    lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    /** The core stand-in and FileProvider keep static state, which would outlive this test's folders. */
    @Before fun forgetFileProviderRoots() {
        sysano.ShadowSysano.reset()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Destroys the activity, so no app-wide change (night mode) reaches it after this test. */
    @After fun close() {
        if (::controller.isInitialized) controller.get().let { if (!it.isDestroyed) controller.pause().stop().destroy() }
    }

    fun launch(role: String? = null): MainActivity {
        close()
        if (role != null) Prefs.setRole(app, role)
        controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        act = controller.get()
        settle()
        return act
    }

    /** Runs the UI loop and waits for the background work it started (idle three times running). */
    fun settle() {
        val io = act.io as ThreadPoolExecutor
        var idle = 0
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            idle = if (io.activeCount == 0 && io.queue.isEmpty()) idle + 1 else 0
            if (idle == 3) return
            Thread.sleep(10)
        }
    }

    /** Lets the clock run, so the shell's refresh and delayed posts happen. */
    fun pass(ms: Long = 1600) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle() }

    fun until(what: String, ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); pass(200) }
    }

    private fun roots(): List<View> = listOf(act.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun find(desc: String): View? = roots().reversed().flatMap(::all).firstOrNull { it.contentDescription == desc && it.isShown }

    fun view(desc: String): View = find(desc) ?: error("no view '$desc' among: " +
        roots().flatMap(::all).mapNotNull { it.contentDescription }.joinToString())

    fun bottomBar() = all(act.window.decorView)
        .first { it is com.google.android.material.bottomnavigation.BottomNavigationView }
        as com.google.android.material.bottomnavigation.BottomNavigationView

    fun tap(desc: String) { view(desc).performClick(); settle() }

    /** Taps opener, types text into the dialog it opens and confirms. */
    fun enter(opener: String, text: String) {
        tap(opener)
        (view("dialog_field") as EditText).setText(text)
        answer()
    }

    fun tapText(label: String) {
        roots().flatMap(::all).first { it.isShown && (it as? TextView)?.text?.toString() == label }.performClick(); settle()
    }

    fun texts(): String = roots().flatMap(::all).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }.joinToString("\n")

    /** Waits until the text shows, as a snackbar queued behind another one does. */
    fun shows(text: String) = until("shows: $text") { texts().contains(text) }

    fun s(id: Int, vararg args: Any) = act.getString(id, *args)

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun answer(button: Int = Dialog.BUTTON_POSITIVE) { dialog().getButton(button).performClick(); settle() }

    private var service: ServiceController<HostService>? = null

    /** Runs the service intents the app started, as Android would. */
    fun runStartedServices() {
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: break
            val s = service ?: Robolectric.buildService(HostService::class.java, i).create().also { service = it }
            s.withIntent(i).startCommand(0, 1)
        }
    }

    fun shareOn() {
        launch("host")
        tap("host_start_stop")
        runStartedServices()
        until("host running") { Sysano.hostAppRunning() && act.snap.running }
    }

    fun text(desc: String) = (view(desc) as TextView).text.toString()

    /** The remote side: this same app pairs with its own host through the pasted link. */
    fun pairAsRemote(link: String) {
        Store.prefs(app).edit().putString("device_name", "Tablet").apply()
        act.pasteLinkDialog(); settle()
        (view("dialog_field") as EditText).setText(link)
        answer(); answer()
        until("paired") { Homes.list(app).isNotEmpty() }
    }

    /** Shares, shows the pairing code, and pairs this same app with it as a remote. */
    fun shareAndPair() {
        shareOn()
        tap("pair_fab"); tap("pair_tech")
        pairAsRemote(text("pair_link"))
    }

    /** Shares and pairs with itself, then takes the remote role in Settings. */
    fun becomeRemote() {
        shareAndPair(); tap("pair_close")
        act.changeRoleDialog(); answer(); pass()
    }

    /** The remote's page of its own home. */
    fun openOwnHome() {
        becomeRemote()
        tap("home_" + MainActivity.shortId(Sysano.clientPeerID())); pass()
    }

}
