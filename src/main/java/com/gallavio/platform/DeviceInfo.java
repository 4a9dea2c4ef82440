/*
 * Implements DeviceInfoInterface on Android. It reads model, manufacturer and OS release from
 * Build, the carrier from TelephonyManager, the time zone from the JVM default, and the email from
 * the device's accounts. Only the carrier, email and tablet queries use the stored context.
 */
package com.gallavio.platform;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.util.TimeZone;

/**
 * Device information read from the Android system.
 */
public class DeviceInfo implements DeviceInfoInterface {

    private final Context context;

    /**
     * @param context any context of the application
     */
    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // If the system returns no telephony service, the carrier is reported as an empty string.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns the name of the first account on the device that is an email address.
     */
    public String getEmailAddress() {
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (int i = 0; i < accounts.length; ++i) {
            // Returns the first account, in AccountManager's order, whose name matches
            // Patterns.EMAIL_ADDRESS. The result is null when none matches, including when there
            // are no accounts.
            if (Patterns.EMAIL_ADDRESS.matcher(accounts[i].name).matches()) {
                return accounts[i].name;
            }
        }
        return null;
    }

    /**
     * A device is a tablet when its screen is large or extra large.
     */
    public boolean isTablet() {
        // Masks screenLayout down to its size bits; LARGE and XLARGE are greater than or equal to
        // SCREENLAYOUT_SIZE_LARGE, while SMALL and NORMAL are not.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
