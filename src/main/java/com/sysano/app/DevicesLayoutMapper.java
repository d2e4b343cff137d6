package com.sysano.app;

import android.widget.LinearLayout;

/** h4.l_2 passing {@link #screen} and its argument to a static {@link DevicesScreen} member chosen by
 *  {@code variant}. */
public final class DevicesLayoutMapper implements h4.l_2 {
    public final int variant;

    public final com.sysano.app.DevicesScreen screen;

    public DevicesLayoutMapper(DevicesScreen screen, int variant) {
        this.variant = variant;
        this.screen = screen;
    }

    @Override
    public final Object c(Object p1) {
        // The argument must be a LanDiscovery.Found for variant 0 and a LinearLayout otherwise; 1
        // fills the paired tab and any other value the LAN tab.
        switch (variant) {
            case 0: return com.sysano.app.DevicesScreen.addFound(screen,(LanDiscovery.Found) p1);
            case 1: return com.sysano.app.DevicesScreen.fillPairedTab(screen,(LinearLayout) p1);
            default: return com.sysano.app.DevicesScreen.fillLanTab(screen,(LinearLayout) p1);
        }
    }
}
