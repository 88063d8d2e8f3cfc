package ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import ads.core.api.AdTracker;
import ads.core.request.AdLoader;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

public class AdListenerWrapper implements AdListener, Serializable {
    private static Context context;
    private static AdLoader loader;
    private static AdListener listener;

    public AdListenerWrapper(Context context, AdListener listener, AdLoader loader) {
        AdListenerWrapper.context = context;
        AdListenerWrapper.listener = listener;
        AdListenerWrapper.loader = loader;
    }

    public AdLoader getLoader() {
        return loader;
    }

    @Override
    public void onAdClicked() {
        try {
            listener.onAdClicked();
            AdTracker.track(2, loader.response);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClosed() {
        try {
            listener.onAdClosed();
            SharedPreferences prefs = context.getSharedPreferences("CaramelCloseTime", 0);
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
            listener.onAdOpened();
            AdTracker.track(0, loader.response);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdRealImpression() {
        try {
            listener.onAdRealImpression();
            AdTracker.track(10, loader.response);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdRefreshRedirect() {
        try {
            listener.onAdRefreshRedirect();
            AdTracker.track(11, loader.response);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
