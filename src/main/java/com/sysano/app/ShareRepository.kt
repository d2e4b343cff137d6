/*
 * Declares the blocking client contract for file shares on remote hosts, and the row types it
 * returns. Callers get the one shared implementation from the companion's get() and call
 * listShares, info, list and the transfer methods with a host, and often credentials. Failures
 * come back as OldHost when the host is too old, as ShareError carrying a code, or as
 * JSONException where a method declares it. Transfers report progress through a callback with two
 * Long values.
 */
package com.sysano.app

import org.json.JSONException
import org.json.JSONObject
import java.io.File

/** Transport/client seam for file shares. Calls must be off the main thread. */
interface ShareRepository {
    /**
     * Every field from ports on has a default, so a row can be built from the first eight values
     * alone. Such a row has no ports, web 0, tls false and empty snap, rtsp and ctl strings.
     * subtype is the only nullable field.
     */
    data class Share(val id: String, val name: String, val kind: String, val subtype: String?, val perm: String,
                     val items: Long, val bytes: Long, val soon: Boolean,
                     // grantable ports and the capabilities currently available for this share
                     val ports: List<Int> = emptyList(), val web: Int = 0, val tls: Boolean = false, val snap: String = "",
                     val rtsp: String = "", val ctl: String = "")

    /** The local node's own share rows. */
    fun ownShares(): List<Share>

    /** Share rows published by [host]. */
    @Throws(OldHost::class, ShareError::class, JSONException::class)
    fun listShares(host: String): List<Share>

    /** Opens a device-type share on [host]. */
    fun deviceOpen(host: String, user: String, password: String,
                   share: String, port: Int, tls: Boolean): String

    /** One page of the folder [path]; an empty path is the virtual root. */
    @Throws(OldHost::class, ShareError::class, JSONException::class)
    fun list(host: String, user: String, password: String, path: String = "",
             sort: String = "name", offset: String = "", limit: Int = 200): Page

    /** Downloads [path] to [dest], reporting [progress]. Returns bytes on disk. */
    @Throws(OldHost::class, ShareError::class)
    fun download(host: String, user: String, password: String, dest: File, path: String, progress: (Long, Long) -> Unit): Long

    /** Uploads [file] into folder [path]. Returns the response JSON. */
    @Throws(OldHost::class, ShareError::class)
    fun upload(host: String, user: String, password: String, path: String, file: File, name: String, overwrite: Boolean, progress: (Long, Long) -> Unit): String

    /** Creates a folder. Returns the response JSON. */
    @Throws(OldHost::class, ShareError::class)
    fun mkdir(host: String, user: String, password: String, path: String): String

    /** Thumbnail bytes of [path] at the requested [size]. */
    @Throws(OldHost::class, ShareError::class)
    fun thumb(host: String, share: String, path: String, size: Int): ByteArray

    /** True when the connected host supports host sharing. */
    val hostSharingSupported: Boolean

    /** Raw info JSON of [host]. */
    @Throws(OldHost::class, ShareError::class, JSONException::class)
    fun info(host: String): JSONObject

    /** Cancels an in-flight transfer by id. */
    fun cancel(id: String)

    /**
     * One slice of a folder listing. next is a String, the same type as the offset parameter of
     * list, and total is an Int count.
     */
    data class Page(val entries: List<Entry>, val next: String, val total: Int)
    /** One row of a page. */
    data class Entry(val name: String, val dir: Boolean, val size: Long, val mtime: Long, val mime: String?, val thumb: Boolean, val count: Int)

    /** The connected host is too old for this operation. */
    class OldHost : Exception("old_host")
    /** A share error with its error code. */
    class ShareError(val code: String, msg: String) : Exception("share_err:$code: $msg")

    companion object {
        // @Volatile makes a write from one thread visible to the background threads that read it
        // through get(). It starts as a CoreShareRepository created when the companion
        // initializes.
        @Volatile private var impl: ShareRepository = CoreShareRepository()
        // Returns whatever instance impl holds at the time of the call.
        fun get(): ShareRepository = impl
    }
}
