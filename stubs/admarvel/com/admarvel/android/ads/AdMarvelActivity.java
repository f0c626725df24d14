/*
 * STAND-IN for the ad SDK's AdMarvelActivity, not the real SDK. See the README.
 */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
