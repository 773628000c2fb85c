// Stand-in for Google Play services location (LocationServices): the real client hands every call
// to the Google Play services app, which no device here has. This one reads the platform
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
