/*
 * Drives AdController the way an app calls it, under Robolectric. A MockWebServer answers "/ad"
 * with the response each test chooses and records every request body, and the test plays the
 * Android host by opening the ad activity itself. A listener writes each callback into events in
 * order, so each test asserts on that list and on the recorded bodies. Private fields of the
 * controller are reached by reflection to get the loader and the ad view.
 */
package ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;

import ads.core.api.AdConfig;
import ads.core.request.AdLoader;
import com.caramelads.CaramelAdsActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Each job of the SDK through AdController as an app calls it; the test plays the Android host and the browser
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write lists, because the dispatcher adds from the server's threads while the test
     * thread reads.
     */
    private final List<String> adRequests = new CopyOnWriteArrayList<>();
    private final List<String> tracked = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by load before each request; the dispatcher returns it for every "/ad" call until the
     * next load.
     */
    private MockResponse answer;
    /**
     * A plain activity used as the context and as the starter of the ad activity.
     */
    private ActivityController<Activity> host;

    /**
     * Each test gets a fresh server and a fresh host activity.
     */
    @Before
    public void setUp() throws Exception {
        // Routes by path. Anything other than "/ad" is recorded as a tracked event and gets an
        // empty 200.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean ad = request.getPath().equals("/ad");
                (ad ? adRequests : tracked).add(request.getBody().readUtf8());
                return ad ? answer : new MockResponse();
            }
        });
        server.start();
        // Pointing the base URL at the mock server is enough because getApi reads AdConfig again
        // on every call.
        AdConfig.INSTANCE.setBaseUrl(server.url("/").toString());
        host = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 seconds, running main-looper tasks each
     * time so Retrofit callbacks posted there can run. It returns quietly on timeout, so callers
     * assert afterwards.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field has to be declared there
     * and not inherited.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A controller for the host with a listener that records each callback by name.
     */
    private AdController controller(int placement) {
        AdController controller = new AdController(host.get(), "user1", placement);
        controller.setListener(new AdListener() {
            public void onAdClicked() { events.add("clicked"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdFailedToLoad(String message) { events.add("failed: " + message); }
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdOpened() { events.add("opened"); }
            public void onAdRealImpression() { events.add("impression"); }
            public void onAdRefreshRedirect() { events.add("refresh"); }
        });
        return controller;
    }

    /**
     * Waits until either a new event arrives or the loader holds a different response object. The
     * second case covers ad types that report loaded only after their page finishes.
     */
    private void load(AdController controller, MockResponse response) throws Exception {
        answer = response;
        AdLoader loader = (AdLoader) field(controller, "loader");
        int before = events.size();
        Object earlier = loader.response;
        controller.loadAd("unit1");
        idleUntil(() -> events.size() > before || loader.response != earlier);
    }

    /**
     * Example: ad("\"adType\":0") gives
     * {"htmlBody":"<p>ad</p>","adsId":"a1","adUnitId":"u1","adType":0}.
     */
    private static MockResponse ad(String fields) {
        return new MockResponse().setBody("{\"htmlBody\":\"<p>ad</p>\",\"adsId\":\"a1\",\"adUnitId\":\"u1\"," + fields + "}");
    }

    private WebView adView(AdController controller) throws Exception {
        return (WebView) field(field(controller, "launcher"), "adView");
    }

    // The page that the WebView loaded has finished
    private static void finishPage(WebView view) {
        // The test calls the client itself to mark the page finished.
        view.getWebViewClient().onPageFinished(view, "about:blank");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one started
     * activity, and null means none.
     */
    private Intent nextStarted() {
        return shadowOf(host.get()).getNextStartedActivity();
    }

    // The host pauses the app's activity, marking its record as ActivityThread does, and starts the one that the SDK asked for
    // with its intent carried across the system in a Parcel
    private CaramelAdsActivity openAdActivity() throws Exception {
        // The round trip through a Parcel turns Serializable extras into copies, as happens when
        // an intent crosses processes.
        Parcel parcel = Parcel.obtain();
        nextStarted().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Sets the paused flag on each ActivityThread record by reflection before pausing the
        // host.
        for (Object record : ((Map<?, ?>) field(RuntimeEnvironment.getActivityThread(), "mActivities")).values()) {
            Field paused = record.getClass().getDeclaredField("paused");
            paused.setAccessible(true);
            paused.setBoolean(record, true);
        }
        host.pause();
        return Robolectric.buildActivity(CaramelAdsActivity.class, intent).setup().get();
    }

    /**
     * Fragments are matched against the raw JSON text of each tracked body.
     */
    private void awaitTracked(String fragment) throws InterruptedException {
        idleUntil(() -> tracked.stream().anyMatch(body -> body.contains(fragment)));
        assertTrue(fragment + " in " + tracked, tracked.stream().anyMatch(body -> body.contains(fragment)));
    }

    /**
     * Retries refused connections about 200 times at 10 ms, because the local server starts on
     * another thread. Redirects are not followed, so for a non-200 code the Location header is
     * returned instead of a body.
     */
    private static String fetch(String url, int expectedCode) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                assertEquals(expectedCode, connection.getResponseCode());
                if (expectedCode != 200) {
                    return connection.getHeaderField("Location");
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (ConnectException e) {
                if (attempt > 200) throw e;
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void loadSendsTheAdRequestAndReportsLoaded() throws Exception {
        // The second controller is never loaded, and only the first one's listener records events.
        AdController controller = controller(1);
        new AdController(host.get(), "user1", 1);
        load(controller, ad("\"adType\":0"));
        assertEquals(List.of("loaded"), events);
        String request = adRequests.get(0);
        // Each fragment must appear in the first ad request body.
        for (String expected : new String[] {"\"unitKey\":\"unit1\"", "\"requestMode\":0", "\"packageName\":\"" + host.get().getPackageName() + "\"", "\"userId\":\"user1\"", "\"source\":\"0\"", "\"osName\":\"Android\"", "\"screenWidth\":", "\"sessionId\":", "\"advertisingId\":"}) {
            assertTrue(expected + " in " + request, request.contains(expected));
        }
    }

    @Test
    public void loadFailuresReachTheListener() throws Exception {
        // Three failures in turn: an HTTP 500, a 200 whose body lacks htmlBody, and a server that
        // is down.
        load(controller(1), new MockResponse().setResponseCode(500));
        load(controller(1), new MockResponse().setBody("{\"adsId\":\"a1\"}"));
        // With the server shut down the request cannot connect; tearDown then shuts it down a
        // second time.
        server.shutdown();
        load(controller(1), ad("\"adType\":0"));
        assertEquals("failed: response code=500", events.get(0));
        assertEquals("failed: response code=200", events.get(1));
        assertTrue(events.get(2), events.get(2).startsWith("failed: Failed to connect"));
    }

    @Test
    public void preloadedAdIsLoadedOnceItsPageFinishes() throws Exception {
        AdController controller = controller(1);
        load(controller, ad("\"adType\":1"));
        WebView view = adView(controller);
        assertEquals(List.of(), events);
        finishPage(view);
        finishPage(view);
        assertEquals(List.of("loaded"), events);

        controller.show();
        ViewGroup frame = openAdActivity().getWindow().getDecorView().findViewWithTag("caramelAdsFrame");
        idleUntil(() -> frame.getChildCount() == 2);
        assertEquals(view, frame.getChildAt(0));
        // The impression follows opened at once, because the page had finished before show.
        assertEquals(List.of("loaded", "opened", "impression"), events);
    }

    @Test
    public void dataCallbackGetsTheAdDataAndThePageTurnsWhite() throws Exception {
        AdController controller = controller(1);
        List<Object> data = new ArrayList<>();
        controller.setDataCallback((title, body, imageUrl, adsId, rating, screenWidth, screenHeight, adUnitId, htmlBody) ->
                data.addAll(List.of(title, body, imageUrl, adsId, rating, screenWidth > 0, screenHeight > 0, adUnitId, htmlBody)));
        load(controller, new MockResponse().setBody("{\"htmlBody\":\"<body bgcolor=\\\"#000000\\\">ad</body>\",\"adType\":0,\"adTitle\":\"T\",\"adBody\":\"B\",\"adImageUrl\":\"http://img\",\"adsId\":\"a1\",\"adRating\":4.5,\"adUnitId\":\"u1\"}"));
        assertEquals(List.of("T", "B", "http://img", "a1", 4.5f, true, true, "u1", "<body bgcolor=\"#000000\">ad</body>"), data);
        assertEquals("<body bgcolor=\"#ffffff\">ad</body>", ((AdLoader) field(controller, "loader")).getHtmlBody());
    }

    @Test
    public void inAppAdOpensInTheAdActivityAndReportsItsEvents() throws Exception {
        AdController controller = controller(1);
        load(controller, ad("\"adType\":0"));
        controller.show();
        CaramelAdsActivity activity = openAdActivity();
        ViewGroup frame = activity.getWindow().getDecorView().findViewWithTag("caramelAdsFrame");
        idleUntil(() -> frame.getChildCount() == 2);
        WebView view = adView(controller);
        assertEquals(view, frame.getChildAt(0));
        assertEquals("<p>ad</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(List.of("loaded", "opened"), events);

        finishPage(view);
        // True means the WebView did not load the URL; it went to an outside activity instead.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "https://advertiser.test/"));
        assertEquals("https://advertiser.test/", nextStarted().getDataString());
        // Advancing the main looper by 3 seconds also moves SystemClock, so the stored time on
        // screen is at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Child 1 is the close button added after the ad view.
        frame.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("loaded", "opened", "impression", "clicked", "closed"), events);
        long onScreen = activity.getSharedPreferences("CaramelCloseTime", Activity.MODE_PRIVATE).getLong("timeBeforeClose", 0);
        assertTrue(onScreen >= 3000);
        // The last fragment spans two keys, so it also depends on the order in which the
        // serializer writes them.
        for (String code : new String[] {"{\"adUnitId\":\"u1\"}", "\"event\":0", "\"event\":10", "\"event\":2", "\"closeTime\":\"" + onScreen + "\",\"event\":1"}) {
            awaitTracked(code);
        }

        // After the ad has closed, show starts no activity.
        controller.show();
        assertNull(nextStarted());

        load(controller, ad("\"adType\":0"));
        controller.show();
        ViewGroup next = openAdActivity().getWindow().getDecorView().findViewWithTag("caramelAdsFrame");
        idleUntil(() -> next.getChildCount() == 2);
        assertEquals(adView(controller), next.getChildAt(0));
    }

    @Test
    public void adOfTypeTwoOpensTheActivityWhenItsPageIsReady() throws Exception {
        AdController controller = controller(1);
        load(controller, ad("\"adType\":2"));
        controller.show();
        assertNull(nextStarted());
        finishPage(adView(controller));
        finishPage(adView(controller));
        ViewGroup frame = openAdActivity().getWindow().getDecorView().findViewWithTag("caramelAdsFrame");
        idleUntil(() -> frame.getChildCount() == 2);
        assertEquals(adView(controller), frame.getChildAt(0));
        assertEquals(List.of("loaded", "opened", "impression"), events);
        // Every timer that polls for the activity stops once the view is attached
        BooleanSupplier stopped = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Timer-"));
        idleUntil(stopped);
        assertTrue(stopped.getAsBoolean());
    }

    @Test
    public void inBrowserAdIsServedLocallyAndRedirectsWhenRefreshed() throws Exception {
        AdController controller = controller(2);
        load(controller, ad("\"inBrowser\":true,\"redirectUrl\":\"https://advertiser.test/landing\""));
        controller.show();
        String url = nextStarted().getDataString();
        assertEquals("http://localhost:9000/", url);
        assertEquals("<p>ad</p>", fetch(url, 200));
        // The second fetch gets the 302 and, through the listener, the refresh event and tracked
        // event 11.
        assertEquals("https://advertiser.test/landing", fetch(url, 302));
        idleUntil(() -> events.size() == 3);
        assertEquals(List.of("loaded", "opened", "refresh"), events);
        awaitTracked("\"event\":11");
    }

    @Test
    public void inBrowserUrlBodyIsRedirectedToOrOpenedDirectly() throws Exception {
        AdController controller = controller(2);
        load(controller, new MockResponse().setBody("{\"htmlBody\":\"https://advertiser.test/\",\"inBrowser\":true}"));
        controller.show();
        String url = nextStarted().getDataString();
        assertTrue(fetch(url, 200).contains("window.location=\"https://advertiser.test/\""));
        // Requesting the page again ends the first local server's loop and frees its port.
        fetch(url, 302);
        idleUntil(() -> events.contains("refresh"));

        controller = controller(2);
        load(controller, new MockResponse().setBody("{\"htmlBody\":\"https://advertiser.test/\",\"inBrowser\":true,\"useDirectUrl\":true}"));
        controller.show();
        assertEquals("https://advertiser.test/", nextStarted().getDataString());
    }
}
