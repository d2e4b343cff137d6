/*
 * A Runnable that stores the arguments for one of two deferred calls. The constructor used sets
 * kind, and run casts the shared Any fields back to the types that constructor took. Because the
 * fields mean different things for each kind, a PendingCall must be built only through these
 * constructors for the casts in run to succeed.
 */
package com.sysano.app

import android.net.nsd.NsdServiceInfo
import kotlin.jvm.internal.l_2

/** Deferred call: kind 0 runs a Controls step, kind 1 runs the LanDiscovery resolve step. */
class PendingCall : Runnable {
    val kind: Int
    val target: Any
    val holder: Any
    val state: Any
    val info: Any
    val key: String
    val value: String

    constructor(target: Controls.Ent, holder: l_2, state: Controls, info: l_2, key: String, value: String) {
        kind = 0
        this.target = target
        this.holder = holder
        this.state = state
        this.info = info
        this.key = key
        this.value = value
    }

    /**
     * In this form, state holds the LinkedHashMap and holder holds the Function1, even though the
     * arguments come in a different order.
     */
    constructor(target: LanDiscovery, holder: Function1<*, *>, key: String, info: NsdServiceInfo, value: String,
                state: LinkedHashMap<*, *>) {
        kind = 1
        this.target = target
        this.holder = holder
        this.key = key
        this.info = info
        this.value = value
        this.state = state
    }

    override fun run() {
        // Any kind other than 0 takes the resolve path; the constructors only ever set 0 or 1.
        when (kind) {
            0 -> Controls.applySnap(target as Controls.Ent, holder as l_2, state as Controls, info as l_2, key, value)
            else -> LanDiscovery.NextResolveListener.deliverResolved(
                target as LanDiscovery, holder as Function1<*, *>, key, info as NsdServiceInfo, value,
                state as LinkedHashMap<*, *>
            )
        }
    }
}
