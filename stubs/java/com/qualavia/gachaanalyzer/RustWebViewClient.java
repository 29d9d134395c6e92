// Stand-in for wry's generated web view client: only the script hand-off the plugin calls.
package com.qualavia.gachaanalyzer;

import android.webkit.WebView;

public final class RustWebViewClient {
    private RustWebViewClient() {}

    public static void evaluateScript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }
}
