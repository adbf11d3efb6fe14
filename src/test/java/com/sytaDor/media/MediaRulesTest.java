/*
 * Robolectric tests for MediaResource, the image and playlist adapters, and stream info read from
 * ffmpeg's log. Resources are built from GET requests through MediaTest's helpers. A MIME type
 * comes from the URL's extension at once or, failing that, from a response's Content-Type, and
 * await polls for answers that arrive on other threads. The adapter test registers an observer to
 * see how inserts made off the main thread are batched. The last test writes a media file with
 * ffmpeg and checks what extractFrame reports for it.
 */
package com.sytaDor.media;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sytaDor.ads.AdManager;
import com.sytaDor.config.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.sytaDor.MediaTest.await;
import static com.sytaDor.MediaTest.ffmpeg;
import static com.sytaDor.MediaTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the media panel rests on: MIME types, file names, the adapters' ad rows and batched
 * inserts, and stream info from ffmpeg's log.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest
{
    /**
     * Builds a resource from a GET request with no headers.
     */
    static MediaResource resource(String url)
    {
        return MediaResource.fromRequest(request("GET", url, Collections.emptyMap()));
    }

    @Test
    public void mimeTypeFromExtensionOrResponse() throws Exception
    {
        // A POST yields no resource, even with an image extension.
        assertNull(MediaResource.fromRequest(request("POST", "http://h.test/a.png", Collections.emptyMap())));

        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest r)
            {
                // Only paths under /typed answer with a Content-Type.
                return r.getPath().startsWith("/typed") ? new MockResponse().setHeader("Content-Type", "image/webp") : new MockResponse();
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        // Started and then shut down, so its URLs point at a port that no longer answers.
        MockWebServer dead = new MockWebServer();
        dead.start(InetAddress.getLoopbackAddress(), 0);
        dead.shutdown();

        Map<String, String> types = new ConcurrentHashMap<>();
        // Types are keyed by the last path segment of the resource's URI.
        MediaResource.MimeTypeCallback callback = (r, type) -> types.put(r.uri.getLastPathSegment(), type);
        resource("http://h.test/a.png").resolveMimeType(callback);
        resource("http://h.test/x.m3u8").resolveMimeType(callback);
        // known from the extension at once, without a request
        assertEquals("{a.png=image/png, x.m3u8=audio/x-mpegurl}", types.toString());

        resource(server.url("/typed").toString()).resolveMimeType(callback);
        resource(server.url("/untyped").toString()).resolveMimeType(callback);
        resource(dead.url("/dead").toString()).resolveMimeType(callback);
        await(() -> types.size() == 5);
        assertEquals("image/webp", types.get("typed"));
        // A response without a Content-Type and a failed request both give the empty type.
        assertEquals("", types.get("untyped"));
        assertEquals("", types.get("dead"));

        // a resource whose type came from the network is kept: no second request
        MediaResource again = resource(server.url("/typed").toString());
        assertSame(again, resource(server.url("/typed").toString()));
        assertEquals("image/webp", again.mimeType);
        // Only /typed and /untyped reached this server; the extension-typed URLs were never
        // requested, and the repeated /typed lookup reuses the kept resource.
        assertEquals(2, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void fileNames()
    {
        // The third column is a regex. An m3u8 playlist is named .mp4, a name without an extension
        // gets one from its type, an empty type keeps the bare name, and an empty name becomes
        // eight digits, a dash and six digits plus the extension.
        String[][] cases = {
                {"http://h.test/v/clip.m3u8", "audio/x-mpegurl", "clip.mp4"},
                {"http://h.test/c", "image/jpeg", "c.jpg"},
                {"http://h.test/a.png", "image/png", "a.png"},
                {"http://h.test/d", "", "d"},
                {"http://h.test/.m3u8", "audio/x-mpegurl", "\\d{8}-\\d{6}\\.mp4"},
                {"http://h.test/", "image/png", "\\d{8}-\\d{6}\\.png"},
        };
        for (String[] c : cases)
        {
            MediaResource r = resource(c[0]);
            r.mimeType = c[1];
            assertTrue(c[0] + " " + r.fileName(), r.fileName().matches(c[2]));
        }
    }

    @Test
    public void adapterAdRowsAndBatchedInserts() throws Exception
    {
        // ViewResources 3 puts an ad row after every three items.
        AdManager.update(new Gson().fromJson("{\"ShowConfig\":{\"ViewResources\":3}}", RemoteConfig.class));
        MediaFragment fragment = new MediaFragment();
        ImageAdapter images = new ImageAdapter(fragment);
        PlaylistAdapter playlists = new PlaylistAdapter(fragment);
        // Both adapters get the same checks; items have view type 1 in images and 2 in playlists,
        // and ad rows have 0.
        for (RecyclerView.Adapter<?> adapter : List.of(images, playlists))
        {
            // Method references are used because RecyclerView.Adapter has no common add method.
            Consumer<MediaResource> add = adapter == images ? images::addItem : playlists::addItem;
            Runnable clear = adapter == images ? images::clear : playlists::clear;
            List<String> log = new ArrayList<>();
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
            {
                @Override
                public void onChanged() { log.add("changed"); }

                @Override
                public void onItemRangeInserted(int start, int count) { log.add(start + "+" + count); }
            });
            // seven items from another thread, as HTTP callbacks add them, are announced at once
            Thread thread = new Thread(() -> { for (int i = 0; i < 7; i++) add.accept(resource("http://h.test/" + i)); });
            thread.start();
            thread.join();
            // rows not yet announced to the list are not counted
            assertEquals(0, adapter.getItemCount());
            shadowOf(Looper.getMainLooper()).idle();
            add.accept(resource("http://h.test/7"));
            add.accept(resource("http://h.test/8"));
            shadowOf(Looper.getMainLooper()).idle();
            // The first batch is seven items plus two ad rows, 9 rows from 0. The next batch is
            // items 7 and 8 plus one ad row, 3 rows from 9.
            assertEquals("[0+9, 9+3]", log.toString());
            StringBuilder types = new StringBuilder();
            for (int i = 0; i < adapter.getItemCount(); i++)
                types.append(adapter.getItemViewType(i));
            // Ads sit at positions 3, 7 and 11 in the 12 rows.
            assertEquals(adapter == images ? "111011101110" : "222022202220", types.toString());

            // a batch still queued when the list is cleared is dropped
            add.accept(resource("http://h.test/9"));
            // Clearing before the looper runs drops the queued batch; only the clear's change is
            // announced.
            clear.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[0+9, 9+3, changed]", log.toString());
            assertEquals(0, adapter.getItemCount());
        }
    }

    @Test
    public void streamInfoFromFfmpegLog() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh temporary directory holds the inputs and the output.
        File dir = Files.createTempDirectory("info").toFile();
        Files.writeString(new File(dir, "s.srt").toPath(), "1\n00:00:00,000 --> 00:00:01,000\nhi\n");
        // a subtitle stream, which the info skips, two video streams and an audio stream
        ffmpeg(dir, "-i s.srt -f lavfi -i testsrc=duration=1:size=32x32:rate=5 -f lavfi -i testsrc=duration=1:size=16x16:rate=5"
                + " -f lavfi -i sine=duration=1:sample_rate=8000 -map 0 -map 1 -map 2 -map 3 -c:v mpeg4 -c:a pcm_s16le m.mkv");
        List<String> missing = Collections.synchronizedList(new ArrayList<>());
        List<String> info = Collections.synchronizedList(new ArrayList<>());
        // none.mkv is never created.
        MediaResource none = resource(Uri.fromFile(new File(dir, "none.mkv")).toString());
        MediaResource mkv = resource(Uri.fromFile(new File(dir, "m.mkv")).toString());
        // The types are resolved first, with callbacks that ignore them.
        none.resolveMimeType((r, type) -> {});
        mkv.resolveMimeType((r, type) -> {});
        none.extractFrame(context, (r, s) -> missing.add(s));
        mkv.extractFrame(context, (r, s) -> info.add(s));
        await(() -> info.size() == 2);
        // The first report is the interim type. The second gives duration, container and the video
        // and audio streams joined by " + ", without the subtitle stream.
        assertEquals("[x-matroska, 00:00:01.00 matroska; mpeg4 32x32 + mpeg4 16x16 + pcm_s16le 8000 Hz]", info.toString());
        // The extracted data is kept in a cache file.
        assertTrue(mkv.cacheFile(context).isFile());
        // ffmpeg could not open it: only the interim type
        assertEquals("[x-matroska]", missing.toString());
    }
}
