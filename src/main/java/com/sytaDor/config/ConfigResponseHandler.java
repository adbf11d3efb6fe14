package com.sytaDor.config;

import java.io.IOException;

import okhttp3.c0;
import okhttp3.e_2;
import okhttp3.f_2;

class ConfigResponseHandler implements f_2 {
    private ConfigFetcher fetcher;

    ConfigResponseHandler(ConfigFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Parse or storage errors are swallowed so onFetchDone is always reached and the callback
     * fires.
     */
    @Override
    public void c(e_2 call, c0 response) {
        try {
            String body = response.d().K();
            fetcher.applyConfig(body);
        } catch (Throwable e) {
        }
        fetcher.onFetchDone();
    }

    @Override
    public void d(e_2 call, IOException e) {
        fetcher.onFetchDone();
    }
}
