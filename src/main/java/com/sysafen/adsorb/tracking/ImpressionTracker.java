package com.sysafen.adsorb.tracking;

import java.util.UUID;

/**
 * One ad impression: its own id, the ad type and network.
 */
public class ImpressionTracker {

    private final String id = UUID.randomUUID().toString();
    private final String adType;
    private final String network;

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
}
