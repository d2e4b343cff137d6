/*
 * Click listener with no selector: every click calls Controls.o with the captured controls, key,
 * share, JSON object and tag, plus the clicked view.
 */
package com.sysano.app;

import android.view.View;

import org.json.JSONObject;

public final class ControlsClickListener implements View.OnClickListener
{
	public final JSONObject json;
	public final Controls controls;
	public final String key;
	public final ShareRepository.Share share;
	public final String tag;

	/**
	 * The JSON object is the first argument here but the fourth one passed to Controls.o, so both
	 * orders must be kept in step.
	 */
	public ControlsClickListener(JSONObject json, Controls controls, String key,
								 ShareRepository.Share share, String tag)
	{
		this.controls = controls;
		this.key = key;
		this.share = share;
		this.json = json;
		this.tag = tag;
	}

		@Override
		public final void onClick(View view)
		{
			Controls.o(
				this.controls, 
				this.key, 
				this.share, 
				this.json, 
				this.tag, 
				view);
		}
}
