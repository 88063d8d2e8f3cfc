/*
 * Keeps the ad and unit ids copied from an AdApiResponse at construction, plus a close time set
 * later. AdTracker.track sends all three with each event.
 */
package ads.core.api;

// What a tracked event reports about the ad
public final class AdResponse {
    private final String adsId;
    private final String adUnitId;
    /**
     * Null until setCloseTime is called; it is the only field that can change.
     */
    private String closeTime;

    public AdResponse(AdApiResponse response) {
        adsId = response.getAdsId();
        adUnitId = response.getAdUnitId();
    }

    public String getAdsId() {
        return adsId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }
}
