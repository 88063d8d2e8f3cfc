/*
 * Wraps the app's AdListener, forwarding each event; five of the seven events are also reported to
 * AdTracker with the loader's response. The fields are transient, so a plainly deserialized copy
 * would hold none of them. writeReplace and readResolve make a copy read back in the same process
 * resolve to the last instance written, which keeps its context, loader and listener. Every method
 * catches NullPointerException, so a missing listener, loader or response is printed instead of
 * thrown.
 */
package ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import ads.core.api.AdTracker;
import ads.core.request.AdLoader;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

public class AdListenerWrapper implements AdListener, Serializable {
    /**
     * Static, so it is shared by all wrappers in the process and holds only the most recent one
     * written.
     */
    private static AdListenerWrapper sent;
    private transient Context context;
    private transient AdLoader loader;
    private transient AdListener listener;

    public AdListenerWrapper(Context context, AdListener listener, AdLoader loader) {
        this.context = context;
        this.listener = listener;
        this.loader = loader;
    }

    // The ad activity's intent carries this wrapper across the system: the copy read back stands for the one sent last
    private Object writeReplace() {
        sent = this;
        return this;
    }

    private Object readResolve() {
        // With nothing written in this process, the read-back copy is kept with null fields.
        return sent != null ? sent : this;
    }

    public AdLoader getLoader() {
        return loader;
    }

    @Override
    public void onAdClicked() {
        try {
            if (listener != null) listener.onAdClicked();
            // The first argument is the event code sent to the tracker: 2 for a click here.
            AdTracker.track(2, loader.response);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClosed() {
        try {
            if (listener != null) listener.onAdClosed();
            // The stored time defaults to 0 when never written; for example, 4500 is sent as the
            // string "4500".
            SharedPreferences prefs = context.getSharedPreferences("CaramelCloseTime", Context.MODE_PRIVATE);
            long timeViewed = prefs.getLong("timeBeforeClose", 0);
            loader.response.setCloseTime(timeViewed+"");
            AdTracker.track(1, loader.response);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdFailedToLoad(@NotNull String s) {
        try {
            // There is no null check here, so a null listener throws and is caught below.
            listener.onAdFailedToLoad(s);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded() {
        try {
            listener.onAdLoaded();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdOpened() {
        try {
            if (listener != null) listener.onAdOpened();
            AdTracker.track(0, loader.response);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdRealImpression() {
        try {
            if (listener != null) listener.onAdRealImpression();
            AdTracker.track(10, loader.response);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdRefreshRedirect() {
        try {
            if (listener != null) listener.onAdRefreshRedirect();
            AdTracker.track(11, loader.response);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
