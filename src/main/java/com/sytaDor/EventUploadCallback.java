package com.sytaDor;

import java.io.IOException;
import java.util.List;

import okhttp3.c0;
import okhttp3.e_2;
import okhttp3.f_2;

/**
 * On a response, with any status code, the batch is cleared; on an I/O failure it stays and is
 * sent again with the next flush.
 */
class EventUploadCallback implements f_2 {

    List<TrackingEvent> events;

    EventUploadCallback(List<TrackingEvent> events) {
        this.events = events;
    }

    @Override
    public void c(e_2 call, c0 response) {
        events.clear();
    }

    @Override
    public void d(e_2 call, IOException e) {

    }
}
