/*
 * STAND-IN for the ad SDK's AdMarvelVideoActivity, not the real SDK. See the README.
 */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
