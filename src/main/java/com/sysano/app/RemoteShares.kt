/*
 * Runs the remote-shares screen for paired homes: per-home share lists, a paged folder browser,
 * memory-only image thumbnails, file downloads and uploads, and opening of shared devices. Network
 * work runs on activity.io, or on a two-thread pool for thumbnails, and results are posted back to
 * activity.ui before any field is updated. Each flow works the same way: it marks a loading or
 * running state, calls activity.render, does the work off the UI thread, then swaps in the new
 * state and renders again. Folder listings carry a key built from home, share, path, sort and
 * query, so results that arrive for an outdated key are dropped.
 */
package com.sysano.app

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.util.LruCache
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import sysano.Sysano
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Executors

/** Remote shares of the paired homes: share and device lists per home, the folder
 *  browser with sort and search, image thumbnails, downloads, uploads and opening
 *  of shared devices (live snapshot, web page, RTSP stream). */
class RemoteShares(private val activity: MainActivity) {
  /**
   * A getter, so ShareRepository.get() is called again on every access instead of being captured
   * once.
   */
  private val repo: ShareRepository get() = ShareRepository.get()
  // device cards (per home)
  enum class St { LOADING, OK, OLD, ERROR }
  /**
   * An immutable snapshot that is always replaced as a whole. err holds plainError text and is
   * only set for ERROR.
   */
  data class HomeShares(val st: St, val shares: List<ShareRepository.Share> = emptyList(),
                        val err: String = "", val hostName: String = "")
  /**
   * Keyed by homeId. It is read by sharesSig and by the cards, and written only inside load and
   * its posted result.
   */
  val byHome = mutableMapOf<String, HomeShares>()
  /**
   * Time in milliseconds of the last completed fetch, whether it succeeded or failed. A home with
   * no entry counts as 0, so it is always stale.
   */
  private val loadedAt = mutableMapOf<String, Long>()
  // browsing
  var sort = "name"
  var query = ""
  // thumbnails are kept in memory only
  private val thumbs = LruCache<String, Bitmap>(120)
  /**
   * Keys with a fetch in flight, so the same thumbnail is not requested twice.
   */
  private val thumbBusy = mutableSetOf<String>()
  /**
   * Nothing here removes keys from this set, so a thumbnail that failed once is not requested
   * again while this object lives.
   */
  private val thumbFailed = mutableSetOf<String>()
  /**
   * The listing being shown. Its key matches keyOf(activity.browse) unless a newer load has not
   * yet replaced it.
   */
  var folder: Folder? = null
  var ver = 0                            // bumped whenever the folder listing changes
    private set
  /**
   * True while one delayed re-render from thumbRerender is pending.
   */
  private var thumbRerenderPosted = false
  /**
   * Thumbnail fetches run on these two threads, apart from activity.io.
   */
  private val thumbExec = Executors.newFixedThreadPool(2)
  /**
   * next is the cursor for the following page, and "" means start from page one. loading defaults
   * to true, so a new Folder(k) is shown as loading.
   */
  data class Folder(val key: String, val entries: List<ShareRepository.Entry> = emptyList(), val next: String = "",
                    val total: Int = 0, val loading: Boolean = true, val err: String? = null)
  // transfers: per-id (done, total) progress and the ids the user cancelled
  val progress = mutableMapOf<Long, Pair<Long, Long>>()
  /**
   * Synchronized because cancel adds ids on the UI thread while errText removes them on the
   * transfer's background thread.
   */
  private val cancelled = Collections.synchronizedSet(mutableSetOf<Long>())
  /**
   * Set by pickUpload and read by onUploadPicked once the picker returns.
   */
  var uploadTarget: Browse? = null

  // ---- device cards -------------------------------------------------

  fun load(homeId: String, force: Boolean = false) {
    val cur = byHome[homeId]
    // A fetch already in flight for this home is never duplicated, even when force is true.
    if (cur?.st == St.LOADING) return
    // a listing younger than 30s is reused unless forced or failed
    val fresh = System.currentTimeMillis() - (loadedAt[homeId] ?: 0L) < 30000L
    if (!force && cur != null && cur.st != St.ERROR && fresh) return
    // Keeps the previous shares and host name while loading, so the cards do not go blank.
    byHome[homeId] = HomeShares(St.LOADING, cur?.shares ?: emptyList(), hostName = cur?.hostName ?: "")
    activity.render(true)
    activity.io.execute(Runnable {
      val next = try {
        // info is fetched before listShares. If either call throws, the result is OLD or ERROR.
        val info = repo.info(homeId)
        HomeShares(St.OK, repo.listShares(homeId), hostName = info.optString("name"))
      } catch (e: ShareRepository.OldHost) {
        // OLD carries no shares, so the old list is cleared.
        HomeShares(St.OLD)
      } catch (e: Exception) {
        // keep last-known shares visible on errors
        HomeShares(St.ERROR, cur?.shares ?: emptyList(), activity.plainError(e.message))
      }
      // byHome and loadedAt are changed only on the UI thread.
      activity.ui.post {
        byHome[homeId] = next
        loadedAt[homeId] = System.currentTimeMillis()
        activity.render(true)
      }
    })
  }

  /**
   * Joins the status, each share's id, name, perm and items, and err into one string. Equal
   * strings mean those fields have not changed. An unknown home gives "".
   */
  fun sharesSig(homeId: String): String {
    val h = byHome[homeId] ?: return ""
    return "${h.st}${h.shares.joinToString { "${it.id}${it.name}${it.perm}${it.items}" }}${h.err}"
  }

  /**
   * Example: home h1, share s2, path docs/a, sort name, empty query gives "h1|s2|docs/a|name|".
   */
  private fun keyOf(b: Browse) = "${b.homeId}|${b.shareId}|${b.path}|$sort|$query"

  fun loadFolder(more: Boolean) {
    // Does nothing when no share is being browsed.
    val b = activity.browse ?: return
    val k = keyOf(b)
    // The current folder is reused only when its key matches. Otherwise a new Folder starts.
    val cur = folder?.takeIf { it.key == k }
    // Blocks a load while a loaded listing is still fetching, such as a second "more" request. A
    // page-one load that has no entries yet is not blocked.
    if (cur?.loading == true && cur.entries.isNotEmpty()) return
    // Paging uses the stored cursor, and "" asks for page one.
    val cursor = if (more) cur?.next ?: "" else ""
    // first page REPLACES immediately — no stale-results-after-sort flash
    folder = (cur ?: Folder(k)).copy(loading = true, err = null)
      .let { if (more) it else it.copy(entries = emptyList()) }
    // ver is bumped so the screen sees the cleared or loading listing at once.
    ver++
    activity.render(true)
    activity.io.execute(Runnable {
      val res: Result<ShareRepository.Page> = try {
        // Asks for up to 200 entries per page.
        Result.success(repo.list(b.homeId, b.shareId, b.path, cursor, sort, query, 200))
      } catch (e: Exception) {
        Result.failure(e)
      }
      activity.ui.post {
        val shown = folder
        // a newer listing replaced this one meanwhile
        if (shown == null || shown.key != k) return@post
        // On success, a "more" page is appended and page one replaces the entries. On failure, the
        // entries stay and only err is set.
        folder = res.fold(
          { page ->
            shown.copy(entries = (if (more) shown.entries else emptyList()) + page.entries,
              next = page.next, total = page.total, loading = false)
          },
          { e -> shown.copy(loading = false, err = activity.plainError(e.message)) })
        ver++
        activity.render(true)
      }
    })
  }

  /** Reload the current folder listing from the start. */
  fun refresh() = loadFolder(more = false)
  /** Sort order changed — reload page 1. */
  fun changeSort(s: String) { sort = s; loadFolder(more = false) }
  /** Search text changed — reload page 1. */
  fun changeQuery(q: String) { query = q.trim(); loadFolder(more = false) }
  /** Navigate into a shared path ("" = share root). Resets the search when switching shares. */
  fun open(b: Browse) {
    val old = activity.browse
    // The search is cleared when switching to another home or share, but kept when moving inside
    // the same share.
    if (old == null || old.homeId != b.homeId || old.shareId != b.shareId) query = ""
    activity.browse = b
    // Cleared so loadFolder builds a new Folder for the new key.
    folder = null
    activity.showTab(activity.tab)
    loadFolder(more = false)
  }

  /**
   * Example: path "" with a.jpg gives "a.jpg", and path "docs" gives "docs/a.jpg".
   */
  fun childPath(b: Browse, name: String): String =
    if (b.path.isEmpty()) name else "${b.path}/$name"

  fun mkdirDialog(b: Browse) {
    val (box, field) = activity.inputField(activity.getString(R.string.br_folder_name),
      activity.getString(R.string.br_new_folder_default))
    field.contentDescription = "folder_name"
    MaterialAlertDialogBuilder(activity).setTitle(R.string.br_new_folder)
      .setView(box)
      .setPositiveButton(R.string.br_create) { _, _ ->
        val name = field.text.toString().trim()
        // A blank name closes the dialog without doing anything.
        if (name.isEmpty()) return@setPositiveButton
        activity.io.execute(Runnable {
          val err = try {
            // The folder is created inside b.path.
            repo.mkdir(b.homeId, b.shareId, b.path, name)
            null
          } catch (e: Exception) {
            activity.plainError(e.message)
          }
          // refresh reloads whatever activity.browse points to when the result arrives, not
          // necessarily b.
          activity.ui.post { if (err != null) activity.snack(err) else refresh() }
        })
      }
      .setNegativeButton(R.string.cancel, null).show()
  }

  // ---- file sheet actions + transfers -------------------------------

  fun fileActions(b: Browse, e: ShareRepository.Entry) {
    val acts = mutableListOf(
      activity.getString(R.string.file_open),
      activity.getString(R.string.file_share))
    // Saving uses MediaStore.Downloads, which needs API 29, so this option only appears from API
    // 29 on.
    if (Build.VERSION.SDK_INT >= 29) acts.add(activity.getString(R.string.file_save_downloads))
    MaterialAlertDialogBuilder(activity).setTitle(e.name)
      .setItems(acts.toTypedArray()) { _, which ->
        download(b, e, when (acts[which]) {
          activity.getString(R.string.file_share) -> "share"
          activity.getString(R.string.file_save_downloads) -> "save"
          else -> "open"
        })
      }
      .setNegativeButton(R.string.cancel, null).show()
  }

  /** Download into the app cache (one file per home, share and path, reused when
   *  size and mtime still match), then open, share or save it as `then` says. */
  fun download(b: Browse, e: ShareRepository.Entry, then: String) {
    // The id and the start time come from two separate clock reads. path is the file's path
    // relative to the share.
    val t = Transfer(System.currentTimeMillis(), e.name, b.homeId, e.size, "running", "",
      System.currentTimeMillis(), "", kind = "get", share = b.shareId,
      path = childPath(b, e.name), then = then, folder = b.shareName)
    // The same home, share and path always map to the same cache file.
    val f = dlFile(t)
    // already cached (same size + mtime to the second) → serve without transfer
    if (f.exists() && f.length() == e.size && e.mtime > 0 && f.lastModified() / 1000L == e.mtime / 1000L) {
      // A cache hit is still recorded as a finished transfer before it is opened.
      t.state = "done"; t.local = f.absolutePath
      Transfers.upsert(activity, t)
      finish(t, f)
      return
    }
    // homes reached through the public relay: warn before large transfers
    if (activity.homeVia[b.homeId] == Net.Via.PUBLIC_RELAY && e.size > 96 * 1024) {
      MaterialAlertDialogBuilder(activity).setTitle(R.string.relay_small_title).setMessage(R.string.err_relay_too_large)
        .setPositiveButton(R.string.send_anyway) { _, _ -> runDownload(t) }
        .setNegativeButton(R.string.cancel, null).show()
      return
    }
    runDownload(t)
  }

  fun runDownload(t: Transfer) {
    // Clears any earlier error before the record is stored again.
    t.state = "running"; t.err = ""
    Transfers.upsert(activity, t)
    // Removed again in the posted result, whatever the outcome.
    activity.runningTransfers.add(t.id)
    activity.snack(activity.getString(R.string.xfer_downloading, t.name))
    activity.render(true)
    val f = dlFile(t)
    activity.io.execute(Runnable {
      var err: String? = null
      try {
        // The id string is the handle that cancel passes to repo.cancel. Progress arrives on the
        // background thread.
        repo.download(t.homeId, t.share, t.path, f, t.id.toString()) { g, tot -> onProgress(t.id, g, tot) }
      } catch (e: Exception) { err = errText(t.id, e) }
      activity.ui.post {
        val msg = err
        activity.runningTransfers.remove(t.id)
        progress.remove(t.id)
        // errText maps a user cancel to CANCELLED, so it becomes "cancelled" with no error text.
        t.state = if (msg == null) "done" else if (msg == CANCELLED) "cancelled" else "failed"
        t.err = if (msg == CANCELLED) "" else msg ?: ""
        // local is set only after a successful download.
        if (msg == null) t.local = f.absolutePath
        Transfers.upsert(activity, t)
        if (msg == null) finish(t, f)
        else if (msg != CANCELLED) activity.snack(msg)
        // cancelled → silent
        activity.render(true)
      }
    })
  }

  private fun finish(t: Transfer, f: File) {
    // Any "then" value other than "save" or "share" opens the file.
    when (t.then) {
      "save" -> saveToDownloads(f)
      "share" -> openOrShare(f, Intent.ACTION_SEND)
      else -> openOrShare(f, Intent.ACTION_VIEW)
    }
  }

  private fun dlFile(t: Transfer): File {
    // The directory name is the first 6 bytes of SHA-256 over "home|share|path" as 12 hex digits.
    // The file name is the sanitized entry name.
    val dir = File(activity.cacheDir, "dl/" +
      MessageDigest.getInstance("SHA-256")
        .digest("${t.homeId}|${t.share}|${t.path}".toByteArray())
        .take(6).joinToString("") { "%02x".format(it) })
    dir.mkdirs()
    return File(dir, Sysano.sanitizeFileName(t.name))
  }

  // The copy runs on the io executor; the chooser and the failure message go back to the UI thread.
  fun openOrShare(f: File, action: String) = activity.io.execute {
    try {
      // one transient stage dir, cleared before each stage
      val stage = File(activity.cacheDir, "open").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
      val staged = File(stage, f.name).also { f.copyTo(it, overwrite = true) }
      // Serves the staged copy through FileProvider with the authority packageName + ".files".
      val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", staged)
      val mime = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(f.name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
      val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // VIEW passes the URI as data. SEND passes it as EXTRA_STREAM with the type set separately.
      if (action == Intent.ACTION_VIEW) {
        intent.setDataAndType(uri, mime)
      } else {
        intent.type = mime
        intent.putExtra(Intent.EXTRA_STREAM, uri)
      }
      activity.ui.post {
        try { activity.startActivity(Intent.createChooser(intent, f.name)) } catch (e: Exception) { activity.snack(activity.getString(R.string.file_no_app)) }
      }
    } catch (e: Exception) {
      // Any failure, including no app to handle the intent, shows the same message.
      activity.ui.post { activity.snack(activity.getString(R.string.file_no_app)) }
    }
  }

  /** Copy the cached file into Download/SysaNo via MediaStore. */
  fun saveToDownloads(f: File) {
    // Below API 29 the share sheet is shown instead.
    if (Build.VERSION.SDK_INT < 29) { openOrShare(f, Intent.ACTION_SEND); return }  // pre-29 = share sheet
    activity.io.execute(Runnable {
      val ok = try {
        val resolver = activity.contentResolver
        val cv = ContentValues().apply {
          put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
          // A fixed subfolder of the public Download directory.
          put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/SysaNo")
        }
        // If insert returns null, it throws, which reports as a failure.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
          ?: throw RuntimeException("no output")
        // Any copy error ends in the err_send message.
        resolver.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
        true
      } catch (e: Exception) {
        false
      }
      activity.ui.post { activity.snack(activity.getString(if (ok) R.string.file_saved else R.string.err_send)) }
    })
  }

  // ---- uploads ------------------------------------------------------

  /** Open the document picker; the result lands in onUploadPicked. */
  fun pickUpload(b: Browse) {
    // Stored before the picker opens, because the result arrives later through onUploadPicked.
    uploadTarget = b
    activity.startActivityForResult(
      Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
      MainActivity.REQ_UPLOAD)
  }

  fun onUploadPicked(uris: List<Uri>) {
    // Picks are ignored when no target was recorded.
    val b = uploadTarget ?: return
    for ((n, uri) in uris.withIndex()) {
      // These defaults stay when the provider returns no row or null columns. -1 means the size is
      // unknown.
      var name = "file.bin"
      var size = -1L
      activity.contentResolver.query(uri,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
        if (it.moveToFirst()) {
          name = it.getString(0) ?: name
          size = if (it.isNull(1)) -1L else it.getLong(1)
        }
      }
      // Adding the index gives files picked together distinct ids. Example: clock 1000 gives 1000,
      // 1001 and 1002.
      val id = System.currentTimeMillis() + n
      // The picked URI is kept so runUpload can copy it later. The label is the last folder
      // segment, so "docs/inbox" gives "inbox", or the share name at the root.
      val t = Transfer(id, Sysano.sanitizeFileName(name), b.homeId, size,
        "running", "", id, uri.toString(), kind = "put", share = b.shareId,
        path = b.path, folder = if (b.path.isEmpty()) b.shareName else b.path.substringAfterLast('/', b.path))
      // Each file is checked against the relay limit; an unknown size of -1 never warns.
      if (activity.homeVia[b.homeId] == Net.Via.PUBLIC_RELAY && size > 96 * 1024) {
        MaterialAlertDialogBuilder(activity).setTitle(R.string.relay_small_title).setMessage(R.string.err_relay_too_large)
          .setPositiveButton(R.string.send_anyway) { _, _ -> runUpload(t, false) }
          .setNegativeButton(R.string.cancel, null).show()
      } else runUpload(t, false)
    }
  }

  fun runUpload(t: Transfer, dedup: Boolean) {
    t.state = "running"; t.err = ""
    Transfers.upsert(activity, t)
    activity.runningTransfers.add(t.id)
    activity.snack(activity.getString(R.string.xfer_uploading, t.name))
    activity.render(true)
    activity.io.execute(Runnable {
      var err: String? = null
      var finalName = ""
      try {
        // upload from a local copy; copy the picked uri into app storage first if there is none
        val file: File
        // A local copy still on disk is reused, so an upload that failed after copying does not
        // copy again.
        if (t.local.isNotEmpty() && File(t.local).exists()) {
          file = File(t.local)
        } else {
          // Each upload gets its own directory named by id, which dropLocal later removes as a
          // whole.
          val dir = File(activity.filesDir, "outgoing_share/" + t.id)
          dir.mkdirs()
          file = File(dir, t.name)
          activity.contentResolver.openInputStream(Uri.parse(t.uri))!!.use { input ->
            FileOutputStream(file).use { input.copyTo(it) }
          }
          t.local = file.absolutePath
          // Stored from this background thread so the record knows where the copy is.
          Transfers.upsert(activity, t)
        }
        // Returns the name the host stored, which can differ from t.name. dedup is passed through
        // unchanged.
        finalName = repo.upload(t.homeId, t.share, t.path, t.name, file, t.id.toString(), dedup) { s, tot -> onProgress(t.id, s, tot) }
      } catch (e: Exception) { err = errText(t.id, e) }
      activity.ui.post {
        val msg = err
        activity.runningTransfers.remove(t.id)
        progress.remove(t.id)
        t.state = if (msg == null) "done" else if (msg == CANCELLED) "cancelled" else "failed"
        t.err = if (msg == CANCELLED) "" else msg ?: ""
        if (msg == null) {
          t.finalName = finalName
          // Only successful uploads drop the copy. Failed or cancelled ones keep it for a rerun.
          dropLocal(t)  // content already host-side; the local copy is dead weight
        }
        Transfers.upsert(activity, t)
        // A success message names the stored file when the host renamed it.
        activity.snack(when {
          msg == null ->
            if (finalName.isNotEmpty() && finalName != t.name) activity.getString(R.string.xfer_uploaded_as, finalName)
            else activity.getString(R.string.xfer_uploaded, t.name)
          msg == CANCELLED -> activity.getString(R.string.xfer_cancelled)
          else -> msg
        })
        val br = activity.browse
        // Refreshes only when the user is still looking at the upload's destination folder.
        if (msg == null && br != null && br.homeId == t.homeId && br.shareId == t.share && br.path == t.path) refresh()
        activity.render(true)
      }
    })
  }

  fun dropLocal(t: Transfer) {
    if (t.kind != "put" || t.local.isEmpty()) return
    // walkBottomUp visits files before their directory, so the directory is empty by the time it
    // is deleted.
    File(t.local).parentFile?.walkBottomUp()?.forEach { it.delete() }  // the whole per-transfer dir
    t.local = ""
  }

  // ---- helpers -------------------------------------------------------

  private fun onProgress(id: Long, got: Long, total: Long) {
    // Called from transfer threads, so the map and the throttle are only touched on the UI thread.
    activity.ui.post {
      progress[id] = got to total
      // throttle re-renders
      val tn = System.currentTimeMillis()
      // The map is always updated, but rendering is at most once per 400 ms across all transfers.
      // Example: updates at 100 ms steps render at about every fifth one.
      if (tn - lastProgressRender > 400L) {
        lastProgressRender = tn
        activity.render()
      }
    }
  }
  /**
   * One shared timestamp, so all transfers share the same throttle.
   */
  private var lastProgressRender = 0L

  fun cancel(t: Transfer) {
    // The id is marked before the repo is asked to cancel, so errText can tell this failure apart
    // from a real one.
    cancelled.add(t.id)
    repo.cancel(t.id.toString())
  }

  /**
   * Removing the mark consumes it. A message containing "cancelled" is also treated as a cancel.
   */
  private fun errText(id: Long, e: Exception): String =
    if (cancelled.remove(id) || (e.message?.contains("cancelled") == true)) CANCELLED
    else activity.plainError(e.message)

  // ---- device open (opt-in shares: live snap / web page / stream) ----

  fun openDevice(homeId: String, sh: ShareRepository.Share) {
    // Pairs of an action key and its menu label.
    val ops = mutableListOf<Pair<String, String>>() // key to label
    if (sh.subtype == "camera" && sh.snap.isNotEmpty()) {
      ops.add("snap" to activity.getString(R.string.dev_live))
    }
    if (sh.web > 0) ops.add("web" to activity.getString(R.string.dev_open_page))
    // 554 is the standard RTSP port.
    if (sh.ports.contains(554)) ops.add("rtsp" to activity.getString(R.string.dev_rtsp))
    if (ops.isEmpty()) { activity.snack(activity.getString(R.string.dev_nothing_to_open)); return }
    // With only one possible action, it opens directly without a menu.
    if (ops.size == 1) { deviceGo(homeId, sh, ops[0].first); return }
    MaterialAlertDialogBuilder(activity).setTitle(sh.name)
      .setItems(ops.map { it.second }.toTypedArray()) { _, i -> deviceGo(homeId, sh, ops[i].first) }
      .show()
  }

  private fun deviceGo(homeId: String, sh: ShareRepository.Share, kind: String) {
    activity.snack(activity.getString(R.string.dev_opening))
    // RTSP always uses 554. Otherwise the web port is used, then the first listed port, then 80.
    // Example: web 8080 gives 8080 for both snap and web.
    val port = if (kind == "rtsp") 554 else if (sh.web > 0) sh.web else sh.ports.firstOrNull() ?: 80
    val path = when (kind) { "snap" -> sh.snap; "rtsp" -> sh.rtsp; else -> "/" }
    activity.io.execute(Runnable {
      val res: Result<String> = try {
        // hand the localized device texts to the native layer
        Sysano.setDeviceTexts(JSONArray(listOf(activity.getString(R.string.devp_noaccess),
          activity.getString(R.string.devp_unreached))).toString())
        // TLS is asked for only when the chosen port is the share's web port.
        Result.success(repo.deviceOpen(homeId, sh.id, kind, path, port, sh.tls && port == sh.web))
      } catch (e: Exception) {
        Result.failure(e)
      }
      activity.ui.post {
        res.onSuccess { url ->
          if (kind == "rtsp") {
            // The URL is copied before trying a player, so the snack can say it was copied when no
            // app opens it.
            activity.copy("RTSP", url)
            try {
              activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
              activity.snack(activity.getString(R.string.dev_rtsp_copied))
            }
          } else {
            DeviceView(activity, sh.name, url).show()
          }
        }
        res.exceptionOrNull()?.let { e ->
          val msg = e.message ?: ""
          // Example: "share_err:io_error: timeout" gives "io_error". Without the prefix, the text
          // before the first colon is used, which is why io_error also needs startsWith.
          val code = msg.substringAfter("share_err:").substringBefore(':').trim()
          activity.snack(
            if (code == "old_device_host") activity.getString(R.string.err_dev_oldhost)
            else if (msg.startsWith("share_err:") && code == "io_error") activity.getString(R.string.err_dev_unreached)
            else activity.plainError(msg))
        }
      }
    })
  }

  // ---- image thumbnails (memory only) ----

  fun bindThumb(tile: FrameLayout, b: Browse, path: String) {
    // The key leaves out sort and query, so cached thumbnails survive a resort or a search.
    val key = "${b.homeId}|${b.shareId}|$path"
    // The tag records which entry the tile shows now. It is checked again when the bitmap arrives.
    tile.tag = key
    val cached = thumbs.get(key)
    if (cached != null) {
      setThumb(tile, cached)
      return
    }
    if (!thumbFailed.contains(key) && !thumbBusy.contains(key)) {
      thumbBusy.add(key)
      thumbExec.execute {
        val bmp: Bitmap? = try {
          // Asks for a 192-pixel thumbnail.
          val bytes = repo.thumb(b.homeId, b.shareId, path, 192)
          // Bytes that cannot be decoded give null and count as a failure.
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
          Log.w("SysaNo", "thumb failed: " + e.message?.take(120))
          null
        }
        activity.ui.post {
          thumbBusy.remove(key)
          if (bmp == null) {
            thumbFailed.add(key)
            return@post
          }
          thumbs.put(key, bmp)
          // the tile may have been recycled for another entry meanwhile
          if (tile.tag == key && tile.isAttachedToWindow) {
            setThumb(tile, bmp)
            return@post
          }
          // After the re-render, bindThumb finds the bitmap in the cache.
          thumbRerender()
        }
      }
    }
  }

  private fun setThumb(tile: FrameLayout, bmp: Bitmap) {
    // Each call adds a new ImageView on top of the tile's existing children.
    val iv = ImageView(activity)
    iv.setImageBitmap(bmp)
    iv.scaleType = ImageView.ScaleType.CENTER_CROP
    iv.background = activity.u.rounded(R.color.hn_surface2, 10)
    // The rounded background together with clipToOutline clips the image to that shape.
    iv.clipToOutline = true
    tile.addView(iv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
  }

  /** Coalesce re-renders for thumbnails that arrived after their tile was rebuilt. */
  private fun thumbRerender() {
    // Several thumbnails arriving within 250 ms cause only one re-render.
    if (thumbRerenderPosted) return
    thumbRerenderPosted = true
    activity.ui.postDelayed({
      thumbRerenderPosted = false
      // The ver bump and render happen only while a share is still being browsed.
      if (activity.browse != null) {
        ver++
        activity.render(true)
      }
    }, 250L)
  }

  fun up(): Boolean {
    // Returns false when nothing is browsed, so the caller handles back itself.
    val b = activity.browse ?: return false
    if (b.path.isEmpty()) {
      activity.browse = null
      folder = null
      query = ""
      activity.showTab(activity.tab)
      return true  // back from a share root → Shares root
    }
    // Example: "a/b/c" gives "a/b", and "a" gives "". open keeps the query because the share stays
    // the same.
    val i = b.path.lastIndexOf('/')
    open(b.copy(path = if (i == -1) "" else b.path.substring(0, i)))
    return true
  }

  companion object {
    /**
     * errText returns this in place of an error message. The result handlers compare against it by
     * equality and show no error text for it.
     */
    const val CANCELLED = "\u0000cancelled"
  }
}
