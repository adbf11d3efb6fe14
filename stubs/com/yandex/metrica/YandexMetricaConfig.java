// Stand-in for AppMetrica (the served library rejects the placeholder key): YandexMetricaConfig,
// the API key the analytics service is activated with.
package com.yandex.metrica;

public class YandexMetricaConfig {

    public final String apiKey;

    YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {

        private final String apiKey;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
