package com.sysafen.adsorb.tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One ad impression: its own id, the ad type and network, and the events recorded on it.
 */
public class ImpressionTracker {

    private final String id = UUID.randomUUID().toString();
    private final String adType;
    private final String network;
    private final List<String> events = new ArrayList<String>();

    public ImpressionTracker(String adType, String network) {
        this.adType = adType;
        this.network = network;
    }

    public String getId() {
        return id;
    }

    public String getAdType() {
        return adType;
    }

    public String getNetwork() {
        return network;
    }

    public List<String> getEvents() {
        return events;
    }
}
