package com.sytaDor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * On a response, with any status code, the events it sent are removed from the list, and events
 * added since stay; on an I/O failure the batch stays and is sent again with the next flush.
 */
class EventUploadCallback implements Callback {

    List<TrackingEvent> events;
    List<TrackingEvent> sent;

    EventUploadCallback(List<TrackingEvent> events) {
        this.events = events;
        this.sent = new ArrayList<>(events);
    }

    @Override
    public void onResponse(Call call, Response response) {
        response.close();
        synchronized (EventLogger.class) {
            events.removeAll(sent);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {

    }
}
