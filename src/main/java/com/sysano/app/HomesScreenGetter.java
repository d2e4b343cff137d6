/*
 * Binds a HomesScreen to a selector; a() returns the result of HomesScreen.m, j or k for selectors
 * 0 to 2 and of HomesScreen.i for any other value.
 */
package com.sysano.app;

public final class HomesScreenGetter
	implements m4.a_2
{
	
	
	public HomesScreenGetter(HomesScreen screen, int kind)
	{
		this.kind = kind;
		this.screen = screen;
	}
	

	
	public final HomesScreen screen;
	
	public final int kind;
	
	@Override
	public final Object a()
	{
		switch (kind) {
			case 0: return HomesScreen.m(screen);
			case 1: return HomesScreen.j(screen);
			case 2: return HomesScreen.k(screen);
			default: return HomesScreen.i(screen);
		}
	}
}
