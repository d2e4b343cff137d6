/*
 * Dialog button listener whose two constructors each fix the selector, so the caller picks the
 * RemoteShares handler through the argument types it passes rather than through a number.
 */
package com.sysano.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class RemoteSharesDialogClick implements DialogInterface.OnClickListener
{

	public RemoteSharesDialogClick(ArrayList list, RemoteShares shares, Browse item, ShareRepository.Entry entry)
	{
		this.kind = 0;
		this.list = list;
		this.shares = shares;
		this.item = item;
		this.entry = entry;
	}

	/**
	 * Takes its values in a different order from the first constructor, and stores a String in
	 * item and a ShareRepository.Share in entry, which is why those fields are typed Object.
	 */
	public RemoteSharesDialogClick(RemoteShares shares, String item, ShareRepository.Share entry, ArrayList list)
	{
		this.kind = 1;
		this.shares = shares;
		this.item = item;
		this.entry = entry;
		this.list = list;
	}


	public final Object entry;
	public final ArrayList list;
	public final Object item;
	public final RemoteShares shares;
	public final int kind;

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (kind) {
			// Arguments are reordered to list, shares, item, entry to match RemoteShares.r.
			case 0: RemoteShares.r(list, shares, (Browse) item, (ShareRepository.Entry) entry, dialog, which); return;
			default: RemoteShares.f(shares, (String) item, (ShareRepository.Share) entry, list, dialog, which); return;
		}
	}
}
