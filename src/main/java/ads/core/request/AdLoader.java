/*
 * Requests an ad over Retrofit, stores the response fields, and decides how to announce the
 * result. loadAd sends at once when AdSdk is initialized, or initializes it first and sends from
 * its callback. On HTTP 200 with a body and non-null HTML, the ad is marked ready. In-browser ads
 * and types other than 1 report onAdLoaded. Type 1 instead has the launcher prepare and dispatch
 * mode 1 at once, so the load is reported when the activity is ready. Any other outcome reports
 * onAdFailedToLoad.
 */
package ads.core.request;

import android.content.Context;
import android.os.Build;

import ads.core.AdActivityLauncher;
import ads.core.AdDataCallback;
import ads.core.AdListenerWrapper;
import ads.core.api.AdApiResponse;
import ads.core.api.AdConfig;
import ads.core.api.AdRequestFactory;
import ads.core.api.AdResponse;
import ads.core.sdk.AdSdk;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class AdLoader {
   private final Context context;
   private AdListenerWrapper listener;
   /**
    * Set by init; prepare reads the intent extras from it, and AdController passes this same
    * loader.
    */
   private AdLoader parentLoader;
   private AdActivityLauncher launcher;
   /**
    * Cleared when a request starts, set on a usable response, and cleared again by
    * AdController.show.
    */
   private boolean adReady;
   private AdDataCallback dataCallback;
   @Nullable
   private String adUnitId;
   @Nullable
   private String htmlBody;
   private boolean inBrowser;
   @Nullable
   private String userAgent;
   private int timeout;
   @Nullable
   private String addrLogUrl;
   @Nullable
   private String resLogUrl;
   @Nullable
   private String redirectUrl;
   private boolean allowInternalRedirects;
   private final int placement;
   @Nullable
   private Integer adType;
   @Nullable
   private String adsId;
   private boolean useDirectUrl;
   /**
    * Read by AdListenerWrapper for tracking; null until the first successful response.
    */
   public AdResponse response;

   public AdLoader(@NotNull Context context, @NotNull String userID, int placement) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(userID, "userID");
      this.context = context;
      this.placement = placement;
      this.adType = 0;
      // AdConfig is a shared singleton, so the most recently constructed loader's package and user
      // id apply to all requests.
      AdConfig config = AdConfig.INSTANCE;
      String packageName = context.getPackageName();
      Intrinsics.checkNotNullExpressionValue(packageName, "context.packageName");
      config.setPackageName(packageName);
      config.setUserId(userID);
      config.setSource("0");
   }

   public static final AdListenerWrapper getListener(AdLoader loader) {
      return loader.listener;
   }

   public static final void callRequest(AdLoader loader, String unitKey, int requestMode) {
      loader.sendRequest(unitKey, requestMode);
   }

   private final void sendRequest(String unitKey, int requestMode) {
      // Clearing readiness first keeps show from using the previous ad while this request is in
      // flight.
      this.adReady = false;
      AdRequestFactory factory = AdRequestFactory.Companion.getInstance();
      AdSdk sdk = AdSdk.INSTANCE;
      int screenWidth = sdk.getScreenWidth();
      int screenHeight = sdk.getScreenHeight();
      String language = sdk.getLanguage();
      int placement = this.placement;
      String deviceModel = sdk.getDeviceModel();
      String appName = sdk.getAppName();
      String carrier = sdk.getCarrier();
      String osName = sdk.getOsName();
      String deviceId = sdk.getDeviceId();
      String timezone = sdk.getTimezone();
      String advertisingId = sdk.getAdvertisingId();
      String sessionId = sdk.getSessionId();
      String buildId = Build.ID;
      Intrinsics.checkNotNullExpressionValue(buildId, "Build.ID");
      String release = Build.VERSION.RELEASE;
      Intrinsics.checkNotNullExpressionValue(release, "Build.VERSION.RELEASE");
      factory.createRequest(unitKey, screenWidth, screenHeight, language, placement, deviceModel, appName, carrier, osName, deviceId, timezone, advertisingId, sessionId, buildId, release, sdk.getSdkVersion(), requestMode).enqueue(new Callback<AdApiResponse>() {
         @Override
         public void onFailure(@NotNull Call<AdApiResponse> call, @NotNull Throwable t) {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(t, "t");
            // The listener, launcher and parent come from init; without it they are null and these
            // paths are skipped.
            AdListenerWrapper wrapper = AdLoader.getListener(AdLoader.this);
            if (wrapper != null) {
               String localizedMessage = t.getLocalizedMessage();
               // A null message becomes the literal "null" because the wrapper's parameter is
               // marked not-null.
               wrapper.onAdFailedToLoad(localizedMessage == null ? "null" : localizedMessage);
            }
         }

         @Override
         public void onResponse(@NotNull Call<AdApiResponse> call, @NotNull Response<AdApiResponse> response) {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(response, "response");
            // Only 200 counts: a 204, or a 200 with no body or no HTML, falls through to the
            // failure report, for example "response code=204".
            if (response.code() == 200) {
               AdApiResponse responseData = response.body();
               if (responseData != null) {
                  AdLoader.this.setHtmlBody(responseData.getHtmlBody());
                  AdLoader.this.setAdUnitId(responseData.getAdUnitId());
                  AdLoader.this.setUserAgent(responseData.getUserAgent());
                  AdLoader.this.setInBrowser(responseData.isInBrowser());
                  AdLoader.this.setTimeout(responseData.getTimeout());
                  AdLoader.this.setRedirectUrl(responseData.getRedirectUrl());
                  AdLoader.this.setAllowInternalRedirects(responseData.allowsInternalRedirects());
                  AdLoader.this.setResLogUrl(responseData.getResLogUrl());
                  AdLoader.this.setAddrLogUrl(responseData.getAddrLogUrl());
                  AdLoader.this.setAdsId(responseData.getAdsId());
                  AdLoader.this.setAdType(responseData.getAdType());
                  AdLoader.this.setUseDirectUrl(responseData.isUseDirectUrl());
                  // The response is stored before readiness is announced, so tracking on later
                  // events can read it.
                  AdLoader.this.setResponse(new AdResponse(responseData));
                  if (AdLoader.this.getHtmlBody() != null) {
                     AdLoader.this.setAdReady(true);
                     AdListenerWrapper wrapper;
                     if (AdLoader.this.isInBrowser()) {
                        wrapper = AdLoader.getListener(AdLoader.this);
                        if (wrapper != null) {
                           wrapper.onAdLoaded();
                        }
                     } else {
                        Integer type = AdLoader.this.getAdType();
                        if (type != null && type.intValue() == 1) {
                           AdActivityLauncher launcher = AdLoader.getLauncher(AdLoader.this);
                           if (launcher != null) {
                              // The launcher copies the HTML into its extras here, before the
                              // background switch further down.
                              launcher.prepare(AdLoader.getParentLoader(AdLoader.this), AdLoader.getListener(AdLoader.this));
                           }

                           AdActivityLauncher dispatchLauncher = AdLoader.getLauncher(AdLoader.this);
                           if (dispatchLauncher != null) {
                              dispatchLauncher.dispatch(1);
                           }
                        } else {
                           wrapper = AdLoader.getListener(AdLoader.this);
                           if (wrapper != null) {
                              wrapper.onAdLoaded();
                           }
                        }
                     }

                     // The background switch below runs only when a data callback is set, and
                     // after it was called, so the callback and any type-1 extras keep the
                     // original body.
                     if (AdLoader.getDataCallback(AdLoader.this) != null) {
                        AdDataCallback callback = AdLoader.getDataCallback(AdLoader.this);
                        if (callback != null) {
                           AdSdk sdk = AdSdk.INSTANCE;
                           callback.onResponseData(responseData.getAdTitle(), responseData.getAdBody(), responseData.getAdImageUrl(), responseData.getAdsId(), responseData.getAdRating(), sdk.getScreenWidth(), sdk.getScreenHeight(), AdLoader.this.getAdUnitId(), AdLoader.this.getHtmlBody());
                        }

                        // Switches the page background from black to white
                        String body = AdLoader.this.getHtmlBody();
                        if (body != null) {
                           AdLoader.this.setHtmlBody(StringsKt.replace(body, "<body bgcolor=\"#000000\">", "<body bgcolor=\"#ffffff\">", false));
                        }
                     }

                     // Returning here skips the failure report that follows.
                     return;
                  }
               }
            }

            AdListenerWrapper wrapper = AdLoader.getListener(AdLoader.this);
            if (wrapper != null) {
               wrapper.onAdFailedToLoad("response code=" + response.code());
            }

         }
      });
   }

   public static final AdDataCallback getDataCallback(AdLoader loader) {
      return loader.dataCallback;
   }

   public static final AdActivityLauncher getLauncher(AdLoader loader) {
      return loader.launcher;
   }

   public static final AdLoader getParentLoader(AdLoader loader) {
      return loader.parentLoader;
   }

   public final void setResLogUrl(@Nullable String resLogUrl) {
      this.resLogUrl = resLogUrl;
   }

   public final boolean isInBrowser() {
      return this.inBrowser;
   }

   @Nullable
   public final Integer getAdType() {
      return this.adType;
   }

   public final void setUserAgent(@Nullable String userAgent) {
      this.userAgent = userAgent;
   }

   @Nullable
   public final String getAdUnitId() {
      return this.adUnitId;
   }

   @Nullable
   public final String getResLogUrl() {
      return this.resLogUrl;
   }

   public final int getTimeout() {
      return this.timeout;
   }

   @Nullable
   public final String getUserAgent() {
      return this.userAgent;
   }

   public final boolean allowsInternalRedirects() {
      return this.allowInternalRedirects;
   }

   public final boolean isAdReady() {
      return this.adReady;
   }

   @Nullable
   public final String getAddrLogUrl() {
      return this.addrLogUrl;
   }

   public final void setTimeout(int timeout) {
      this.timeout = timeout;
   }

   public final void setDataCallback(@Nullable AdDataCallback dataCallback) {
      this.dataCallback = dataCallback;
   }

   /**
    * Overwrites adType too, so calling init after a response replaces the server's type.
    */
   public final void init(@NotNull AdActivityLauncher launcher, @NotNull AdLoader loader, @NotNull AdListenerWrapper listener, int adType) {
      Intrinsics.checkNotNullParameter(launcher, "launcher");
      Intrinsics.checkNotNullParameter(loader, "loader");
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.parentLoader = loader;
      this.launcher = launcher;
      this.listener = listener;
      this.adType = adType;
   }

   public final void setResponse(@NotNull AdResponse response) {
      Intrinsics.checkNotNullParameter(response, "<set-?>");
      this.response = response;
   }

   public final void setAdType(@Nullable Integer adType) {
      this.adType = adType;
   }

   public final void setAddrLogUrl(@Nullable String addrLogUrl) {
      this.addrLogUrl = addrLogUrl;
   }

   public final void setUseDirectUrl(boolean useDirectUrl) {
      this.useDirectUrl = useDirectUrl;
   }

   @Nullable
   public final String getAdsId() {
      return this.adsId;
   }

   public final void setAdsId(@Nullable String adsId) {
      this.adsId = adsId;
   }

   public final void loadAd(@NotNull final String unitKey, final int requestMode) {
      Intrinsics.checkNotNullParameter(unitKey, "unitKey");

      // Only exceptions thrown synchronously are caught and printed; failures in the network
      // callbacks go through the listener instead.
      try {
         AdSdk sdk = AdSdk.INSTANCE;
         if (sdk.isInitialized()) {
            this.sendRequest(unitKey, requestMode);
         } else {
            sdk.init(this.context, this.placement, new AdSdk.AdSdkInitCallback() {
               @Override
               public void onInitialized() {
                  // Runs once the SDK reports initialization and sends the same unit key and mode.
                  AdLoader.callRequest(AdLoader.this, unitKey, requestMode);
               }
            });
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void setInBrowser(boolean inBrowser) {
      this.inBrowser = inBrowser;
   }

   @Nullable
   public final String getRedirectUrl() {
      return this.redirectUrl;
   }

   public final void setRedirectUrl(@Nullable String redirectUrl) {
      this.redirectUrl = redirectUrl;
   }

   public final void setAdReady(boolean adReady) {
      this.adReady = adReady;
   }

   @Nullable
   public final String getHtmlBody() {
      return this.htmlBody;
   }

   public final void setHtmlBody(@Nullable String htmlBody) {
      this.htmlBody = htmlBody;
   }

   public final void setAllowInternalRedirects(boolean allowInternalRedirects) {
      this.allowInternalRedirects = allowInternalRedirects;
   }

   public final void setAdUnitId(@Nullable String adUnitId) {
      this.adUnitId = adUnitId;
   }

   public final boolean isUseDirectUrl() {
      return this.useDirectUrl;
   }
}
