/*
 * STAND-IN for the ad SDK's AdMarvelAd, not the real SDK: one delivered ad. See the README.
 */
package com.admarvel.android.ads;

public class AdMarvelAd {

    AdMarvelAd() {
    }
}
