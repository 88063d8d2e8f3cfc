/*
 * WebView that renders an ad's HTML, taken from an extras bundle, with JavaScript on and the given
 * controller as its client.
 */
package com.caramelads;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import ads.core.AdListenerWrapper;

public class AdView extends WebView {
    public AdView(Context context) {
        super(context);
    }

    public void load(AdWebController controller, Bundle extras, AdListenerWrapper callback) {
        setWebViewClient(controller);
        getSettings().setJavaScriptEnabled(true);
        // When "uaWebView" is missing, the WebView keeps its default user agent.
        String userAgent = extras.getString("uaWebView");
        if (userAgent != null) {
            getSettings().setUserAgentString(userAgent);
        }
        // The base URL is null, so relative links in the HTML have nothing to resolve against.
        loadDataWithBaseURL(null, extras.getString("htmlBody"), "text/html", "UTF-8", null);
    }
}
