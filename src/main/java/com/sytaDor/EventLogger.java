/*
 * Collects named events stamped with SystemClock.elapsedRealtime() and posts them in batches as
 * JSON through App.httpClient. log hands each event to a single-thread executor, so pending events
 * are touched only on that thread. flush moves them to the sending list, which EventUploadCallback
 * trims when a response arrives, and both sides lock on EventLogger.class.
 */
package com.sytaDor;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class EventLogger {

    private static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
    private static final ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final static List<TrackingEvent> pendingEvents = new LinkedList<>();
    private final static List<TrackingEvent> sendingEvents = new LinkedList<>();
    private final static Gson gson = new GsonBuilder().create();

    private static synchronized void moveEventsToSending() {
        EventLogger.sendingEvents.addAll(pendingEvents);
        EventLogger.pendingEvents.clear();
    }

    public static void log(String name) {
        executor.execute(() -> EventLogger.enqueue(name, ""));
    }

    private static Request buildRequest(String text) {
       // Wraps the Gson array, giving a body like
       // {"events":[{"timeShift":...,"name":...,"data":""}]}.
       text = "{\"events\":" + text + "}";
        RequestBody body = RequestBody.create(text, jsonType);
        return new Request.Builder().url("https://events.example/v2/BrowserEventsReciver").post(body).build();
    }

    private static synchronized void flush() {
        moveEventsToSending();
        // The whole sending list is serialized, so batches still waiting for a response or left by
        // a failure go out again with this one.
        String text = gson.toJson(sendingEvents);
        App.httpClient.newCall(buildRequest(text)).enqueue(new EventUploadCallback(sendingEvents));
    }

    private static void enqueue(String name, String data) {
        long timestamp = SystemClock.elapsedRealtime();
        EventLogger.pendingEvents.add(new TrackingEvent(timestamp, name, data));
        // Events are uploaded in batches of ten
        if (EventLogger.pendingEvents.size() > 9) {
            flush();
        }
    }
}
