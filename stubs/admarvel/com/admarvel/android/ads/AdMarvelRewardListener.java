/*
 * STAND-IN for the ad SDK's AdMarvelRewardListener, not the real SDK. See the README.
 */
package com.admarvel.android.ads;

public interface AdMarvelRewardListener {
    void onReward(AdMarvelReward reward);
}
