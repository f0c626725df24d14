/*
 * STAND-IN for the ad SDK's AdMarvelReward, not the real SDK. See the README.
 */
package com.admarvel.android.ads;

public class AdMarvelReward {

    private final boolean success;

    AdMarvelReward(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
