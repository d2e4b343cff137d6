/*
 * Collects the phone's addresses and pushes them into the embedded Sysano node, and turns the
 * node's connection JSON into route kinds. applyConfig is the full push: the WAN switch, the
 * relays, the node's LAN addresses and the host LAN view. watchNetwork then repeats the LAN parts
 * on each default-network change until unwatch unregisters its callback. pushHostLAN merges
 * androidAddrs, wifiIPv4Addrs and lanGateway. classify, via and viaFromConnect rank connections by
 * the Via enum's ordinal, and viaLabel maps the winner to a string. Almost every platform or node
 * call sits in a swallowed try, so a failure gives an empty result or a skipped push instead of an
 * exception.
 */
package com.sysano.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.regex.Pattern
import sysano.Sysano
import org.json.JSONObject

// Network state for the app's own node: local addresses, the connection status
// JSON, and relay + WAN configuration.
object Net {
    // The device's own dialable addresses, read from the given LinkProperties or,
    // when none are given, from the active network's. Loopback, link-local and
    // wildcard addresses are dropped; IPv6 is kept only when global unicast
    // (2000::/3). Each address yields a TCP and a QUIC multiaddr on port 4001;
    // IPv6 entries come first, then IPv4.
    fun androidAddrs(ctx: Context, lp: LinkProperties? = null): List<String> {
        val v6 = mutableListOf<String>()
        val v4 = mutableListOf<String>()
        try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // An explicit lp wins. Otherwise the active network's properties are used, and with no
            // active network or no properties the result is empty.
            val propsToUse = lp ?: cm.getLinkProperties(cm.activeNetwork) ?: return emptyList()
            for (la in propsToUse.linkAddresses) {
                val a = la.address
                if (a.isLoopbackAddress) continue
                if (a.isLinkLocalAddress) continue
                if (a.isAnyLocalAddress) continue
                // On IPv6, hostAddress may carry a "%scope" suffix, which is cut so the multiaddr
                // holds the bare address.
                val raw = a.hostAddress?.substringBefore('%') ?: continue
                when (a) {
                    is Inet4Address -> {
                        v4.add("/ip4/$raw/tcp/${HostService.PORT}")
                        v4.add("/ip4/$raw/udp/${HostService.PORT}/quic-v1")
                    }
                    is Inet6Address -> {
                        // Masking with 0xe0 keeps the top three bits, and 2000::/3 needs them to
                        // be 001. For example, 2a01:… gives 0x2a and 0xe0 = 0x20 and is kept,
                        // while fd00:… gives 0xe0 and is skipped.
                        val firstByte = a.address[0].toInt() and 0xe0
                        if (firstByte != 0x20) continue
                        v6.add("/ip6/$raw/tcp/${HostService.PORT}")
                        v6.add("/ip6/$raw/udp/${HostService.PORT}/quic-v1")
                    }
                    else -> {}
                }
            }
        } catch (_: Exception) {}
        // One address of each family yields four entries in this order: ip6 tcp, ip6 quic, ip4
        // tcp, ip4 quic.
        return v6 + v4
    }

    // Push the app's config (WAN switch, relays, LAN addresses) into the node, and
    // the same WAN/relay and LAN settings to the host app.
    fun applyConfig(ctx: Context) {
        val p = Store.prefs(ctx)
        // wan_on counts as true when it was never stored.
        Sysano.setWANEnabled(p.getBoolean("wan_on", true))
        try {
            // If the node throws on the stored relay string, the relay list is set to empty
            // instead.
            Sysano.setRelays(p.getString("relays", "") ?: "")
        } catch (_: Exception) {
            Sysano.setRelays("")
        }
        try {
            Sysano.setLANAddrs(androidAddrs(ctx).joinToString("\n"))
        } catch (_: Exception) {}
        // The host app gets the stored relay string as it is, even when setRelays above fell back
        // to "".
        Sysano.hostAppSetWAN(p.getBoolean("wan_on", true), p.getString("relays", "") ?: "")
        pushHostLAN(ctx, null)
    }

    // Push the host app's LAN view to the node: the raw IPv4 addresses (plus a
    // "gw:<ip>" entry for the default gateway, when known) and the full list of
    // listen multiaddrs.
    fun pushHostLAN(ctx: Context, lp: LinkProperties?) {
        try {
            // The active network's TCP and QUIC addresses are merged with the TCP-only IPv4
            // addresses of every Wi-Fi or Ethernet network, and distinct drops the TCP entries
            // that both sources produce.
            val addrs = (androidAddrs(ctx, lp) + wifiIPv4Addrs(ctx))
                .distinct()
            val rawIps = addrs
                .filter { it.startsWith("/ip4/") }
                .map { it.removePrefix("/ip4/").substringBefore('/') }.distinct()
            val defaultGw = lanGateway(ctx)
            Sysano.hostAppSetLAN(
                (rawIps + (if (defaultGw.isNotEmpty()) listOf("gw:$defaultGw") else emptyList())).joinToString("\n"),
                addrs.joinToString("\n"),
            )
        } catch (_: Exception) {}
    }

    // The node's live status as a JSON object (with a connections[] array), or
    // null on error.
    fun status(): JSONObject? = try { JSONObject(Sysano.statusJSON()) } catch (_: Exception) { null }

    // Stop a callback registered by watchNetwork; null is ignored.
    fun unwatch(ctx: Context, cb: ConnectivityManager.NetworkCallback?) {
        if (cb == null) return
        try {
            ctx.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb)
        } catch (_: Exception) {}
    }

    // How a peer is reached, ordered from most to least direct.
    enum class Via { DIRECT_LAN, DIRECT, OWN_RELAY, PUBLIC_RELAY }

    /**
     * A non-relayed connection counts as LAN when its multiaddr host is private. A relayed one
     * counts as the own relay unless it is flagged limited.
     */
    fun classify(relayed: Boolean, limited: Boolean, addr: String): Via = when {
        !relayed -> if (isPrivateAddr(addr)) Via.DIRECT_LAN else Via.DIRECT
        !limited -> Via.OWN_RELAY
        else -> Via.PUBLIC_RELAY
    }

    // The most direct route among the peer's connections in the status, or null
    // when the status names none.
    fun via(st: JSONObject?, peer: String): Via? {
        val conns = st?.optJSONArray("connections") ?: return null
        // worst ends up holding the lowest ordinal seen, for example PUBLIC_RELAY followed by
        // DIRECT_LAN ends as DIRECT_LAN.
        var worst: Via? = null
        for (i in 0 until conns.length()) {
            // Non-object entries are skipped here, whereas in viaFromConnect a single bad entry
            // makes getJSONObject throw and the whole result becomes null.
            val c = conns.optJSONObject(i) ?: continue
            if (c.optString("peer") != peer) continue
            val v = classify(c.optBoolean("relayed"), c.optBoolean("limited"),
                c.optString("addr"))
            if (worst == null || v.ordinal < worst.ordinal) worst = v
        }
        return worst
    }

    // The most direct route among the conns[] of a connect result, or null when
    // there are none or the JSON can't be read.
    fun viaFromConnect(json: String): Via? {
        return try {
            // An empty conns array also returns null, because the loop never assigns worst.
            val conns = JSONObject(json).optJSONArray("conns") ?: return null
            var worst: Via? = null
            for (i in 0 until conns.length()) {
                val c = conns.getJSONObject(i)
                val v = classify(c.optBoolean("relayed"), c.optBoolean("limited"),
                    c.optString("addr"))
                if (worst == null || v.ordinal < worst.ordinal) worst = v
            }
            worst
        } catch (_: Exception) { null }
    }

    // The ONLY place route text is produced — the UI renders the type, never words.
    fun viaLabel(ctx: Context, v: Via): String = ctx.getString(when (v) {
        Via.DIRECT_LAN -> R.string.via_direct_lan
        Via.DIRECT -> R.string.via_direct
        Via.OWN_RELAY -> R.string.via_own_relay
        Via.PUBLIC_RELAY -> R.string.via_public_relay
    })

    // IPv4 TCP multiaddrs of every Wi-Fi/Ethernet network, not only the active one.
    fun wifiIPv4Addrs(ctx: Context): List<String> {
        val out = mutableListOf<String>()
        try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue
                val lp = cm.getLinkProperties(net) ?: continue
                for (la in lp.linkAddresses) {
                    val a = la.address
                    // Unlike androidAddrs, any-local addresses are not dropped here and no QUIC
                    // address is produced.
                    if (a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) {
                        out.add("/ip4/${a.hostAddress}/tcp/${HostService.PORT}")
                    }
                }
            }
        } catch (_: Exception) {}
        return out
    }

    // Watch the default network and re-push the live LAN addresses on every link
    // change or loss, so a new network is advertised without an app restart.
    fun watchNetwork(ctx: Context): ConnectivityManager.NetworkCallback {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                // Use the reported properties directly rather than re-querying.
                try { Sysano.setLANAddrs(androidAddrs(ctx, lp).joinToString("\n")) } catch (_: Exception) {}
                // The host view takes lp for androidAddrs but still queries all networks for the
                // Wi-Fi IPv4 addresses and the gateway.
                pushHostLAN(ctx, lp)
            }
            override fun onLost(network: Network) {
                // The lost network's properties are gone, so addresses are re-read from whatever
                // network is now active; with none active, an empty list is pushed.
                try { Sysano.setLANAddrs(androidAddrs(ctx).joinToString("\n")) } catch (_: Exception) {}
                pushHostLAN(ctx, null)
            }
        }
        // A failed registration is swallowed and the callback is still returned, so unwatch can
        // later be called on it and fails quietly.
        try { cm.registerDefaultNetworkCallback(cb) } catch (_: Exception) {}
        return cb
    }

    // The default-gateway IPv4 of the first Wi-Fi/Ethernet network that has one,
    // or "" when unknown.
    fun lanGateway(ctx: Context): String {
        try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            for (net in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(net) ?: continue
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue
                val lp = cm.getLinkProperties(net) ?: continue
                for (route in lp.getRoutes()) {
                    val gw = route.getGateway()
                    if (route.getDestination().getPrefixLength() == 0 && gw is Inet4Address && !gw.isAnyLocalAddress) {
                        return gw.hostAddress ?: ""
                    }
                }
            }
        } catch (_: Exception) {}
        return ""
    }

    private fun isPrivateAddr(addr: String): Boolean {
        val p = addr.split('/')
        if (p.size < 3) return false
        val host = p[2]
        if (p[1] == "ip4") {
            if (host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("169.254.")) return true
            if (Pattern.compile("^172\\.(1[6-9]|2\\d|3[01])\\.").matcher(host).find()) return true
            if (host.startsWith("127.")) return true
        } else if (p[1] == "ip6") {
            // These are plain text prefixes covering fc/fd, fe80 and ::1, and they match lowercase
            // host text only.
            if (host.startsWith("fc") || host.startsWith("fd") || host.startsWith("fe80") || host == "::1") return true
        }
        return false
    }

}
