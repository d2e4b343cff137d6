/*
 * One class serves three interfaces from a single selector. a() calls a method of the given
 * receiver. invoke casts its argument according to the selector and passes it to a static method
 * on one of several screen classes.
 */
package com.sysano.app;

import i1.k_2;

import java.io.File;
import java.util.Map;

public final class ObjectCallback
    implements m4.l_2, i1.l_2, u2.y_2
{

	@Override
	public void a(k_2 receiver, i1.m_2 value)
	{
		// Selectors 8 to 11 each reach their own branch here; any other selector, including 0 to
		// 7, calls receiver.d().
		switch (kind) {
			case 8: receiver.b(value); return;
			case 9: receiver.f(value); return;
			case 10: receiver.a(value); return;
			case 11: receiver.c(); return;
			default: receiver.d(); return;
		}
		
	}

	public ObjectCallback(int kind)
	{
		this.kind = kind;
	}

    public final int kind;

	@Override
	public Object invoke(Object value) {
		switch (kind) {
			case 0: return Controls.q((Map.Entry) value);
			case 1: return HomesScreen.f((b4.b_2) value);
			case 2: return InboxScreen.e((File) value);
			case 3: return MsgViews.a((Msg) value);
			case 4: return RemoteShares.n((ShareRepository.Share) value);
			case 5: return RemoteShares.g((Byte) value);
			case 6: return TransfersScreen.k((Transfer) value);
			// Selectors 7 and up, or below 0, land here and cast the value to Map.Entry.
			default: return TransfersScreen.f((Map.Entry) value);
		}
	}

}
