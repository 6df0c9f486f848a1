// In-process stand-in for Play services' GoogleApiAvailability (play-services-base is not served):
// services count as available when the com.google.android.gms package is installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {}

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Only checks that the package is installed; unlike Play services, this stub never returns an
     * update-required, disabled or invalid status.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public String getErrorString(int status) {
        return switch (status) {
            case ConnectionResult.SUCCESS -> "SUCCESS";
            case ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED";
            case ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED";
            case ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID";
            case ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING";
            default -> "UNKNOWN_ERROR_CODE(" + status + ")";
        };
    }
}
