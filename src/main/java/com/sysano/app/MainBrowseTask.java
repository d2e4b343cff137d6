/*
 * Packs the arguments of one of two deferred calls into shared fields: showing a share's status on
 * MainActivity, or loading a thumbnail into a placeholder for RemoteShares. Each constructor fixes
 * the variant and the field layout, so no caller picks a variant directly.
 */
package com.sysano.app;

import android.view.KeyEvent;
import android.widget.FrameLayout;

/** Runnable passing captured values to a static {@link MainActivity} or {@link RemoteShares} member;
 *  each constructor fixes the {@code variant}. */
public final class MainBrowseTask implements Runnable {
    public final int variant;
    public final Object first;
    public final Object second;
    public final String text;
    public final String label;
    /**
     * Typed as KeyEvent.Callback so one field can hold either the f.i_2 from the first constructor
     * or the FrameLayout from the second; run casts it back.
     */
    public final KeyEvent.Callback view;

    public MainBrowseTask(final String share, final String bust, final com.sysano.app.MainActivity main, final f.i_2 sb, final String hostId) {
        this.variant = 0;
        this.text = share;
        this.label = bust;
        this.second = main;
        this.view = sb;
        // The host id goes in first and the activity in second, and run reads them back so the
        // call keeps the constructor's argument order.
        this.first = hostId;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0: com.sysano.app.MainActivity.showShareStatus(this.text, this.label, (com.sysano.app.MainActivity) this.second, (f.i_2) this.view, (String) this.first); break;
            default:
                com.sysano.app.RemoteShares.loadThumb((com.sysano.app.RemoteShares) this.first, (com.sysano.app.Browse) this.second, this.text, this.label, (android.widget.FrameLayout) this.view); break;
        }
    }

    public MainBrowseTask(final com.sysano.app.RemoteShares shares,final com.sysano.app.Browse browse, final String text, final String last,final FrameLayout placeholder) {
        this.variant = 1;
        this.first = shares;
        this.second = browse;
        this.text = text;
        this.label = last;
        this.view = placeholder;
    }
}
