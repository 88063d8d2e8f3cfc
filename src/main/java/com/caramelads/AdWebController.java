/*
 * Tracks three flags for an ad page: finished loading, shown, and impression counted. It fires
 * onAdRealImpression once the first two are both true, in whichever order they arrive. A link
 * click is reported, then followed inside the view or sent to an outside app, as the extras
 * decide.
 */
package com.caramelads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ads.core.AdListenerWrapper;
import ads.core.request.AdLoader;
import ads.core.sdk.AdSdk;

// The ad view's client: tells when the page is ready, on screen and clicked
public class AdWebController extends WebViewClient {
    private final Bundle extras;
    private final AdListenerWrapper callback;
    private ActivityCallback activityCallback;
    private Activity activity;
    private boolean pageFinished;
    private boolean shown;
    private boolean impressed;

    /**
     * The context and loader are accepted but not stored.
     */
    public AdWebController(Context context, Bundle extras, AdListenerWrapper callback, AdLoader loader) {
        this.extras = extras;
        this.callback = callback;
    }

    public void setActivityCallback(ActivityCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    /**
     * True only after show, whether or not the page has finished.
     */
    public boolean isReady() {
        return shown;
    }

    public void show(Activity activity) {
        shown = true;
        callback.onAdOpened();
        onImpression();
    }

    // Once, when the page has finished while on screen
    private void onImpression() {
        // Example: show first then finish, and the impression fires at finish; a second
        // onPageFinished finds impressed already true and fires nothing.
        if (shown && pageFinished && !impressed) {
            impressed = true;
            callback.onAdRealImpression();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        pageFinished = true;
        // The activity callback may not have been set, in which case only the flag and the
        // impression check run.
        if (activityCallback != null) {
            activityCallback.onActivityReady();
        }
        onImpression();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        callback.onAdClicked();
        // Returning false lets the WebView load the URL itself.
        if (extras.getBoolean("wvInternalRedirects")) {
            return false;
        }
        // Uses the activity passed to attach as the context, so attach has to be called before a
        // click arrives.
        AdSdk.INSTANCE.openUrl(activity, url);
        return true;
    }
}
