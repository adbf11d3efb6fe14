package com.sytaDor;

import android.os.SystemClock;

import d.d.d.f_2;
import d.d.d.g;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.a0;
import okhttp3.b0;
import okhttp3.y;

public class EventLogger {

    private static final y jsonType = y.f("application/json; charset=utf-8");
    /**
     * One worker thread keeps the event lists accessed in order without extra locking in enqueue.
     */
    private static final ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final static List<TrackingEvent> pendingEvents = new LinkedList<>();
    private final static List<TrackingEvent> sendingEvents = new LinkedList<>();
    private final static f_2 gson = new g().b();

    private static synchronized void moveEventsToSending() {
        EventLogger.sendingEvents.addAll(pendingEvents);
        EventLogger.pendingEvents.clear();
    }

    public static void log(String name) {
        executor.execute(() -> EventLogger.enqueue(name, ""));
    }

    private static a0 buildRequest(String text) {
       // Wraps the serialized array, for example [..] becomes {"events":[..]}.
       text = "{\"events\":" + text + "}";
        b0 body = b0.c(text, jsonType);
        return new a0.a_2().h("https://events.example/v2/BrowserEventsReciver").f(body).b();
    }

    private static void flush() {
        moveEventsToSending();
        // Earlier batches still in sendingEvents are serialized again, so unconfirmed events are
        // resent.
        String text = gson.r(sendingEvents);
        App.httpClient.a(buildRequest(text)).r(new EventUploadCallback(sendingEvents));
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
