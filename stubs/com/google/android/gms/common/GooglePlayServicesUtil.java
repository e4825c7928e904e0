/*
 * Stand-in for Google Play services' availability check: Play services can't be had here, and
 * their stand-ins in stubs/ are always present, so the answer is SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
