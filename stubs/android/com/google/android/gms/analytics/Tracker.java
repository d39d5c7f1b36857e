// Stand-in for Google Analytics' Tracker: keeps its screen name and the last hit it was given,
// sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Keeps the hit as lastHit and sends nothing in this stub, while the library's send dispatches
     * the hit.
     */
    public void send(Map<String, String> params) {
        final Map<String, String> hit = new HashMap<>(params);
        hit.put("tid", trackingId);
        if (screenName != null) {
            hit.put("cd", screenName);
        }
        lastHit = hit;
    }
}
