/*
 * Captures a JSONObject, a Controls, a name and a ShareRepository.Share. On invoke it forwards all
 * four, plus the incoming value, to one of three Controls static methods chosen by the selector.
 */
package com.sysano.app;

import org.json.JSONObject;

public final class ControlsCallback implements m4.l_2 {
    public final JSONObject json;
    public final Controls controls;
    public final String name;
    public final ShareRepository.Share share;
    public final int kind;

    public ControlsCallback(JSONObject json, Controls controls, String name,
                     ShareRepository.Share share, int kind) {
        this.kind = kind;
        this.json = json;
        this.controls = controls;
        this.name = name;
        this.share = share;
    }

    @Override
    public final Object invoke(Object v) {
        switch (kind) {
            case 0: return Controls.d(json, controls, name, share, (String) v);
            // Only this branch expects a Boolean; the other two cast the value to String, so a
            // mismatched value throws ClassCastException.
            case 1: return Controls.n(json, controls, name, share, (Boolean) v);
            default: return Controls.a(json, controls, name, share, (String) v);
        }
    }
}
