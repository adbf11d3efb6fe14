/*
 * Immutable record of one tracking event that EventLogger serializes with Gson; the annotations
 * fix the JSON keys, and timeShift holds SystemClock.elapsedRealtime() at logging time.
 */
package com.sytaDor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class TrackingEvent {
    @Expose
    @SerializedName("timeShift")
    public final long timeShift;

    @Expose
    @SerializedName("name")
    public final String name;

    @Expose
    @SerializedName("data")
    public final String data;

    TrackingEvent(long timeShift, String name, String data) {
        this.timeShift = timeShift;
        this.name = name;
        this.data = data;
    }
}
