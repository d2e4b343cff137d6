package com.sysano.app;

import android.content.DialogInterface;

import java.util.List;

/** Dialog click listener passing the activity and a captured list to a static member chosen by
 *  {@code variant}. */
public final class ListClickHandler implements DialogInterface.OnClickListener {
    public final int variant;
    public final MainActivity activity;
    public final List items;

    /**
     * The list is stored, not copied, so later changes to it are seen at click time.
     */
    public ListClickHandler(final MainActivity a, final List l, final int v) {
        variant = v;
        activity = a;
        items = l;
    }

    @Override
    public final void onClick(final DialogInterface d, final int i) {
        // Variant 0 passes the chosen index to MainActivity; any other value goes to
        // Updates.onEveryChosen.
        switch (variant) {
            case 0:
                com.sysano.app.MainActivity.onListItemChosen(activity,items, d, i);
                break;
            default:
                com.sysano.app.Updates.onEveryChosen(activity,items, d, i);
                break;
        }
    }
}
