/*
 * Starts the ad activity and places an AdView in the resumed activity's frame, following one of
 * three launch modes. prepare must run first. It fills the intent extras from an AdLoader, stores
 * the listener wrapper, resets the per-ad flags and builds a fresh AdView and AdWebController.
 * dispatch then loads the view and installs an activity callback that either attaches at once,
 * reports the load once, or attaches when the activity is ready. scheduleAttach starts the
 * activity at most once per prepared ad and polls on the main thread until the view is attached.
 */
package ads.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.caramelads.ActivityCallback;
import com.caramelads.AdFrameLayout;
import com.caramelads.AdView;
import com.caramelads.AdWebController;
import com.caramelads.CaramelAdsActivity;

import ads.core.request.AdLoader;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdActivityLauncher {
    /**
     * Values accepted by dispatch: AdLoader passes 1 right after a load, and AdController passes
     * the loader's ad type, so 0 or 2 there.
     */
    private final int modeOpen = 0;
    private final int modeLoaded = 1;
    private final int modeOpenWhenReady = 2;
    private Context context;
    private AdLoader loader;
    private Intent intent;
    private AdWebController webController;
    private AdView adView;
    /**
     * True once the activity has been started for the current ad, so repeated scheduleAttach calls
     * start it only once; prepare clears it.
     */
    private boolean launched;
    private AdListenerWrapper callback;
    /**
     * Set by the polling task after the view is placed; it makes every running poller cancel its
     * timer.
     */
    private boolean viewAttached;
    /**
     * Makes onAdLoaded fire at most once per prepared ad, even if onActivityReady is signalled
     * again.
     */
    private boolean loadNotified;

    public AdActivityLauncher(Context context, AdLoader loader) {
        this.context = context;
        this.loader = loader;
        // One intent is reused for every ad; prepare overwrites its extras each time.
        intent = new Intent(context, CaramelAdsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        launched = false;
        viewAttached = false;
        loadNotified = false;
    }

    // Finds the first non-paused activity through the hidden ActivityThread records
    private Activity findCurrentActivity()
    {
        try
        {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            // A null map, or any reflection failure such as a renamed field or a bad cast, ends in
            // null.
            if (activities == null) return null;
            // When several records are not paused, the map's iteration order decides which
            // activity is returned.
            for(Object activityRecord : activities.values())
            {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord))
                {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
            return null;
        }
        catch(Exception e)
        {
        }
        return null;
    }



    private void attachAdView(View decorView, AdView adView) {

        AdFrameLayout frame = decorView.findViewWithTag("caramelAdsFrame");

        // The ad is added only while the frame holds its single original child, so a second call
        // finds two children and does nothing; the original child is then raised above the ad.
        if (frame.getChildCount() == 1) {
            frame.addView(adView);
            adView.invalidate();
            frame.getChildAt(0).bringToFront();
        }
    }

    /**
     * Mode 0 starts the activity and polling before loading. Mode 1 loads and reports onAdLoaded
     * when the activity signals ready. Mode 2 defers the launch and attach to that signal. Any
     * other value does nothing. adView, webController and callback must come from an earlier
     * prepare.
     */
    public void dispatch(int launchMode) {

        switch (launchMode) {

            case modeOpen:

                scheduleAttach();
                adView.load(webController, intent.getExtras(), callback);
                webController.setActivityCallback(new ActivityCallback() {
                    @Override
                    public void onActivityReady() {}
                });

                break;

            case modeLoaded:

                adView.load(webController, intent.getExtras(), callback);
                webController.setActivityCallback(new ActivityCallback() {
                    @Override
                    public void onActivityReady() {
                        try {
                            if (!loadNotified) {
                                callback.onAdLoaded();
                                loadNotified = true;
                            }

                        } catch(NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });

                break;

            case modeOpenWhenReady:

                adView.load(webController, intent.getExtras(), callback);
                webController.setActivityCallback(new ActivityCallback() {
                    @Override
                    public void onActivityReady() {
                        scheduleAttach();

                    }
                });

                break;

            default:
        }
    }

    public void scheduleAttach() {

        // A controller that already reports ready gets no launch and no new poller.
        if (webController.isReady()) return;

        if (!launched) {
            context.startActivity(intent);
            launched = true;
        }

        // Each call creates its own timer thread, so several calls before attachment run several
        // pollers; each one stops itself once viewAttached is true.
        final Timer attachTimer = new Timer();

        // Polls on the main thread until a resumed activity is available for the ad view
        attachTimer.schedule(new TimerTask() {
            public void run() {
                // The timer runs every 10 ms after a 10 ms delay on its own thread, and views may
                // only be touched on the main looper, so each tick is posted there.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Activity activity = findCurrentActivity();
                        // attach is called on every tick until attachment, even with a null
                        // activity while none is resumed yet.
                        webController.attach(activity);
                        if (activity != null && !viewAttached) {
                            View decorView = activity.getWindow().getDecorView().getRootView();
                            attachAdView(decorView, adView);
                            webController.show(activity);

                            viewAttached = true;
                        }
                        if (viewAttached) {
                            // cancel stops further ticks, and purge drops the cancelled task from
                            // the timer queue.
                            attachTimer.cancel();
                            attachTimer.purge();
                        }
                    }
                });
            }
        }, 10, 10);
    }


    /**
     * The extras are read from the loader argument, not the field, so AdLoader can pass its parent
     * loader. The wrapper goes in as a Serializable under adCallback; see its writeReplace and
     * readResolve.
     */
    public void prepare(AdLoader loader, AdListenerWrapper callback) {

        this.callback = callback;

        intent.putExtra("htmlBody", loader.getHtmlBody());
        intent.putExtra("uaWebView", loader.getUserAgent());
        intent.putExtra("timeout", loader.getTimeout());
        intent.putExtra("inbrowser", loader.isInBrowser());
        intent.putExtra("adsid", loader.getAdsId());
        intent.putExtra("wvInternalRedirects", loader.allowsInternalRedirects());
        intent.putExtra("resLogURL", loader.getResLogUrl());
        intent.putExtra("addrLogURL", loader.getAddrLogUrl());
        intent.putExtra("adCallback", callback);

        // A new ad: its activity is started, its view attached and its load told again
        launched = false;
        viewAttached = false;
        loadNotified = false;
        // The view and controller are rebuilt after the extras are filled, so the controller
        // receives this ad's full bundle.
        adView = new AdView(context);
        webController = new AdWebController(context, intent.getExtras(), callback, loader);
    }
}
