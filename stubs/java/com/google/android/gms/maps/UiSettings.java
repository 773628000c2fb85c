// Stand-in for Google Maps' UiSettings: a text map has no gestures to turn off.
package com.google.android.gms.maps;

public final class UiSettings {

    public boolean isZoomGesturesEnabled() {
        return true;
    }
}
