// Plain stand-in for Google Play services' SettingsApi, written for this project.
// No location service is rebuilt here: the settings are satisfied when Android's
// LocationManager has the GPS or the network provider enabled.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        int code = providerEnabled(client.getContext())
                ? LocationSettingsStatusCodes.SUCCESS
                : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code)));
    }

    private static boolean providerEnabled(Context context) {
        LocationManager manager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        return enabled(manager, LocationManager.GPS_PROVIDER) || enabled(manager, LocationManager.NETWORK_PROVIDER);
    }

    private static boolean enabled(LocationManager manager, String provider) {
        try {
            return manager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }
}
