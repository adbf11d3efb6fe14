package com.sytaDor;

import d.d.d.x.a_2;
import d.d.d.x.c_2;

/**
 * Serialized to JSON under the names given; timeShift holds elapsed realtime, not wall-clock time.
 */
class TrackingEvent {
    @a_2
    @c_2("timeShift")
    public final long timeShift;

    @a_2
    @c_2("name")
    public final String name;

    @a_2
    @c_2("data")
    public final String data;

    TrackingEvent(long timeShift, String name, String data) {
        this.timeShift = timeShift;
        this.name = name;
        this.data = data;
    }
}
