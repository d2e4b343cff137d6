/*
 * Holds three untyped values and a selector; a() casts them for one of four static methods on
 * Controls, DevicesScreen, FolderScreen or HomesScreen and returns that method's result.
 */
package com.sysano.app;

public final class MultiScreenGetter implements m4.a_2
{
	public final Object first;
	public final Object third;
	public final Object second;
	public final int kind;

	public MultiScreenGetter(Object first, Object third, Object second, int kind) {
		this.kind = kind; this.first = first; this.third = third; this.second = second;
	}

	public MultiScreenGetter(ShareRepository.Entry entry, FolderScreen screen, String name)
	{
		// Example: entry e, screen s and name n are stored as first e, third n, second s with
		// selector 2, and a() then calls FolderScreen.n(e, s, n).
		this(entry, name, screen, 2);
	}

	@Override
	public final Object a()
	{
		switch (kind) {
			case 0: return Controls.l((Controls) first, (String) third, (ShareRepository.Share) second);
			case 1: return DevicesScreen.f((DevicesScreen) first, (String) third, (String) second);
			case 2: return FolderScreen.n((ShareRepository.Entry) first, (FolderScreen) second, (String) third);
			default: return HomesScreen.d((Msg) first, (HomesScreen) third, (Home) second);
		}
	}
}
