// Plain stand-in for Google Play services' LocationServices, written for this project (no location service is rebuilt).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Void> API = new Api<Void>("LocationServices.API");
    public static final SettingsApi SettingsApi = new SettingsApi();
}
