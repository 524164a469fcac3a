/*
 * Animates the marker's position property with an ObjectAnimator whose evaluator hands each
 * frame's fraction to the caller's LatLngInterpolator, so the caller picks the path.
 * LinearInterpolator2 is the strategy provided here.
 */
package com.brirotro.edu.utils;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker smoothly from where it is to a new position.
 */
public class MarkerAnimator {
    /**
     * Every move takes three seconds, whatever the distance.
     */
    private static final long DURATION_MS = 3000;

    public static void animateMarker(Marker marker, LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        // Only the end value is given, so the animator reads the start from the marker's
        // getPosition, which this property finds by the name "position", and writes each frame
        // through setPosition.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        animator.setDuration(DURATION_MS);
        animator.start();
    }

    /**
     * Gives the point at a fraction of the way between two points.
     */
    public interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        /**
         * Straight-line interpolation of latitude and longitude.
         */
        class LinearInterpolator2 implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Example: fraction 0.25 from latitude 10 to 20 gives (20 - 10) * 0.25 + 10 =
                // 12.5.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lng = (b.longitude - a.longitude) * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }
}
