/*
 * Process-wide settings shared through one INSTANCE. AdRequestFactory adds the package name, user
 * id and source to each ad request, and every API it builds reads the server base URL.
 */
package ads.core.api;

public final class AdConfig {
    /**
     * The single shared instance, with no locking. A setter call changes what every later request
     * and API build reads.
     */
    public static final AdConfig INSTANCE = new AdConfig();
    private String packageName;
    private String userId;
    private String source;
    // The ad server that the SDK talks to
    private String baseUrl = "http://localhost:8080/";

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
