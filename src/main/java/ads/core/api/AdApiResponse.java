/*
 * Holds the fields of one ad response as Gson fills them from the JSON body, where each key
 * matches a field name. The fields are read only through the getters, and a key missing from the
 * JSON leaves its field at the Java default.
 */
package ads.core.api;

// The ad server's answer to an ad request, read with Gson
public final class AdApiResponse {
    private String htmlBody;
    private String adUnitId;
    private String userAgent;
    /**
     * Booleans default to false when their key is absent, so an answer without "inBrowser" is
     * handled as an in-app ad.
     */
    private boolean inBrowser;
    /**
     * Stays 0 when the answer carries no timeout.
     */
    private int timeout;
    private String redirectUrl;
    private boolean allowInternalRedirects;
    private String resLogUrl;
    private String addrLogUrl;
    private String adsId;
    /**
     * Boxed, so an absent "adType" stays null rather than becoming 0, and callers can tell "no
     * type" from type 0.
     */
    private Integer adType;
    private boolean useDirectUrl;
    private String adTitle;
    private String adBody;
    private String adImageUrl;
    /**
     * Read as a float, so a JSON value of 4.5 comes back as 4.5f.
     */
    private float adRating;

    public String getHtmlBody() {
        return htmlBody;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isInBrowser() {
        return inBrowser;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean allowsInternalRedirects() {
        return allowInternalRedirects;
    }

    public String getResLogUrl() {
        return resLogUrl;
    }

    public String getAddrLogUrl() {
        return addrLogUrl;
    }

    public String getAdsId() {
        return adsId;
    }

    public Integer getAdType() {
        return adType;
    }

    public boolean isUseDirectUrl() {
        return useDirectUrl;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdBody() {
        return adBody;
    }

    public String getAdImageUrl() {
        return adImageUrl;
    }

    public float getAdRating() {
        return adRating;
    }
}
