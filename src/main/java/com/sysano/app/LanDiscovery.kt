/*
 * Advertises this device over DNS-SD and browses the local network for other devices, handing each
 * found service to a caller callback after resolving its host address and TXT attributes.
 * Advertising and searching each take a share of one Wi-Fi multicast lock through acquire and
 * release, so the lock is freed only when both have stopped. Discovery callbacks hop onto the main
 * looper, where the resolve queue and the resolving flag are updated. A search ends on its own
 * after SEARCH_MS, or earlier through stopSearch or close.
 */
package com.sysano.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper

// NSD/DNS-SD wrapper: advertise this host and browse for other devices (_homenode._udp + common service
// types). mDNS needs a MulticastLock. search() stops any previous round before starting a new one.
// Resolve is serialized: one NsdManager.resolveService at a time.
class LanDiscovery(private val ctx: Context) {
    private val nsd = ctx.getSystemService(NsdManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val discos = mutableListOf<NsdManager.DiscoveryListener>()
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false
    private var lock: WifiManager.MulticastLock? = null
    private var users = 0
    private var reg: NsdManager.RegistrationListener? = null

    // Ref-counted so advertising and searching can share one multicast lock.
    private fun acquire() {
        // Post-increment means only the first user, who sees 0, creates the lock; for example,
        // advertise then search gives users 1 then 2, and a later stopSearch drops it to 1 while
        // the lock stays held.
        if (users++ > 0) return
        try {
            val wifi =
                ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val l = wifi.createMulticastLock("SysaNo:mdns")
            // Counting is done by users, so the platform lock is not counted and one release call
            // frees it.
            l.setReferenceCounted(false)
            l.acquire()
            lock = l
        } catch (_: Exception) {}
    }

    private fun release() {
        // Only the call that brings users to 0 or below releases the lock, and the reset keeps the
        // count from going negative.
        if (--users > 0) return
        users = 0
        try {
            lock?.release()
        } catch (_: Exception) {}
        lock = null
    }

    data class Found(
        val type: String,
        val name: String,
        val host: String?,
        val txt: Map<String, String>,
    )

    fun advertise(peerId: String, name: String) {
        /**
         * Only one registration exists at a time, so a repeat call is ignored until
         * stopAdvertising clears reg.
         */
        if (reg != null) return
        val service = NsdServiceInfo().apply {
            // A blank name falls back to a default, so the advertised instance name is never
            // empty.
            serviceName = name.take(40).ifBlank { "SysaNo" }
            serviceType = HOMENODE
            port = HostService.PORT.toInt()
            setAttribute("v", "1")
            setAttribute("id", peerId)
            setAttribute("role", "host")
            setAttribute("name", name.take(40))
            setAttribute("pair", "1")
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {}

            override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}

            override fun onServiceUnregistered(i: NsdServiceInfo) {}

            override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
        }
        acquire()
        try {
            nsd.registerService(service, NsdManager.PROTOCOL_DNS_SD, l)
            // reg is set only after registerService returns without throwing; if it throws, the
            // lock share taken above is given back.
            reg = l
        } catch (_: Exception) {
            release()
        }
    }

    fun stopAdvertising() {
        val l = reg ?: return
        // reg is cleared before unregistering, so advertise can run again even if
        // unregisterService throws.
        reg = null
        try {
            nsd.unregisterService(l)
        } catch (_: Exception) {}
        release()
    }

    fun search(onFound: (Found) -> Unit, onDone: () -> Unit) {
        stopSearch() // start fresh: a new search ADDS browsers, so tear down any previous round first
        acquire()
        val types = listOf(HOMENODE) + OTHER
        for (t in types) {
            val l = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(t2: String, e: Int) {}

                override fun onStopDiscoveryFailed(t2: String, e: Int) {}

                override fun onDiscoveryStarted(t2: String) {}

                override fun onDiscoveryStopped(t2: String) {}

                override fun onServiceLost(i: NsdServiceInfo) {}

                override fun onServiceFound(info: NsdServiceInfo) {
                    // Posting to the main looper keeps queue changes and nextResolve calls on one
                    // thread.
                    main.post { resolveQueue.addLast(info); nextResolve(onFound) }
                }
            }
            try {
                nsd.discoverServices(t, NsdManager.PROTOCOL_DNS_SD, l)
                // Only browsers that started without throwing are tracked, so stopSearch stops
                // only those.
                discos.add(l)
            } catch (_: Exception) {}
        }
        // With no browser started, stopSearch returns early, so the lock share is given back here.
        if (discos.isEmpty()) release()
        // After 8000 ms the round tears itself down and then reports completion through onDone.
        main.postDelayed({ stopSearch(); onDone() }, SEARCH_MS)
    }

    fun stopSearch() {
        // This drops the pending timeout and any queued found or resolved posts from an earlier
        // round.
        main.removeCallbacksAndMessages(null)
        if (discos.isEmpty()) return
        for (l in discos) {
            try {
                nsd.stopServiceDiscovery(l)
            } catch (_: Exception) {}
        }
        discos.clear()
        resolveQueue.clear()
        resolving = false
        release()
    }

    fun close() {
        stopSearch()
        stopAdvertising()
    }

    // Resolve one queued service at a time; resolveService calls must not overlap.
    private fun nextResolve(onFound: (Found) -> Unit) {
        if (resolving) return
        // Services are taken from the front of the queue, so they resolve in the order they were
        // found.
        val info = if (resolveQueue.isEmpty()) null else resolveQueue.removeFirst()
        if (info == null) return
        resolving = true
        // Label by THIS instance's type so devices of other service types keep an informative type.
        val type = info.serviceType.trimStart('.')
        // If resolveService throws, clear the flag so later resolves are not blocked.
        try {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, err: Int) {
                    main.post {
                        resolving = false
                        // A failed resolve is still reported, with no host and empty TXT, so the
                        // device remains listed.
                        onFound(Found(type, i.serviceName, null, emptyMap()))
                        nextResolve(onFound)
                    }
                }

                override fun onServiceResolved(res: NsdServiceInfo) {
                    // TXT values arrive as bytes and are decoded as UTF-8; a key with no value
                    // maps to an empty string.
                    val txt = res.attributes.mapValues { (_, v) -> v?.toString(Charsets.UTF_8).orEmpty() }
                    // The IPv6 zone suffix is removed, so fe80::1%wlan0 becomes fe80::1.
                    val addr = res.host?.hostAddress?.substringBefore('%')
                    main.post {
                        resolving = false
                        onFound(Found(type, res.serviceName, addr, txt))
                        nextResolve(onFound)
                    }
                }
            })
        } catch (_: Exception) {
            resolving = false
        }
    }

    companion object {
        const val HOMENODE = "_homenode._udp."
        const val SEARCH_MS = 8000L

        // Other common mDNS device types to browse so the LAN scan finds cameras/printers/casts too.
        val OTHER = listOf(
            "_rtsp._tcp.", "_googlecast._tcp.", "_ipp._tcp.",
            "_smb._tcp.", "_airplay._tcp.", "_http._tcp.",
        )
    }
}
