/*
 * Public entry point for one placement, owning an AdLoader, an AdActivityLauncher and a listener
 * wrapper. loadAd forwards to the loader. setListener must be called to wire the loader to the
 * launcher and wrapper, because the constructor never calls init. show acts only when the loader
 * reports an ad ready. It then opens the ad in a browser (placement 2), attaches a type-1 ad that
 * was already prepared, or prepares and dispatches the launcher using the ad type as the mode.
 * Finally it clears the ready flag.
 */
package ads.core;

import android.content.Context;

import ads.core.api.AdTracker;
import ads.core.request.AdLoader;
import ads.core.sdk.AdSdk;

import com.caramelads.LocalAdServer;

public class AdController {
    private Context context;
    private AdLoader loader;
    private AdActivityLauncher launcher;
    private AdListenerWrapper listenerWrapper;
    private LocalAdServer localServer;
    private int placement;
    private String customData;
    private AdListener listener;

    public AdController(Context context, String userID, int placement) {

        this.context = context;
        this.placement = placement;

        loader = new AdLoader(context, userID, placement);
        launcher = new AdActivityLauncher(context, loader);
        // listener is still null here, so this wrapper forwards nothing until setListener replaces
        // it.
        listenerWrapper = new AdListenerWrapper(context, listener, loader);

    }


    public void loadAd(String adUnitId) {

        loader.loadAd(adUnitId, 0);

    }

    public void setListener(final AdListener listener) {

        this.listener = listener;

        listenerWrapper = new AdListenerWrapper(context, listener, loader);

        // The loader is passed as its own parent, and its current type is reapplied: 0 before any
        // response, the server's type after one.
        loader.init(launcher, loader, listenerWrapper, loader.getAdType());

    }

    public void setDataCallback(AdDataCallback callback) {
        loader.setDataCallback(callback);
    }


    public void setCustomData(String customData) {

        this.customData = customData;

    }

    public void show() {

        // A fresh wrapper per show carries the current listener into the browser server and the
        // launcher, but the loader keeps the one from setListener.
        listenerWrapper = new AdListenerWrapper(context, listener, loader);

        if (loader.isAdReady()) {

            AdTracker.trackAdUnit(loader.getAdUnitId());

            if (loader.isInBrowser()) {

                // Browser ads open only on placement 2 with a body; otherwise nothing opens, but
                // the ready flag is still cleared below.
                if (placement == 2 && loader.getHtmlBody() != null) {
                    if (!loader.isUseDirectUrl()) {
                        // Direct URLs are wrapped in a redirecting page; the page is served from a local server
                        String htmlBody = loader.getHtmlBody();
                        // A body that is not an http or https URL is served as the page itself.
                        if (!htmlBody.startsWith("http:") && !htmlBody.startsWith("https:")) {
                            localServer = new LocalAdServer(9000, loader.getHtmlBody(), loader.getRedirectUrl(), listenerWrapper);
                        } else {
                            String redirectPage = "<html lang=\"en\"><head><meta name=\"referrer\" content=\"no-referrer\"/><meta charset=\"UTF-8\"><script type=\"text/javascript\">window.location=\"" + loader.getHtmlBody() + "\";</script></head></html>";

                            localServer = new LocalAdServer(9000, redirectPage, loader.getRedirectUrl(), listenerWrapper);
                        }
                        new Thread(() -> localServer.start()).start();

                        // The port reported by the server is used, not the 9000 requested.
                        AdSdk.INSTANCE.openUrl(context, "http://localhost:" + localServer.getPort() + "/");
                    } else
                        AdSdk.INSTANCE.openUrl(context, loader.getHtmlBody());

                    listenerWrapper.onAdOpened();
                }

            } else {

                if (loader.getAdType() == 1) {

                    // A type-1 ad was prepared and dispatched with mode 1 when its response
                    // arrived, so only the launch and attach remain.
                    launcher.scheduleAttach();

                } else {

                    launcher.prepare(loader, listenerWrapper);
                    // The ad type doubles as the dispatch mode: 0 opens at once, 2 opens when the
                    // activity is ready.
                    launcher.dispatch(loader.getAdType());

                }

            }

            // Clearing readiness means a second show needs a new successful load.
            loader.setAdReady(false);

        }

    }

}
