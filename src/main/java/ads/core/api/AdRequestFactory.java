/*
 * Builds Retrofit calls to the ad server. An ad request and a tracked event are each posted as a
 * JSON map, to "ad" and "track". createRequest puts the device fields it is given and three values
 * from AdConfig into one map and returns a Call that has not run yet, so the caller chooses to
 * enqueue or execute it. Gson parses the replies, and callbacks of enqueued calls are posted to
 * the main thread.
 */
package ads.core.api;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public final class AdRequestFactory {
    public static final Companion Companion = new Companion();
    private static final AdRequestFactory instance = new AdRequestFactory();
    /**
     * One OkHttp client shared by every Retrofit instance that getApi builds, so connections and
     * threads are reused across rebuilds.
     */
    private final OkHttpClient client = new OkHttpClient();

    public interface AdApi {
        @POST("ad")
        Call<AdApiResponse> requestAd(@Body Map<String, Object> request);

        @POST("track")
        Call<Void> track(@Body Map<String, Object> event);
    }

    /**
     * Static access point to the single factory instance.
     */
    public static final class Companion {
        public AdRequestFactory getInstance() {
            return instance;
        }
    }

    // Built against the configured server each time, so that a change of AdConfig's base URL takes effect
    public AdApi getApi() {
        // Main-looper Handler as callback executor: listeners of enqueued calls run on the UI
        // thread and may touch views.
        return new Retrofit.Builder()
                .baseUrl(AdConfig.INSTANCE.getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(AdApi.class);
    }

    /**
     * Nothing is sent here; the returned Call does the network work when the caller runs it.
     */
    public Call<AdApiResponse> createRequest(String unitKey, int screenWidth, int screenHeight, String language, int placement, String deviceModel, String appName, String carrier, String osName, String deviceId, String timezone, String advertisingId, String sessionId, String buildId, String osVersion, String sdkVersion, int requestMode) {
        AdConfig config = AdConfig.INSTANCE;
        Map<String, Object> request = new HashMap<>();
        request.put("unitKey", unitKey);
        request.put("screenWidth", screenWidth);
        request.put("screenHeight", screenHeight);
        request.put("language", language);
        request.put("placement", placement);
        request.put("deviceModel", deviceModel);
        request.put("appName", appName);
        request.put("carrier", carrier);
        request.put("osName", osName);
        request.put("deviceId", deviceId);
        request.put("timezone", timezone);
        request.put("advertisingId", advertisingId);
        request.put("sessionId", sessionId);
        request.put("buildId", buildId);
        request.put("osVersion", osVersion);
        request.put("sdkVersion", sdkVersion);
        request.put("requestMode", requestMode);
        // The three config values are read at call time, so a setter call made before
        // createRequest is reflected in this request.
        request.put("packageName", config.getPackageName());
        request.put("userId", config.getUserId());
        request.put("source", config.getSource());
        // getApi builds a new Retrofit against the current base URL for every request.
        return getApi().requestAd(request);
    }
}
