// Stand-in for Google Maps' GoogleMap: it keeps markers, route lines and the camera, and writes
// them as text into the fragment's view after each change.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final TextView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraUpdate camera;
    private boolean myLocationEnabled;

    GoogleMap(TextView view) {
        this.view = view;
        render();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignores the type, unlike Google Maps, which switches the tiles it draws.
     */
    public void setMapType(int type) {
    }

    /**
     * Makes no permission check, unlike Google Maps, which throws SecurityException without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        render();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        render();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        render();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        render();
    }

    /**
     * Jumps at once, while Google Maps animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
        render();
    }

    private void render() {
        StringBuilder text = new StringBuilder("Map");
        if (myLocationEnabled) {
            text.append(" (my location on)");
        }
        for (MarkerOptions marker : markers) {
            text.append("\nMarker ").append(marker.getTitle()).append(" at ").append(format(marker.getPosition()));
        }
        for (PolylineOptions polyline : polylines) {
            text.append("\nRoute");
            String separator = " ";
            for (LatLng point : polyline.getPoints()) {
                text.append(separator).append(format(point));
                separator = " -> ";
            }
        }
        if (camera != null) {
            text.append("\nCamera at ").append(format(camera.target)).append(" zoom ").append(camera.zoom);
        }
        view.setText(text);
    }

    private static String format(LatLng point) {
        return point.latitude + "," + point.longitude;
    }
}
