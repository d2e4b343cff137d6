/*
 * Holds an index, a name, a target and an owner whose type depends on the constructor used. a()
 * passes them to Controls.f for selector 0 and to CoreShareRepository.a otherwise.
 */
package com.sysano.app;

public final class ControlsShareGetter implements m4.a_2 {
    public final int index;
    public final Object owner;
    public final String name;
    public final Object target;
    public final int kind;

    public ControlsShareGetter(int index, Controls owner, String name, ShareRepository.Share target) {
        this.index = index;
        this.owner = owner;
        this.name = name;
        this.target = target;
        this.kind = 0;
    }

    /**
     * Here owner and target are Strings rather than a Controls and a Share, and index comes last;
     * a() casts them back to String for this selector.
     */
    public ControlsShareGetter(String name, String owner, String target, int index) {
        this.index = index;
        this.owner = owner;
        this.name = name;
        this.target = target;
        this.kind = 1;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: return Controls.f(index, (Controls) owner, name, (ShareRepository.Share) target);
            default: return CoreShareRepository.a(name, (String) owner, (String) target, index);
        }
    }
}
