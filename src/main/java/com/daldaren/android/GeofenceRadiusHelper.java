package com.daldaren.android;

import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GeofenceRadiusHelper {
    /**
     * Ascending with no repeats: 100–1000 in steps of 5 (indices 0–180), 1050–5000 in steps of 50
     * (181–260), and 5500–20000 in steps of 500 (261–290), 291 values in all.
     */
    private List<Integer> sliderValues = new ArrayList<>();

    public GeofenceRadiusHelper(){
        for (int i = 100; i <= 1000; i+=5) {
            sliderValues.add(i);
        }
        for (int i = 1050; i <= 5000; i+=50) {
            sliderValues.add(i);
        }
        for (int i = 5500; i <= 20000; i+=500) {
            sliderValues.add(i);
        }
    }

    public int getRadiusFromSliderIndex(int index) {
        // Any index outside 0–290 throws IndexOutOfBoundsException.
        return sliderValues.get(index);
    }

    public int getSliderIndexFromRadius(int radius) {
        int index = sliderValues.indexOf(radius);
        if (index == -1) {
            // For example, 1020 gives the index of 1050 (181), anything under 100 gives 0, and
            // anything over 20000 gives 290.
            index = getClosestIndexToForeignRadiusValue(radius);
        }
        return index;
    }

    /**
     * Returns the index of the first slider value not below a radius that is not on the slider,
     * or the last index if the radius is larger than every slider value.
     */
    private int getClosestIndexToForeignRadiusValue(int foreignRadius) {
        int index = sliderValues.size() - 1;
        for (int i = 0; i < sliderValues.size(); i++) {
            if (foreignRadius <= sliderValues.get(i)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Calculates the map zoom level at which a circle of the given radius fits the screen width.
     */
    public static float getZoomFromRadius(DisplayMetrics displaymetrics, double lat, int radiusInMetres, double skew) {
        // radius in meters; skew enlarges it so the whole circle stays visible
        double effective_radius = (radiusInMetres + (skew*radiusInMetres));
        int screenWidth = displaymetrics.widthPixels;
        float density = displaymetrics.density;
        float screenDp = screenWidth/density;

        double latitude = lat;// yes the mercator projection is latitude dependant
        float earthCirc = 40075004;//meters
        // Takes log2 of the number of 256-unit tiles that fit. At the equator, with 360 dp, a 1000
        // m radius and skew 0, this is log2(56355), about 15.78. Doubling the radius lowers the
        // zoom by 1.
        double zoom = Math.log((screenDp * earthCirc) * Math.cos(latitude * Math.PI / 180) / (effective_radius * 256)) / Math.log(2);
        return Float.valueOf(String.valueOf(zoom));
    }

    protected static boolean isCameraAtCenter(LatLng centerOfMap, float zoomLevel, double lat, double lng) {
        // Both sides use the same format, so the centers count as equal when they round to the
        // same number of decimals.
        DecimalFormat df = new DecimalFormat(getDecimalFormatPattern(zoomLevel));
        String latitude = df.format(centerOfMap.latitude);
        String longitude = df.format(centerOfMap.longitude);

        String actual_latitude = df.format(lat);
        String actual_longitude = df.format(lng);

        return (latitude.equals(actual_latitude) && longitude.equals(actual_longitude));
    }

    protected static CameraPosition getCenterCameraPosition(double lat, double lng, DisplayMetrics displaymetrics, int radius, double skew) {
        CameraPosition.Builder camera = CameraPosition.builder();
        camera = camera.target(new LatLng(lat, lng));
        // A bearing of 0 keeps north at the top.
        camera = camera.bearing(0.0f);
        camera = camera.zoom(getZoomFromRadius(displaymetrics, lat, radius, skew));

        return camera.build();
    }

    /**
     * Higher zoom needs finer matching: 5 decimals above 14, 4 above 11.5, and otherwise 3.
     */
    protected static String getDecimalFormatPattern(float zoom) {
        if(zoom > 14)
            return "#.00000";
        if(zoom > 11.5)
            return "#.0000";
        return "#.000";
    }

}
