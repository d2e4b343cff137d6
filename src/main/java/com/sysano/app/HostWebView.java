package com.sysano.app;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows the node's web UI in a WebView. Links that leave 127.0.0.1 open in the device browser.
 */
public final class HostWebView {
    private final MainActivity a;

    public HostWebView(MainActivity a) { this.a = a; }

    private WebView web;

    public WebView getWeb() { return web; }

    /**
     * Setting null stops a pending retry loop at its next tick, because load returns at once while
     * web is null.
     */
    public void setWeb(WebView web) { this.web = web; }

    /**
     * Returns true only when it actually went back a page; false, including when no WebView
     * exists, leaves the back press to the caller.
     */
    public boolean back() {
        if (web == null) return false;
        if (web.canGoBack()) { web.goBack(); return true; }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public View build() {
        FrameLayout f = new FrameLayout(a);
        TextView wait = new TextView(a);
        wait.setText(a.getString(R.string.hero_starting));
        wait.setTextSize(18);
        wait.setTextColor(a.getU().col(R.color.hn_ink));
        wait.setPadding(a.getU().dp(24), a.getU().dp(48), a.getU().dp(24), 0);
        // The wait text is added first, so the WebView added after it sits above it in the
        // FrameLayout.
        f.addView(wait);

        WebView wv = new WebView(a);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(false);
        // the UI is served over loopback; no file/content access needed
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // never scale the page text
        s.setTextZoom(100);
        wv.setWebViewClient(new WebViewClient() {
            // Hides the wait text on every finished page load, not only the first one.
            @Override public void onPageFinished(WebView v, String u) { wait.setVisibility(View.GONE); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // stay on loopback; anything else goes to the device browser
                String h = r.getUrl().getHost();
                // Exact string match: a url whose host is localhost, or that has no host at all,
                // does not match and goes out to openURL.
                if ("127.0.0.1".equals(h)) return false;
                HostBridge.INSTANCE.openURL(r.getUrl().toString());
                // Returning true cancels the load in this WebView.
                return true;
            }
        });
        wv.setWebChromeClient(new WebChromeClient());
        wv.setContentDescription("host_web");
        f.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Stored before load runs, since load does nothing while web is null.
        web = wv;
        load(0);
        return f;
    }

    /** loads the UI url once the service knows it; until then retries every 500 ms. */
    private void load(final int attempt) {
        if (web == null) return;
        String url = HostService.Companion.getUiUrl();
        if (url != null) { web.loadUrl(url); return; }
        // Only on the first attempt, and only while the host_on pref is false, is sharing switched
        // on; later retries just wait.
        if (attempt == 0 && !Store.INSTANCE.prefs(a).getBoolean("host_on", false)) {
            // host not on yet: turn sharing on, then wait for its ui
            a.setSharing(true);
        }
        // Attempt 40 at 500 ms apart is about 20 s: one snack shows the service's last error, or
        // the starting text if there is none, and retrying then continues with no upper limit.
        if (attempt == 40 /* ~20s */) {
            String err = HostService.Companion.getLastError();
            a.snack(err != null ? err : a.getString(R.string.hero_starting));
        }
        a.getUi().postDelayed(() -> load(attempt + 1), 500);
    }
}
