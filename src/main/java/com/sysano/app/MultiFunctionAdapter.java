package com.sysano.app;

import java.io.File;
import java.util.Map;

/**
 * Both methods switch on the same kind, so an instance routes as intended from only one of them.
 */
public final class MultiFunctionAdapter implements h4.l_2, i1.l_2, t2.y_2 {

    @Override
    public Object c(Object object) {
        switch (kind) {
            case 0:
                return HomesScreen.ratioText((z3.b_2) object);
            case 1:
                return InboxScreen.fileSignature((File) object);
            case 2:
                return MsgViews.signatureText((Msg) object);
            case 3:
                return RemoteShares.shareSig((ShareRepository.Share) object);
            case 4:
                return RemoteShares.hexByte((Byte) object);
            case 5:
                return TransfersScreen.transferSignature((Transfer) object);
            // Kind 6 and any value from 7 up format a progress map entry.
            default:
                return TransfersScreen.progressEntryText((Map.Entry) object);
        }
    }

    @Override
    public void a(i1.k_2 target, i1.m_2 input) {
        switch (kind) {
            case 7:
                target.b(input);
                return;
            case 8:
                target.f(input);
                return;
            case 9:
                target.a(input);
                return;
            case 10:
                target.c();
                return;
            // Kinds 0-6 and 11 or more all reach d() here.
            default:
                target.d();
        }
    }

    // Kinds 0-6 are used by c(Object), the others by a(k_2, m_2)
    public final int kind;

    public MultiFunctionAdapter(int kind) {
        this.kind = kind;
    }
}
