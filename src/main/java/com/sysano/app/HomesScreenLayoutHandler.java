/*
 * Binds a HomesScreen to a selector. For selector 0, invoke treats its argument as a Home and
 * calls HomesScreen.n; otherwise it treats it as a LinearLayout for HomesScreen.l, throwing
 * ClassCastException on a mismatch.
 */
package com.sysano.app;

import android.widget.LinearLayout;

public final class HomesScreenLayoutHandler
	implements m4.l_2
{
	
	
	public HomesScreenLayoutHandler(HomesScreen screen, int kind)
	{
		this.kind = kind;
		this.screen = screen;
	}
	

	
	public final HomesScreen screen;
	
	public final int kind;
	
	@Override
	public final Object invoke(Object value)
	{
		switch (kind) {
			case 0: return HomesScreen.n(screen, (Home) value);
			default: return HomesScreen.l(screen, (LinearLayout) value);
		}
	}
}
