/*
 * Downloads the remote config with the shared OkHttp client and stores a non-empty body in
 * AppPreferences. It then calls the callback on the main thread, whether or not the request
 * succeeded. ConfigResponseHandler drives the second half through applyConfig and onFetchDone.
 */
package com.sytaDor.config;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sytaDor.App;
import com.sytaDor.AppPreferences;

import okhttp3.Request;

public class ConfigFetcher {
    private AppPreferences prefs;
    private Callback callback;

    public ConfigFetcher(AppPreferences prefs) {
        this.prefs = prefs;
    }

    private static Request buildRequest() {
        return new Request.Builder().url("https://config.example/config/").build();
    }

    private void notifyCallback() {
        Callback cb = this.callback;
        if (cb != null) {
            cb.onLoaded();
        }
    }


    public void fetch(Callback cb) {
        // Only the latest callback is kept, so a second fetch replaces the first one's callback.
        callback = cb;
        App.httpClient.newCall(buildRequest()).enqueue(new ConfigResponseHandler(this));
    }

    void onFetchDone() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> notifyCallback());
    }

    void applyConfig(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        prefs.setConfig(data);
    }

    public interface Callback {
        void onLoaded();
    }
}
