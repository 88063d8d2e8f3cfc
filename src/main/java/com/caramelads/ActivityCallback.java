/*
 * Notified by AdWebController each time the ad page finishes loading.
 */
package com.caramelads;

public interface ActivityCallback {
    void onActivityReady();
}
