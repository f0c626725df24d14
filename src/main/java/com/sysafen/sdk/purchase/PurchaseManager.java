/*
 * Adds each ad income amount to a running total kept as a string in private SharedPreferences, and
 * parses it back to a double on every call.
 */
package com.sysafen.sdk.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the running total of the game's ad income.
 */
public class PurchaseManager {

    private static final String TAG = "FGLSDK::PurchaseManager";
    private final static String PREFS_FILE = "FGL_purchase_preferences";
    private final static String PREFS_AD_INCOME = "ad_income";

    public static void reportAdIncome(Activity activity, double amount) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A missing entry starts from "0", so a first report of 0.01 stores "0.01".
        double total = Double.parseDouble(settings.getString(PREFS_AD_INCOME, "0")) + amount;
        // commit() writes before it returns, so a read straight afterwards sees the new total.
        settings.edit().putString(PREFS_AD_INCOME, Double.toString(total)).commit();
        Log.d(TAG, "ad income " + amount + ", total " + total);
    }
}
