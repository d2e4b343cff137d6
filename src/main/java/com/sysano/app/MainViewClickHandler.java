package com.sysano.app;

import android.view.View;

/** Click listener passing {@link #activity} and the clicked view to a static {@link MainActivity}
 *  member chosen by {@code variant}. */
public final class MainViewClickHandler implements View.OnClickListener {
    public final int variant;

    public final com.sysano.app.MainActivity activity;

    public MainViewClickHandler(com.sysano.app.MainActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Variant 0 runs the primary handler and any other value the secondary one; the clicked
        // view is passed on with the captured activity.
        switch (variant) {
            case 0:
                com.sysano.app.MainActivity.onPrimaryViewClick(activity,v);
                return;
            default:
                com.sysano.app.MainActivity.onSecondaryViewClick(activity,v);
                return;
        }
    }
}
