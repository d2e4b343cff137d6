package com.sysano.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceView {

	private final MainActivity activity;
	private final String title;
	private final String url;

	public DeviceView(MainActivity activity, String title, String url) {
		Intrinsics.checkNotNullParameter(activity, "activity"); Intrinsics.checkNotNullParameter(title, "title"); Intrinsics.checkNotNullParameter(url, "url");
		this.activity = activity; this.title = title; this.url = url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public final void show() {
		Dialog dlg = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
		Ui u = activity.getU();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(u.col(R.color.hn_bg));
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(u.dp(4), u.dp(4), u.dp(8), u.dp(4));
		WebView wv = new WebView(activity);
		ProgressBar prog = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);

		// Indeterminate, because the page load gives no percentage to show.
		prog.setIndeterminate(true);
		bar.addView(createIconButton(u, R.drawable.ic_back, "device_close", () -> { dlg.dismiss(); return Unit.INSTANCE; }), new LinearLayout.LayoutParams(u.dp(48), u.dp(48)));
		TextView titleLabel = new TextView(activity);
		titleLabel.setText(title); titleLabel.setTextSize(17f); titleLabel.setTextColor(u.col(R.color.hn_ink)); titleLabel.setMaxLines(1);
		// Weight 1 lets the title take the spare width, which pushes the reload button to the
		// right edge.
		bar.addView(titleLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		bar.addView(createIconButton(u, R.drawable.ic_refresh, "device_reload", () -> { wv.reload(); return Unit.INSTANCE; }), new LinearLayout.LayoutParams(u.dp(48), u.dp(48)));
		root.addView(bar);
		root.addView(prog, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, u.dp(3)));
		// CookieManager is process-wide, so this turns cookies on for every WebView in the app,
		// not just this one.
		CookieManager.getInstance().setAcceptCookie(true);
		WebSettings s = wv.getSettings();
		// Media may start without a tap, so device streams can autoplay.
		s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false);
		// Pages lay out at their own wide width and can be pinch-zoomed with no on-screen zoom
		// buttons.
		s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
		s.setAllowFileAccess(false); s.setAllowContentAccess(false);
		wv.setWebViewClient(new WebViewClient() {
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) { Intrinsics.checkNotNullParameter(view, "view"); prog.setVisibility(View.VISIBLE); }
			@Override public void onPageFinished(WebView view, String url) { Intrinsics.checkNotNullParameter(view, "view"); prog.setVisibility(View.GONE); }
			// Only the local endpoint stays in the dialog; other links open externally
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Intrinsics.checkNotNullParameter(view, "view"); Intrinsics.checkNotNullParameter(request, "request");
				String host = request.getUrl().getHost();
				// A URL with no host, such as a data: URL, is cancelled outright.
				if (host == null) return true;
				// Returning false lets the WebView load it in place; the match is exact, so
				// "localhost" is sent out like any other host.
				if (host.equals("127.0.0.1")) return false;
				// If no app can handle the link, the error is ignored and the navigation stays
				// cancelled.
				try { activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) {}
				return true;
			}
		});
		root.addView(wv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		dlg.setContentView(root);
		// Acting only on ACTION_UP handles each press once; returning false when there is no
		// history leaves the dialog's default back handling, which closes it.
		dlg.setOnKeyListener((dialog, keyCode, event) -> { if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && wv.canGoBack()) { wv.goBack(); return true; } return false; });
		dlg.setOnDismissListener(dialog -> { wv.stopLoading(); wv.destroy(); });

		wv.loadUrl(url);
		dlg.show();
		wv.setContentDescription("device_web");
	}

	/**
	 * The button has no background, is tinted with the ink colour, uses the label as its content
	 * description and runs the action on each click.
	 */
	private ImageButton createIconButton(Ui u, int iconRes, String label, Function0<Unit> action) {
		ImageButton b = new ImageButton(activity);
		b.setImageResource(iconRes); b.setBackground(null); b.setContentDescription(label);
		b.setColorFilter(u.col(R.color.hn_ink));
		b.setOnClickListener(v -> action.invoke()); return b;
	}
}
