/*
 * Runnable that carries up to four values into one of six deferred calls. These report a failed
 * LAN service resolve, apply a text update, finish a download or upload, set a thumbnail, or show
 * a device result. Nothing is checked when it is built: run casts each field to the type its
 * variant expects, so a wrong combination throws ClassCastException only when run.
 */
package com.sysano.app;

import android.graphics.Bitmap;
import android.net.nsd.NsdServiceInfo;
import android.widget.FrameLayout;

import java.io.File;
import java.io.Serializable;

/** Runnable passing captured values to a static member chosen by {@code variant}. */
public final class MultiArgTask implements Runnable {
    public final int variant;
    public final Object first;
    public final Object second;
    /**
     * Variants 2 and 4 cast this to i4.g, and only the first constructor accepts a payload that
     * isn't a String.
     */
    public final Serializable payload;
    public final Object third;

    public MultiArgTask(Object first, Object second, Serializable payload, Object third, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.payload = payload;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0: LanDiscovery$nextResolve$1.notifyResolveFailed((com.sysano.app.LanDiscovery) first,(h4.l_2) second,(String) payload, (NsdServiceInfo) third); return;
            case 1: com.sysano.app.MainActivity.applyTextUpdate((f.i_2) first,(String) payload,(com.sysano.app.MainActivity) second,(String) third); return;
            case 2: com.sysano.app.RemoteShares.finishDownload((com.sysano.app.RemoteShares) first,(com.sysano.app.Transfer) second,(i4.g) payload,(File) third); return;
            case 3: com.sysano.app.RemoteShares.applyThumb((com.sysano.app.RemoteShares) first,(String) payload,(Bitmap) second,(FrameLayout) third); return;
            case 4: com.sysano.app.RemoteShares.finishUpload((com.sysano.app.RemoteShares) first,(com.sysano.app.Transfer) second,(i4.g) payload, (i4.g) third); return;
            // first is passed uncast, and here the payload string comes before the RemoteShares
            // instance.
            default: com.sysano.app.RemoteShares.showDeviceResult(first,(String) payload,(com.sysano.app.RemoteShares) second, (com.sysano.app.ShareRepository.Share) third); return;
        }
    }

    /**
     * Takes the payload second rather than third; the fields end up laid out as in the first
     * constructor.
     */
    public MultiArgTask(Object first, String payload, Object second, Object third, int variant) {
        this.variant = variant;
        this.first = first;
        this.payload = payload;
        this.second = second;
        this.third = third;
    }
}
