/*
 * Adapts a screen object and a selector to m4.l_2: invoke casts its argument to a LinearLayout and
 * passes it to one screen's static method. The selector chooses that method, and the target is
 * cast to the screen class it names.
 */
package com.sysano.app;

import android.widget.LinearLayout;

public final class ScreenLayoutHandler implements m4.l_2 {
    public final Object target;
    public final int kind;

    public ScreenLayoutHandler(int kind, Object target) { this.kind = kind; this.target = target; }

    @Override
    public Object invoke(Object v) {
        // A value that is not a LinearLayout throws ClassCastException before any branch runs.
        LinearLayout ui = (LinearLayout) v;
        switch (kind) {
            case 0: return FolderScreen.e((FolderScreen) target, ui);
            case 1: return HomeDetailScreen.l((HomeDetailScreen) target, ui);
            case 2: return InboxScreen.h((InboxScreen) target, ui);
            case 4: return SettingsScreen.d((SettingsScreen) target, ui);
            case 5: return SharingScreen.g((SharingScreen) target, ui);
            case 6: return ThreadScreen.e((ThreadScreen) target, ui);
            // Every selector not listed above, negatives included, lands here and needs a
            // TransfersScreen target.
            default: return TransfersScreen.g((TransfersScreen) target, ui);
        }
    }
}
