/*
 * OkHttp callback for ConfigFetcher. On a response it stores the body and swallows any read error.
 * Both the success and the failure path end in onFetchDone, so the caller is notified either way.
 */
package com.sytaDor.config;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

class ConfigResponseHandler implements Callback {
    private ConfigFetcher fetcher;

    ConfigResponseHandler(ConfigFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            String body = response.body().string();
            fetcher.applyConfig(body);
        } catch (Throwable e) {
        }
        fetcher.onFetchDone();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fetcher.onFetchDone();
    }
}
