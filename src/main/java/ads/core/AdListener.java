/*
 * Callbacks an app implements to follow an ad's load, display, click and close.
 */
package ads.core;

public interface AdListener {
    void onAdClicked();
    void onAdClosed();
    void onAdFailedToLoad(String message);
    void onAdLoaded();
    void onAdOpened();
    void onAdRealImpression();
    void onAdRefreshRedirect();
}
