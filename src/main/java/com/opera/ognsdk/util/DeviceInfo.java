package com.opera.ognsdk.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.opera.ognsdk.OGN;

/**
 * Object that contains information about a device that uses to integrate with OGN.
 */
public final class DeviceInfo {

    private String mcc;
    private String mnc;
    private String phoneNumber;

    /**
     * Values are read in the constructor, so each new instance pushes them into OGN again.
     */
    public DeviceInfo() {
        Log.i("DeviceInfo", "DeviceInfo()");
        readCarrierInfo();
    }

    /**
     * Reads the Android ID, MCC, MNC and phone number and passes them to OGN.
     */
    private void readCarrierInfo() {
        TelephonyManager tManager = (TelephonyManager)OGN.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String netOperator = tManager.getNetworkOperator();
        String androidId = Settings.Secure.getString(OGN.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        OGN.setAndroidId(androidId);
        // The network operator string is MCC+MNC digits, e.g. "12345" gives MCC "123" and MNC
        // "45".
        if (!netOperator.isEmpty()) {
            mcc = netOperator.substring(0, 3);
            OGN.setMcc(mcc);
            mnc = netOperator.substring(3);
            OGN.setMnc(mnc);
            phoneNumber = tManager.getLine1Number();
            OGN.setPhoneNumber(phoneNumber);
        } else {
            mcc = "";
            OGN.setMcc(mcc);
            mnc = "";
            OGN.setMnc(mnc);
            phoneNumber = "";
            OGN.setPhoneNumber(phoneNumber);
        }
    }
}
