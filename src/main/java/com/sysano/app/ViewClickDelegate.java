package com.sysano.app;

import android.view.View;

/** Click listener passing the captured {@link #supplier} and the clicked view to a static member of
 *  {@link DeviceView} or {@link Ui}, chosen by {@code variant}. */
public final class ViewClickDelegate implements View.OnClickListener {
    public final int variant;
    public final h4.a_2 supplier;

    /**
     * The supplier is stored uncalled and handed over with the clicked view on each click.
     */
    public ViewClickDelegate(h4.a_2 supplier, int variant) {
        this.variant = variant;
        this.supplier = supplier;
    }

    @Override
    public final void onClick(View v) {
        // Variant 0 goes to DeviceView, 1 to the item-row handler, and any other value to the
        // button handler.
        switch (variant) {
            case 0:
                com.sysano.app.DeviceView.runIconAction(supplier, v);
                return;
            case 1:
                com.sysano.app.Ui.onItemRowClick(supplier, v);
                return;
            default:
                com.sysano.app.Ui.onButtonClick(supplier, v);
                return;
        }
    }
}
