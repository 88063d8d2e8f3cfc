/*
 * Posts ad events to the server's track endpoint. Both track methods build a JSON map and pass it
 * to send, which builds a fresh API, enqueues the call and ignores the outcome.
 */
package ads.core.api;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Reports ad events to the ad server, fire and forget
public final class AdTracker {

    public static void track(int event, AdResponse response) {
        Map<String, Object> body = new HashMap<>();
        body.put("event", event);
        body.put("adsId", response.getAdsId());
        body.put("adUnitId", response.getAdUnitId());
        // Null until the response's close time is set.
        body.put("closeTime", response.getCloseTime());
        send(body);
    }

    public static void trackAdUnit(String adUnitId) {
        Map<String, Object> body = new HashMap<>();
        body.put("adUnitId", adUnitId);
        send(body);
    }

    private static void send(Map<String, Object> body) {
        // enqueue returns at once and the call runs on OkHttp's threads. Both callbacks are empty,
        // so a failed event is neither retried nor reported.
        AdRequestFactory.Companion.getInstance().getApi().track(body).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }
}
