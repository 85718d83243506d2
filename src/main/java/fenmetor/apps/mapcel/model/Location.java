/*
 * Stores one position fix as immutable latitude, longitude, accuracy and time values. It is
 * Serializable, so it can pass between activities as an intent extra.
 */
package fenmetor.apps.mapcel.model;

import java.io.Serializable;

/**
 * One position fix.
 */
public class Location implements Serializable {

    private final double _latitude;
    private final double _longitude;
    private final float _accuracy;
    private final long _time;

    public Location(double latitude, double longitude, float accuracy, long time) {
        _latitude = latitude;
        _longitude = longitude;
        _accuracy = accuracy;
        _time = time;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public float getAccuracy() {
        return _accuracy;
    }

    public long getTime() {
        return _time;
    }

    /**
     * With only final primitive fields, a new instance holding the same four values is a full
     * copy.
     */
    public Location Clone() {
        return new Location(_latitude, _longitude, _accuracy, _time);
    }
}
