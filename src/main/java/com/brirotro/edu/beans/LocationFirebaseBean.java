/*
 * Holds lat, log and ts, with a public no-arg constructor and a getter/setter pair for each field
 * so that tools which map by reflection can build and fill it. @Keep on the class and its fields
 * stops code shrinking from removing or renaming them.
 */
package com.brirotro.edu.beans;

import android.support.annotation.Keep;

@Keep
public class LocationFirebaseBean {

    @Keep
    public double lat;
    @Keep
    public double log;
    @Keep
    public long ts;

    public LocationFirebaseBean() {
    }

    public double getLat() {
        return lat;
    }

    public double getLog() {
        return log;
    }

    public long getTs() {
        return ts;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLog(double log) {
        this.log = log;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public LocationFirebaseBean(double lat, double log, long ts) {
        this.lat = lat;
        this.log = log;
        this.ts = ts;
    }
}
