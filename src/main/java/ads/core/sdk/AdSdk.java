/*
 * Gathers device and app facts once in init and holds them in one shared INSTANCE, whose getters
 * feed each ad request. init has to run before the stored getters are read, because until then
 * they return null or zero. The model, OS name and SDK version are computed or fixed on each call
 * instead. The class also keeps a random advertising id across launches in shared preferences,
 * makes a new session id on each init, and opens URLs in an outside activity.
 */
package ads.core.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

// Device facts that go with every ad request
public final class AdSdk {
    public static final AdSdk INSTANCE = new AdSdk();
    /**
     * Set only at the end of init; no method clears it.
     */
    private boolean initialized;
    private int screenWidth;
    private int screenHeight;
    private String language;
    private String appName;
    private String carrier;
    private String deviceId;
    private String timezone;
    private String advertisingId;
    private String sessionId;

    public interface AdSdkInitCallback {
        void onInitialized();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init(Context context, int placement, AdSdkInitCallback callback) {
        // Pixel sizes of the display in its current orientation, so rotating before init swaps
        // width and height.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        language = Locale.getDefault().getLanguage();
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the carrier is the empty string rather than null.
        carrier = telephony == null ? "" : telephony.getNetworkOperatorName();
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        timezone = TimeZone.getDefault().getID();
        // Google Play services can't be had: the advertising id is a random id kept once
        SharedPreferences prefs = context.getSharedPreferences("AdSdk", Context.MODE_PRIVATE);
        // Reuses the id saved by an earlier init. Only the first init on an install creates one.
        advertisingId = prefs.getString("advertisingId", null);
        if (advertisingId == null) {
            advertisingId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but a later read in the same process already
            // sees the new value.
            prefs.edit().putString("advertisingId", advertisingId).apply();
        }
        // A fresh id on each init, so calling init twice starts a new session.
        sessionId = UUID.randomUUID().toString();
        initialized = true;
        // Runs synchronously on the caller's thread before init returns.
        callback.onInitialized();
    }

    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public String getLanguage() {
        return language;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getAppName() {
        return appName;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getOsName() {
        return "Android";
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSdkVersion() {
        return "1.0";
    }
}
