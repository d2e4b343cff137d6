/*
 * Checks signed update manifests in the background, downloads the offered APK and installs it
 * through a PackageInstaller session, exposing progress as volatile state that MainActivity
 * renders as a banner and a settings card. start() schedules tick(), which calls check(); check()
 * fetches each manifest URL with http(), verifies it through UpdateCrypto and hands the first
 * verified map to accept(), which fills info and moves st to AVAILABLE. A user tap calls go(),
 * which queues runUpdate() on the same single worker thread to run download(), fileOk() and
 * install() in that order. onInstallResult() then sets the final state from the result receiver.
 * start() must run before anything else, because app is lateinit and exec stays null until then.
 */
package com.sysano.app

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

// In-app updater for the test channel.
//
// A manifest is only accepted when its signature verifies against the public key
// compiled into this build, and when platform, channel, package name, host and the
// local versionCode floor all match. The downloaded APK is handed to the
// PackageInstaller only after its size and SHA-256 match the signed manifest.
// Installing always starts from a user action.
//
// Testing: when "upd_test_base" (strings.xml) is non-empty, only the manifest under
// that base is read, and plain HTTP as well as 127.0.0.1 are accepted for the APK.
object Updates {
    /**
     * This is a public switch for callers; nothing in this object reads it.
     */
    const val ENABLED = true

    private const val TAG = "SysaNo-upd"

    private val HOSTS = setOf("update-primary.example", "update-mirror.example")

    /**
     * Hex form of the public key that UpdateCrypto.verifyManifest checks every manifest against;
     * it is converted to bytes on each check.
     */
    private const val PUB_HEX = "a485fbdbdbf734e410bb9f26ae6dd9ea1ed29d92e1e588e9fa257faa2248e063"
    private const val PLATFORM = "android"
    private const val CHANNEL = "test"
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes; a manifest declaring more than this, or zero, is
     * rejected before any download starts.
     */
    private const val MAX_APK = 200L * 1024 * 1024 // sanity ceiling for the declared size

    /**
     * The usual path is IDLE → AVAILABLE (accept) → DOWNLOADING → NEED_PERMISSION or INSTALLING →
     * CONFIRM → IDLE on success. Any failure moves to ERROR, and Retry returns to AVAILABLE from
     * there.
     */
    enum class St { IDLE, AVAILABLE, DOWNLOADING, NEED_PERMISSION, CONFIRM, INSTALLING, ERROR }

    /**
     * Holds the validated fields of an accepted manifest; sha is lowercase hex, and notes always
     * has the keys fi, en, et and sv, with "" where the manifest had none.
     */
    class Info(
        val version: String,
        val code: Long,
        val url: String,
        val size: Long,
        val sha: String,
        val notes: Map<String, String>
    )

    @Volatile
    var st: St = St.IDLE
        private set

    @Volatile
    var info: Info? = null
        private set

    /**
     * Download percentage from 0 to 100, reset by go() and shown in the DOWNLOADING banner.
     */
    @Volatile
    var progress = 0
        private set

    /**
     * True only while check() runs; settingsCard() shows "checking" ahead of every other status.
     */
    @Volatile
    var checking = false
        private set

    /** Last check state. null = never ran, true = a signed manifest was
     * fetched+verified, false = every attempt failed/rejected
     * (surfaced as "update server unreachable" instead of claiming up to date). */
    @Volatile
    var reachable: Boolean? = null
        private set

    /** Resource id of the localised error for St.ERROR (0 = generic). */
    @Volatile
    var errKey = 0
        private set

    /**
     * In-memory time of the last check, used for display; the interval is driven by the persisted
     * copy under "upd_last".
     */
    @Volatile
    var lastCheck: Long = 0L
        private set

    /** Confirmation intent from the last install result that needs user action. */
    @Volatile
    var pendingConfirm: Intent? = null

    /**
     * go() sets this on the main thread before queueing, and runUpdate() clears it in its finally.
     * While it is set, a second tap and any check are skipped.
     */
    @Volatile
    private var busy = false
    /**
     * A single daemon thread runs every check and update in queue order, so a check never overlaps
     * an update.
     */
    private var exec: ScheduledExecutorService? = null
    private lateinit var app: Application
    private val testBase: String get() = app.getString(R.string.upd_test_base)
    /**
     * check() tries these in order and fetches the mirror only when the primary fails to download
     * or verify.
     */
    private val manifests: List<String>
        get() = if (testBase.isNotEmpty()) listOf("$testBase/update/android-test.json")
        else listOf("https://update-primary.example/update/android-test.json",
                    "https://update-mirror.example/update/android-test.json")

    /** Render-signature bits (anything that changes the banner). */
    fun sig() = "${st}${info?.code}$progress$checking$reachable$errKey$hiddenCode${lastCheck / 60000}"

    /**
     * Can be called repeatedly: app is refreshed on every call, but cleanup and scheduling happen
     * only on the first.
     */
    fun start(a: Application) {
        app = a
        if (exec != null) return
        // Runs before anything can download, so stale APKs for installed or older versions are
        // removed at launch.
        cleanup(a)
        exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "updates").apply { isDaemon = true } }
        // Forced check shortly after launch, then a periodic tick that the
        // user-chosen interval gates.
        exec!!.schedule(Runnable { tick(true) }, 20, TimeUnit.SECONDS)
        // Every 5 minutes, tick(false) compares the persisted last check with the chosen interval,
        // so a 1h interval is honoured to within about 5 minutes.
        exec!!.scheduleWithFixedDelay(Runnable { tick(false) }, 5, 5, TimeUnit.MINUTES)
    }

    /**
     * Returns at once for "off", even when forced. Exceptions are logged instead of thrown because
     * an uncaught one would stop the fixed-delay repetition.
     */
    private fun tick(force: Boolean) {
        try {
            val every = every(app)
            if (every == "off") return
            // Example: with interval "6h" and a last check 2 hours ago, 7,200,000 < 21,600,000, so
            // the tick is skipped; forced ticks ignore the interval.
            if (!force && System.currentTimeMillis() - prefs().getLong("upd_last", 0L) < everyMs(every)) return
            check()
        } catch (e: Throwable) { Log.w(TAG, "check failed: $e") }
    }

    /** Manual "Check now" from Settings. Always runs; background ticks use tick(). */
    fun checkNow() {
        // Does nothing until start() has created exec; otherwise the check is queued behind any
        // running update.
        exec?.execute {
            try { check() } catch (e: Throwable) { Log.w(TAG, "check failed: $e") }
        }
    }

    private fun check() {
        // A check never replaces info while a download or install is using it.
        if (busy || st == St.DOWNLOADING || st == St.INSTALLING) return
        checking = true
        var ok = false
        try {
            for (url in manifests) {
                // A body over 64 KiB or a non-200 response gives null, and the loop moves on to
                // the next URL.
                val bytes = http(url, 64 * 1024) ?: continue
                val m = UpdateCrypto.verifyManifest(bytes, UpdateCrypto.hex(PUB_HEX))
                // reachable becomes true as soon as a manifest verifies, even if accept() then
                // rejects its fields.
                if (m != null) { ok = true; accept(m); break }
                Log.i(TAG, "manifest $url ignored (not JSON / unsigned / bad signature, ${bytes.size} bytes)")
            }
            reachable = ok
        } finally {
            lastCheck = System.currentTimeMillis()
            // Because this is written in finally, failed checks also restart the interval
            // countdown.
            prefs().edit().putLong("upd_last", lastCheck).apply()
            checking = false
        }
    }

    /** Everything in the manifest is signed; the package name and the local
     * versionCode floor keep even a validly-signed OLDER/other-app
     * manifest from being offered. */
    private fun accept(m: Map<String, Any?>) {
        // A version_code or size that is not a Long becomes 0 and fails the > 0 tests below.
        val code = m["version_code"] as? Long ?: 0L
        val url = m["url"] as? String
        val size = m["size"] as? Long ?: 0L
        val sha = (m["sha256"] as? String)?.lowercase()
        // Only https URLs, or http in test mode, yield a host. Any other protocol or an unparsable
        // URL gives null, which is never in hosts.
        val offeredHost = try { val u = java.net.URL(url); if (u.protocol == "https" || (testBase.isNotEmpty() && u.protocol == "http")) u.host else null } catch (e: Exception) { null }
        val hosts = if (testBase.isNotEmpty()) HOSTS + "127.0.0.1" else HOSTS
        // Every condition must hold. sha must be exactly 64 hex digits after lowercasing, so a
        // 63-digit or non-hex digest is rejected.
        val valid = m["platform"] == PLATFORM && m["channel"] == CHANNEL &&
            m["package"] == app.packageName && code > 0 && url != null &&
            size > 0 && size <= MAX_APK && sha != null && sha.matches(Regex("[0-9a-f]{64}")) &&
            offeredHost in hosts && !(m["version"] as? String).isNullOrEmpty()
        if (!valid) { Log.i(TAG, "manifest rejected: platform/channel/package/fields do not match this build"); return }
        // Not newer than the installed build: nothing to offer.
        if (code <= installedCode(app)) {
            // Only offer-related states fall back to IDLE. Example: with installed code 42, a
            // manifest with code 42 clears info and removes an AVAILABLE banner.
            if (st == St.AVAILABLE || st == St.ERROR || st == St.NEED_PERMISSION || st == St.CONFIRM)
                st = St.IDLE
            info = null
            return
        }
        // Missing or non-string notes become "", which lets banner() fall back by language.
        val notes = listOf("fi", "en", "et", "sv").associateWith { m["notes_$it"] as? String ?: "" }
        val previous = info
        info = Info(m["version"] as? String ?: "", code, url!!, size, sha!!, notes)
        // A different version_code resets the "Later" choice, so a newer release shows again even
        // if the previous one was hidden.
        if (previous?.code != code) hiddenCode = 0L
        // A permission prompt or confirmation already under way keeps its state; only IDLE and
        // ERROR become AVAILABLE.
        if (st == St.IDLE || st == St.ERROR) { st = St.AVAILABLE; errKey = 0 }
    }

    private fun cleanup(ctx: Context) {
        try {
            val cur = installedCode(ctx)
            // Examples with installed code 42: SysaNo-41.apk and SysaNo-42.apk are
            // deleted and SysaNo-43.apk is kept. A leftover SysaNo-43.apk.part does not
            // parse as a number, so it is deleted too.
            File(ctx.cacheDir, "update").listFiles()?.forEach { f ->
                val code = f.name.removePrefix("SysaNo-").removeSuffix(".apk").toLongOrNull()
                if (code == null || code <= cur) f.delete()
            }
        } catch (e: Exception) { } // ignore
    }

    // --- user-driven actions (main thread) ------------------------------------

    fun go(ctx: Context) {
        // info is captured now, so a later check that changes info does not alter the update
        // already queued.
        val i = info ?: return
        if (busy) return
        busy = true; errKey = 0; progress = 0
        // The queued task holds ctx until it runs.
        exec?.execute { runUpdate(ctx, i) }
    }

    private fun runUpdate(ctx: Context, i: Info) {
        try {
            // The version code in the file name is what cleanup() parses on the next start.
            val apk = File(ctx.cacheDir, "update/SysaNo-${i.code}.apk")
            // An earlier download is reused only if its length and SHA-256 still match; otherwise
            // it is fetched again.
            if (!apk.exists() || !fileOk(apk, i)) {
                st = St.DOWNLOADING
                if (!download(i, apk)) return fail(R.string.upd_err_download, apk)
                if (!fileOk(apk, i)) return fail(R.string.upd_err_verify, apk)
            }
            // Returns with the verified APK still in the cache, so "Continue" after the permission
            // is granted skips the download.
            if (!ctx.packageManager.canRequestPackageInstalls()) { st = St.NEED_PERMISSION; return }
            // Re-verify at the moment of install: bytes must not have changed since.
            if (!fileOk(apk, i)) return fail(R.string.upd_err_verify, apk)
            install(ctx, apk, i)
        } catch (e: Throwable) { Log.w(TAG, "update failed: $e"); fail(R.string.upd_err_install, null) }
        finally { busy = false }
    }

    /**
     * Deleting the file forces a fresh download on retry; passing null keeps the file.
     */
    private fun fail(key: Int, apk: File?) { errKey = key; st = St.ERROR; if (apk != null) try { apk.delete() } catch (e: Exception) { } }

    /**
     * Length is compared first, so a wrong size is rejected without hashing. The digest must equal
     * the lowercased manifest sha exactly as a string.
     */
    private fun fileOk(f: File, i: Info): Boolean {
        if (f.length() != i.size) return false
        val md = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val b = ByteArray(65536); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        return UpdateCrypto.hex(md.digest()) == i.sha
    }

    /**
     * Writes to a ".part" file and renames it only after exactly size bytes have arrived, so the
     * target name never holds a partial file. The finally removes the .part file on every path.
     */
    private fun download(i: Info, into: File): Boolean {
        into.parentFile?.mkdirs()
        // Deleting first means a failed download leaves no APK behind for runUpdate() to reuse.
        into.delete()
        val part = File(into.parentFile, into.name + ".part")
        var conn: HttpURLConnection? = null
        try {
            conn = URL(i.url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000; conn.readTimeout = 30000; conn.useCaches = false
            conn.setRequestProperty("User-Agent", "SysaNo-updater")
            if (conn.responseCode != 200) return false
            var got = 0L
            part.outputStream().use { out ->
                conn.inputStream.use { ins ->
                    val b = ByteArray(65536)
                    while (true) {
                        val n = ins.read(b); if (n < 0) break
                        got += n
                        // Stops as soon as the stream passes the declared size, so the cache never
                        // holds more than size bytes for this download.
                        if (got > i.size) return false // more bytes than declared
                        out.write(b, 0, n)
                        // accept() guarantees size > 0. Example: 2,500,000 of 10,000,000 bytes
                        // gives 25.
                        progress = (100 * got / i.size).toInt()
                    }
                }
            }
            // A short stream returns false, and so does a failed rename.
            return got == i.size && part.renameTo(into)
        } catch (e: Exception) { return false }
        finally { conn?.disconnect(); if (part.exists()) part.delete() }
    }

    /**
     * Returns null on any exception, on a non-200 status, or on a body larger than max bytes.
     */
    private fun http(url: String, max: Int): ByteArray? {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 15000; conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("User-Agent", "SysaNo-updater")
            if (conn.responseCode != 200) { Log.i(TAG, "manifest $url -> HTTP ${conn.responseCode}"); return null }
            val out = java.io.ByteArrayOutputStream(); val b = ByteArray(4096); var total = 0
            // Memory is bounded regardless of Content-Length.
            conn.inputStream.use { ins -> while (true) { val n = ins.read(b); if (n < 0) break; total += n; if (total > max) return null; out.write(b, 0, n) } }
            return out.toByteArray()
        } catch (e: Exception) { Log.i(TAG, "manifest $url failed: $e"); return null } finally { conn?.disconnect() }
    }

    // --- install via the modern PackageInstaller session API -------------------

    private fun install(ctx: Context, apk: File, i: Info) {
        val installer = ctx.packageManager.packageInstaller
        // MODE_FULL_INSTALL with setAppPackageName ties the session to this app's own package.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setSize(apk.length())
            // ApiCompatHelper.setSessionUserActionNotRequired is applied to the params only from
            // API 31.
            if (Build.VERSION.SDK_INT >= 31) ApiCompatHelper.setSessionUserActionNotRequired(this)
        }
        // The APK is streamed into the session and fsync'd before commit, so the installer sees
        // every byte.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { ins -> session.openWrite("SysaNo.apk", 0, apk.length()).use { out -> ins.copyTo(out); session.fsync(out) } }
            val intent = Intent(ctx, UpdateResultReceiver::class.java).setPackage(ctx.packageName)
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the broadcast.
            val pi = PendingIntent.getBroadcast(
                ctx, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            )
            // Set before commit so the banner reads "installing" while the result broadcast is
            // pending.
            st = St.INSTALLING
            session.commit(pi.intentSender)
        }
    }

    /** Called from the result receiver. */
    fun onInstallResult(ctx: Context, status: Int, confirmIntent: Intent?) {
        // Only success clears info; every failure keeps it so that Retry can call go() again.
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> { st = St.IDLE; info = null }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                pendingConfirm = confirmIntent
                st = St.CONFIRM
                // Starting the activity can fail from this context. pendingConfirm keeps the
                // intent so the CONFIRM banner's button can start it again.
                if (confirmIntent != null) try { ctx.startActivity(Intent(confirmIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) { }
            }
            // A user cancel gets its own message; every other status uses the generic install
            // error.
            PackageInstaller.STATUS_FAILURE_ABORTED -> { errKey = R.string.upd_err_cancel; st = St.ERROR }
            else -> { errKey = R.string.upd_err_install; st = St.ERROR }
        }
    }

    // --- UI --------------------------------------------------------------------

    /** Update banner for the current state, or null when there is nothing to show. */
    fun banner(a: MainActivity): View? {
        // Takes one snapshot so the checks and click lambdas below all see the same info.
        val info = Updates.info
        val u = a.u
        fun s(id: Int, vararg args: Any?): String = a.getString(id, *args)
        when (st) {
            St.AVAILABLE -> {
                // "Later" hides only this version code.
                if (info == null || hiddenCode == info.code) return null
                // Uses notes in the app language, then English, then the generic body string.
                val notes = info.notes[lang()]?.takeIf { !it.isBlank() } ?: info.notes["en"] ?: ""
                val body = if (notes.isBlank()) s(R.string.upd_banner_body) else notes
                // True only for the version whose notes were expanded, so a new version starts
                // collapsed.
                val open = notesOpenCode == info.code
                // Long notes get a "more"/"less" toggle.
                val longBody = body.length > 180 || body.count { it == '\n' } >= 3
                val card = u.banner(
                    R.drawable.ic_download, s(R.string.upd_banner_title, info.version), body, Ui.Badge.INFO,
                    listOf(
                        u.button(s(R.string.upd_now), Ui.Btn.PRIMARY, null, "update_now") {
                            go(a)
                            a.render(true)
                        },
                        u.button(s(R.string.later), Ui.Btn.GHOST, null, "update_later") {
                            hiddenCode = info.code
                            a.render(true)
                        }
                    )
                )
                card.contentDescription = "update_banner"
                // Expects the body TextView to be the second child of the card's first child. If
                // the layout differs, the cast yields null and no toggle is added.
                val text = (card.getChildAt(0) as? ViewGroup)?.getChildAt(1) as? TextView
                if (text != null && longBody) {
                    if (!open) {
                        text.maxLines = 3
                        text.ellipsize = TextUtils.TruncateAt.END
                    }
                    (card.getChildAt(0) as ViewGroup).addView(
                        u.button(s(if (open) R.string.upd_less else R.string.upd_more), Ui.Btn.GHOST, null, "update_more") {
                            // The toggle sets or clears notesOpenCode and re-renders, because the
                            // view is rebuilt from state rather than changed in place.
                            notesOpenCode = if (open) 0L else info.code
                            a.render(true)
                        }
                    )
                }
                return card
            }
            St.DOWNLOADING -> {
                // progress is read at render time, and sig() includes it, so the banner is rebuilt
                // as the percentage moves.
                val view = u.banner(R.drawable.ic_download, s(R.string.upd_downloading, progress),
                    s(R.string.upd_keep_open), Ui.Badge.INFO)
                view.contentDescription = "update_banner"
                return view
            }
            St.INSTALLING -> {
                val view = u.banner(R.drawable.ic_download, s(R.string.upd_installing),
                    s(R.string.upd_keep_open), Ui.Badge.INFO)
                view.contentDescription = "update_banner"
                return view
            }
            St.NEED_PERMISSION -> {
                val view = u.banner(R.drawable.ic_info, s(R.string.upd_perm_title), s(R.string.upd_perm_body), Ui.Badge.WARN,
                    listOf(
                        u.button(s(R.string.upd_open_settings), Ui.Btn.PRIMARY, null, "update_perm") {
                            try {
                                // Opens the per-app unknown-sources screen; a failure to start it
                                // is ignored.
                                a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.packageName)))
                            } catch (e: Exception) { }
                        },
                        u.button(s(R.string.upd_continue), Ui.Btn.SECONDARY, null, "update_continue") {
                            // Reruns the whole update: runUpdate() re-verifies the cached APK and
                            // checks the permission again.
                            go(a)
                            a.render(true)
                        }
                    ))
                view.contentDescription = "update_banner"
                return view
            }
            St.CONFIRM -> {
                val view = u.banner(R.drawable.ic_info, s(R.string.upd_confirm_title), s(R.string.upd_confirm_body), Ui.Badge.INFO,
                    listOf(
                        u.button(s(R.string.upd_continue), Ui.Btn.PRIMARY, null, "update_confirm") {
                            // Restarts the confirmation intent stored by onInstallResult().
                            pendingConfirm?.let { try { a.startActivity(Intent(it)) } catch (e: Exception) { } }
                        }
                    ))
                view.contentDescription = "update_banner"
                return view
            }
            St.ERROR -> {
                // When errKey is 0, the generic case fills the message with an empty string.
                val view = u.banner(R.drawable.ic_info, s(R.string.upd_err_title),
                    s(R.string.upd_err_body, if (errKey != 0) s(errKey) else ""), Ui.Badge.WARN,
                    listOf(
                        u.button(s(R.string.upd_retry), Ui.Btn.SECONDARY, null, "update_retry") {
                            // Sets AVAILABLE before go() so the banner reflects the restart;
                            // without info there is nothing to retry and it only re-renders.
                            if (Updates.info != null) {
                                st = St.AVAILABLE
                                go(a)
                            }
                            a.render(true)
                        }
                    ))
                view.contentDescription = "update_banner"
                return view
            }
            else -> return null
        }
    }

    /** Settings card: current version, check status and the check interval. */
    fun settingsCard(a: MainActivity): View {
        val u = a.u
        fun s(id: Int, vararg args: Any?): String = a.getString(id, *args)
        var current: String? = ""
        try {
            // versionName can be null and is then shown as "".
            current = a.packageManager.getPackageInfo(a.packageName, 0).versionName
        } catch (e: Exception) { }
        // Order matters: a running check wins, then any active offer, then the last check result.
        // reachable is null when no check has run since launch.
        val status = when {
            checking -> s(R.string.upd_checking)
            st == St.AVAILABLE || st == St.DOWNLOADING || st == St.NEED_PERMISSION || st == St.CONFIRM ||
                st == St.INSTALLING -> s(R.string.upd_status_available, info?.version ?: "")
            reachable == true -> s(R.string.upd_uptodate)
            reachable == false -> s(R.string.upd_unreachable)
            else -> s(R.string.upd_never)
        }
        // Shown only after a check in this process, because lastCheck is not loaded from
        // "upd_last".
        val last = if (lastCheck > 0L) s(R.string.upd_last_checked, DateUtils.formatDateTime(a, lastCheck,
            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)) else ""
        val checkRow = u.itemRow(
            R.drawable.ic_info, s(R.string.upd_settings_title),
            s(R.string.upd_current, current ?: "") + "\n" + status + (if (last.isNotEmpty()) " \u00b7 $last" else ""),
            u.button(s(R.string.upd_check_now), Ui.Btn.SECONDARY, null, "update_check") {
                // checkNow() only queues the check, so this render happens before the check
                // finishes.
                checkNow()
                a.render(true)
            },
            R.color.hn_ink2, R.color.hn_off_bg
        )
        val intervalRow = u.itemRow(
            R.drawable.ic_refresh, s(R.string.upd_interval_label), everyName(a, every(a)), null,
            R.color.hn_ink2, R.color.hn_off_bg, true, "update_interval"
        ) { everyDialog(a) }
        return u.listCard(listOf(checkRow, intervalRow))
    }

    private fun everyDialog(a: MainActivity) {
        val options = listOf("1h", "6h", "24h", "off")
        val builder = MaterialAlertDialogBuilder(a)
        builder.setTitle(R.string.upd_interval_label)
        val names = options.map { everyName(a, it) }.toTypedArray()
        // A stored value outside the list preselects index 0, which is "1h".
        val selected = options.indexOf(every(a))
        builder.setSingleChoiceItems(names, if (selected >= 0) selected else 0) { di, which ->
            di.dismiss()
            setEvery(a, options[which])
            a.render(true)
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    // --- check interval ----------------------------------------------------------

    fun every(ctx: Context): String = Store.prefs(ctx).getString("upd_every", "1h") ?: "1h"

    /**
     * The new value takes effect at the next tick, up to 5 minutes later.
     */
    fun setEvery(ctx: Context, v: String) {
        Store.prefs(ctx).edit().putString("upd_every", v).apply()
    }

    /**
     * Example: "6h" gives 6 × 3,600,000 = 21,600,000 ms. Unknown values fall back to one hour, and
     * "off" never elapses.
     */
    private fun everyMs(every: String): Long = when (every) {
        "6h" -> 21_600_000L
        "24h" -> 86_400_000L
        "off" -> Long.MAX_VALUE
        else -> 3_600_000L
    }

    private fun everyName(a: MainActivity, every: String): String = a.getString(
        when (every) {
            "6h" -> R.string.upd_every_6h
            "24h" -> R.string.upd_every_24h
            "off" -> R.string.upd_off
            else -> R.string.upd_every_1h
        }
    )

    // --- helpers ---------------------------------------------------------------

    /** App language for the release notes; falls back to English. */
    private fun lang(): String {
        val locales = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()
        // With no app locale the default Locale is used; otherwise the first app locale.
        val locale = if (locales.isEmpty) Locale.getDefault() else locales.get(0)
        val language = locale?.language ?: "en"
        // Only the four languages that have notes keys pass through; for example "de" becomes
        // "en".
        return if (setOf("fi", "en", "et", "sv").contains(language)) language else "en"
    }

    private fun prefs() = Store.prefs(app)

    /**
     * Version code hidden by "Later". It is held only in memory, so the banner returns after a
     * restart.
     */
    @Volatile
    private var hiddenCode = 0L

    /**
     * Version code whose long notes are expanded; 0 means all notes are collapsed.
     */
    @Volatile
    private var notesOpenCode = 0L

    /**
     * The Long.MAX_VALUE fallback also makes cleanup() delete every cached APK.
     */
    private fun installedCode(ctx: Context): Long = try {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    } catch (e: Exception) { Long.MAX_VALUE } // fail safe: never treat ourselves as outdated
}
