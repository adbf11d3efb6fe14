/*
 * Robolectric tests for fetching the remote config, the defaults of fields left out of it, native
 * ad views bound before a config arrives, and batched event uploads. Before each test, the app's
 * static HttpClient is swapped for a copy whose interceptor sends every request to target, which
 * is either a local MockWebServer or a port nothing listens on (dead); After puts the original
 * client back. Tests start MainActivity to trigger a fetch, read what the server recorded, and
 * poll with waitFor. waitFor idles the main looper between sleeps, because answers come on other
 * threads while effects such as an applied config may be posted to main.
 */
package com.sytaDor.config;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sytaDor.App;
import com.sytaDor.AppPreferences;
import com.sytaDor.EventLogger;
import com.sytaDor.HttpClient;
import com.sytaDor.MainActivity;
import com.sytaDor.ads.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
    /**
     * Stored verbatim once fetched; the first test waits until the app-open loader's max shows
     * reads 2 after it is applied.
     */
    static final String BODY = "{\"ShowConfig\":{\"OnAdStart\":1,\"OnAdStartOffset\":2},\"AdmobConfig\":{\"InterstitialUnit\":\"u\"}}";

    final App app = (App)RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final MockWebServer server = new MockWebServer();
    final HttpClient appClient = App.httpClient;
    /**
     * Counts requests routed to dead, so a test can wait until a send has failed there.
     */
    final AtomicInteger deadCalls = new AtomicInteger();
    /**
     * volatile because the test thread switches it while the interceptor reads it on OkHttp's
     * threads.
     */
    volatile HttpUrl target;
    /**
     * A port that was bound and then released, so nothing listens there and calls to it fail.
     */
    HttpUrl dead;

    @Before
    public void route() throws Exception
    {
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getLoopbackAddress(), 0);
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // try-with-resources closes the socket at once and leaves its port free for dead.
            dead = HttpUrl.get("http://127.0.0.1:" + s.getLocalPort() + "/");
        }
        target = server.url("/");
        // the app's own client and request, sent to the local server instead of the fixed host
        App.httpClient = new HttpClient(appClient.newBuilder().addInterceptor(chain -> {
            // target is read once, so the dead count and the rewritten URL agree even if the test
            // switches target mid-call.
            HttpUrl to = target;
            // dead is compared by identity, so only a switch to that very object counts.
            if (to == dead)
                deadCalls.incrementAndGet();
            // Path and query stay as the app built them; only scheme, host and port change.
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host(to.host()).port(to.port()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }));
    }

    @After
    public void unroute() throws Exception
    {
        // Restores the static client so that later tests see the app's original one.
        App.httpClient = appClient;
        server.shutdown();
    }

    /**
     * Polls up to 300 × 50 ms = 15 s, idling the main looper each round, then idles once more and
     * asserts, so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws Exception
    {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * True when no call is running in the client's dispatcher.
     */
    boolean httpIdle()
    {
        return App.httpClient.dispatcher().runningCallsCount() == 0;
    }

    int appOpenShows()
    {
        // Reads a number that changes with the applied config, so tests can tell when a config has
        // taken effect.
        return AdManager.getInstance().getAppOpenLoader().getMaxShows();
    }

    @Test
    public void configIsFetchedWithDeviceInfoStoredAndApplied() throws Exception
    {
        // The uid already exists before any activity starts.
        String uid = prefs.getString("uid", null);
        assertNotNull(uid);
        server.enqueue(new MockResponse().setBody(BODY));
        Robolectric.buildActivity(MainActivity.class).setup();
        RecordedRequest request = server.takeRequest(15, TimeUnit.SECONDS);
        HttpUrl url = request.getRequestUrl();
        assertEquals("/config/", url.encodedPath());
        assertEquals(Arrays.asList("uid", "gaid", "vendor", "model", "brand", "api", "android", "version", "referrer"),
                new ArrayList<>(url.queryParameterNames()));
        List<String> values = new ArrayList<>();
        for (String name : url.queryParameterNames())
            values.add(url.queryParameter(name));
        // gaid and referrer are empty on this first start because no service answers have been
        // joined yet.
        assertEquals(Arrays.asList(uid, "", Build.MANUFACTURER, Build.MODEL, Build.BRAND, "" + Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE, "817761890", ""), values);
        waitFor(() -> appOpenShows() == 2);
        assertEquals(BODY, prefs.getString("config", null));

        // the services' answers, joined: they go on the next start's requests; an empty body keeps the config
        AtomicInteger joined = new AtomicInteger();
        InstallReferrerFetcher fetcher = new InstallReferrerFetcher(app, new AppPreferences(app), joined::incrementAndGet);
        waitFor(() -> joined.get() == 1);   // the services are absent here, yet it calls back
        // A PendingReferrer given only a referrer never calls back. The second one stays at 1
        // after the advertising id alone and reaches 2 only once its referrer is set too, so a
        // join needs both answers.
        new InstallReferrerFetcher.PendingReferrer(fetcher).setReferrer("\u00ff\u00ff\u00ff");
        InstallReferrerFetcher.PendingReferrer both = new InstallReferrerFetcher.PendingReferrer(fetcher);
        both.setAdvertisingId("gaid-1");
        assertEquals(1, joined.get());
        both.setReferrer("\u00ff\u00ff\u00ff");
        assertEquals(2, joined.get());
        server.enqueue(new MockResponse().setBody(""));
        Robolectric.buildActivity(MainActivity.class).setup();
        url = server.takeRequest(15, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("gaid-1", url.queryParameter("gaid"));
        // The referrer is sent in an encoded form, not as the raw characters that were set.
        assertEquals("w7_Dv8O_", url.queryParameter("referrer"));
        waitFor(this::httpIdle);
        // The empty body left the stored config unchanged.
        assertEquals(BODY, prefs.getString("config", null));

        // a failed fetch still calls back: the default config is applied
        prefs.edit().remove("config").commit();
        // Sending the fetch to dead makes it fail; the default config is still applied, moving max
        // shows to 4, and nothing is stored.
        target = dead;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> appOpenShows() == 4);
        assertNull(prefs.getString("config", null));

        // a uid once, kept across starts
        app.onCreate();
        assertEquals(uid, prefs.getString("uid", null));
    }

    @Test
    public void configLeftOutFieldsKeepTheirDefaults()
    {
        RemoteConfig config = new Gson().fromJson("{\"ShowConfig\":{\"OnAdStart\":2}}", RemoteConfig.class);
        assertEquals(2, config.showConfig.onAdStart);
        // The left-out offset, waiting time and unit keep their defaults, and the left-out
        // AdmobConfig object is still there to read.
        assertEquals(4, config.showConfig.onAdStartOffset);
        assertEquals(7, config.showConfig.startAdMaxWaitingTime);
        assertNull(config.admobConfig.appOpenUnit);
        config = new Gson().fromJson("{}", RemoteConfig.class);
        assertEquals(0, config.showConfig.onAdStart);
        // A config with every field left out must apply without throwing.
        AdManager.update(config);
    }

    NativeAdView adView(List<NativeAdView> filled)
    {
        // Records each fill in order instead of rendering the ad.
        return new NativeAdView(app)
        {
            @Override
            public void setNativeAd(NativeAd ad) { filled.add(this); }
        };
    }

    @Test
    public void nativeAdsFillViewsBoundBeforeTheConfigAndNoneAfterDestroy()
    {
        List<NativeAdView> filled = new ArrayList<>();
        NativeAdView media = adView(filled), thumbnails = adView(filled), next = adView(filled);
        // bound before any config, as on a first start: filled once the config comes
        AdManager.getInstance().getNativeBannerLoader().bindView(media);
        AdManager.getInstance().getNativeLoader().bindView(thumbnails);
        AdManager.update(new Gson().fromJson("{\"ShowConfig\":{\"ViewThumbnails\":1,\"ViewResources\":3},"
                + "\"AdmobConfig\":{\"NativeUnit\":\"n\"}}", RemoteConfig.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The thumbnails' loader fills its view before the media loader fills its own.
        assertEquals(Arrays.asList(thumbnails, media), filled);

        // the thumbnail grid closes while its next ad loads: that ad fills nothing
        AdManager.getInstance().getNativeLoader().bindView(next);
        // Destroying the loader after the bind means the ad loading for next fills nothing, so the
        // count stays at 2.
        AdManager.getInstance().getNativeLoader().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, filled.size());
    }

    /**
     * Checks that a batch is a POST to the events path, that each event has a non-negative
     * timeShift and empty data, and returns the event names.
     */
    List<String> names(RecordedRequest request)
    {
        assertEquals("POST", request.getMethod());
        assertEquals("/v2/BrowserEventsReciver", request.getRequestUrl().encodedPath());
        JsonArray events = new Gson().fromJson(request.getBody().readUtf8(), JsonObject.class).getAsJsonArray("events");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.size(); i++)
        {
            JsonObject event = events.get(i).getAsJsonObject();
            assertTrue(event.get("timeShift").getAsLong() >= 0);
            assertEquals("", event.get("data").getAsString());
            names.add(event.get("name").getAsString());
        }
        return names;
    }

    void log(String prefix)
    {
        // Ten events make one batch, as the tests below rely on.
        for (int i = 0; i < 10; i++)
            EventLogger.log(prefix + i);
    }

    @Test
    public void eventsGoInTensAndAFailedBatchGoesAgain() throws Exception
    {
        // Four empty responses, one for each batch this test expects the server to receive.
        for (int i = 0; i < 4; i++)
            server.enqueue(new MockResponse());
        // earlier tests' events may still wait: ten more send them all; a response clears the batch
        log("a");
        assertTrue(names(server.takeRequest(15, TimeUnit.SECONDS)).contains("a0"));
        waitFor(this::httpIdle);

        target = dead;
        log("b");
        // Batch b fails against dead exactly once and is kept for a later send.
        waitFor(() -> deadCalls.get() == 1 && httpIdle());

        target = server.url("/");
        log("c");
        List<String> names = names(server.takeRequest(15, TimeUnit.SECONDS));
        // The next batch carries b's ten events again along with c's ten, 20 in all.
        assertEquals(20, names.size());
        for (int i = 0; i < 10; i++)
            assertTrue(names.contains("b" + i));
        assertTrue(names.contains("c0"));
        waitFor(this::httpIdle);

        // a batch that fails while an earlier one still waits for its answer goes again
        MockWebServer slow = new MockWebServer();
        // The two-second header delay keeps batch d waiting for its answer while batch e fails
        // against dead.
        slow.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        slow.start(InetAddress.getLoopbackAddress(), 0);
        target = slow.url("/");
        log("d");
        assertEquals(10, names(slow.takeRequest(15, TimeUnit.SECONDS)).size());
        target = dead;
        log("e");
        waitFor(() -> deadCalls.get() == 2 && httpIdle());
        slow.shutdown();
        target = server.url("/");
        log("f");
        names = names(server.takeRequest(15, TimeUnit.SECONDS));
        // Batch f carries the failed e events along with its own, 20 names.
        assertEquals(20, names.size());
        assertTrue(names.contains("e0"));
    }
}
