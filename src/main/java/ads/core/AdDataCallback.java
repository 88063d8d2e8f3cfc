/*
 * Callback that hands an app a loaded ad's fields and the screen size.
 */
package ads.core;

public interface AdDataCallback {
    void onResponseData(String title, String body, String imageUrl, String adsId, float rating, int screenWidth, int screenHeight, String adUnitId, String htmlBody);
}
