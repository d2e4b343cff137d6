package com.sysano.app;

import android.view.View;

import i2.j_2;

import l0.w1_2;

/** Insets and result callbacks delegating to static {@link MainActivity} members with the captured
 *  {@link #activity}; {@code variant} picks the insets handler. */
public final class MainInsetsListener implements l0.s_2, j_2, b.b_2 {
    public final int variant;
    public final com.sysano.app.MainActivity activity;

    public MainInsetsListener(com.sysano.app.MainActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    /**
     * Variant 0 applies root insets and any other value content insets; the callee's insets are
     * returned as they are.
     */
    @Override
    public w1_2 j(View v, w1_2 insets) {
        switch (variant) {
            case 0: return com.sysano.app.MainActivity.applyRootInsets(activity, v, insets);
            default: return com.sysano.app.MainActivity.applyContentInsets(activity, v, insets);
        }
    }

    /**
     * Ignores variant: every result is cast to Uri and sent to onUriResult, so a non-Uri result
     * throws ClassCastException.
     */
    @Override
    public void a(Object result) {
        com.sysano.app.MainActivity.onUriResult(activity, (android.net.Uri) result);
    }
}
