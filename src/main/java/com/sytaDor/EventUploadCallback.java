package com.sytaDor;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * On a response, with any status code, the batch is cleared; on an I/O failure it stays and is
 * sent again with the next flush.
 */
class EventUploadCallback implements Callback {

    List<TrackingEvent> events;

    EventUploadCallback(List<TrackingEvent> events) {
        this.events = events;
    }

    @Override
    public void onResponse(Call call, Response response) {
        events.clear();
    }

    @Override
    public void onFailure(Call call, IOException e) {

    }
}
