/*
 * Drives the media panel end to end under Robolectric. A MockWebServer serves files that ffmpeg
 * generates once per JVM into a shared temp directory, and the tests hand URLs for those files to
 * the WebView client as if a page had requested them. Each test then opens the panel through the
 * main menu and uses await to run the main looper while background threads finish. It reads rows,
 * tabs, thumbnails, started intents, DownloadManager requests and notifications back from
 * Robolectric shadows. The dispatcher records each path it is asked for, with its Referer, in
 * seen, so tests can check that every fetch carried the page's headers.
 */
package com.sytaDor;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.tabs.TabLayout;
import com.sytaDor.downloader.FfmpegDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media panel as a user runs it: a page's requests, the main menu's media button, the rows
 * and their buttons, and the ffmpeg download service. Test media is made by ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
// a tall screen, so that every row of the panel is laid out
@Config(qualifiers = "h1000dp")
public class MediaTest
{
    /**
     * The one header sent with every simulated request; the Referer value is what the assertions
     * on seen and on the download request expect to find.
     */
    static final Map<String, String> HEADERS = Collections.singletonMap("Referer", "http://page.test/");
    /**
     * Static so the ffmpeg runs in setUp happen once per JVM and later tests reuse the files.
     */
    static File media;

    /**
     * A new server per test, started in setUp on the loopback address with port 0 so any free port
     * is used, and shut down in tearDown.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the dispatcher adds from MockWebServer's threads while the test thread
     * reads; each entry is "path referer", and a request without a Referer is recorded with the
     * text null by string concatenation.
     */
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    MainActivity activity;
    WebView web;

    /**
     * Runs ffmpeg from the PATH with errors-only logging and -y to overwrite; args are split on
     * single spaces, so no argument may contain a space, and any exit code but 0 fails the test.
     */
    public static void ffmpeg(File dir, String args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args.split(" ")));
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }

    /**
     * Builds the minimal subresource request a WebView client sees: not the main frame, no
     * redirect, no gesture, with the given method, URL and headers.
     */
    public static WebResourceRequest request(String method, String url, Map<String, String> headers)
    {
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Runs the main looper until done holds, up to about 20 s, while other threads work. */
    public static void await(BooleanSupplier done) throws InterruptedException
    {
        // Each of up to 200 rounds advances the looper's fake clock by 50 ms and then sleeps 50 ms
        // of real time, so posted callbacks run and worker threads such as ffmpeg or OkHttp get
        // time to progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
        // The extra 500 ms lets UI work posted after the condition became true, such as binding a
        // row, finish before the test reads views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Before
    public void setUp() throws Exception
    {
        // Only the first test in the JVM creates the media; later ones find the directory already
        // set.
        if (media == null)
        {
            media = Files.createTempDirectory("media").toFile();
            // One 16x16 frame of the lavfi test pattern, written both as a.png and as c.jpg.
            ffmpeg(media, "-f lavfi -i testsrc=size=16x16 -frames:v 1 a.png -frames:v 1 c.jpg");
            // One second of 64x64 video at 10 fps with an 8000 Hz sine tone, encoded as H.264 and
            // AAC into an HLS playlist with 1 s segments; these are the values the playlist row's
            // text is checked against.
            ffmpeg(media, "-f lavfi -i testsrc=duration=1:size=64x64:rate=10 -f lavfi -i sine=duration=1:sample_rate=8000"
                    + " -c:v libx264 -preset ultrafast -c:a aac -f hls -hls_time 1 list.m3u8");
            // A plain 16x16 SVG, so the panel has a vector image whose thumbnail is expected as a
            // PictureDrawable.
            Files.writeString(new File(media, "b.svg").toPath(), "<svg xmlns='http://www.w3.org/2000/svg' width='16'"
                    + " height='16'><rect width='16' height='16' fill='red'/></svg>");
        }
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest r)
            {
                // Strips the leading slash, so "/c" becomes "c" and "/list.m3u8" becomes
                // "list.m3u8", which are the names recorded in seen.
                String name = r.getRequestUrl().encodedPath().substring(1);
                seen.add(name + " " + r.getHeader("Referer"));
                // "c" has no extension and is served from c.jpg with an image/jpeg type; every
                // other file goes out as application/octet-stream, so the image/png and
                // image/svg+xml types the first test expects do not come from this header.
                File f = new File(media, name.equals("c") ? "c.jpg" : name);
                // Unknown names such as gone.m3u8 and x.css get a 404; the failed download in
                // playlistDownloadService depends on this.
                if (!f.isFile())
                    return new MockResponse().setResponseCode(404);
                try
                {
                    return new MockResponse().setHeader("Content-Type", name.equals("c") ? "image/jpeg" : "application/octet-stream")
                            .setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
                }
                catch (java.io.IOException e)
                {
                    // dispatch may not throw a checked IOException, so a read error is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        // commit writes synchronously, so the config is stored before MainActivity is built below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("config", "{\"ShowConfig\":{\"ViewResources\":3}}").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the startup work that setup posted to the main looper before the WebView is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        web = activity.findViewById(R.id.web_view);
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    /** The page requests these paths, as the WebView reports them to its client. */
    void page(String... paths)
    {
        // The return value is ignored; only what the client does when it is shown the request
        // matters to these tests.
        for (String p : paths)
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("GET", server.url(p).toString(), HEADERS));
    }

    /**
     * Opens the main menu from the toolbar, clicks its media button and idles 1 s; a second call
     * while the panel is open closes it again, as the last test shows.
     */
    void mediaButton()
    {
        ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.main_menu, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("MainMenuFragment");
        menu.requireDialog().findViewById(R.id.btn_media).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    RecyclerView list()
    {
        return activity.findViewById(R.id.media_recycler_view);
    }

    View row(int i)
    {
        // Positions that are not laid out have no view holder and give null, which is why tests
        // wait for row(i) != null.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    String text(int i, int id)
    {
        return ((TextView)row(i).findViewById(id)).getText().toString();
    }

    Drawable thumbnail(int i)
    {
        return ((ImageView)row(i).findViewById(R.id.thumbnail)).getDrawable();
    }

    void tab(int i)
    {
        ((TabLayout)activity.findViewById(R.id.tabs)).getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Finds a row by URL suffix instead of relying on row order; with no match, text reaches a
     * missing row and throws, so the loop ends in a failure rather than spinning.
     */
    int rowOf(String path)
    {
        for (int i = 0; ; i++)
            if (text(i, R.id.url).endsWith(path))
                return i;
    }

    /**
     * Gives "" for a notification that does not exist yet, so await conditions can compare titles
     * before the service posts them.
     */
    static String title(Notification n)
    {
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void panelListsImagesAndPlaylistsWithAdRowsAndEmptiesOnNewPage() throws Exception
    {
        // Two images are requested before the panel opens and three more after, so the list has to
        // hold both earlier and later requests; x.css produces no row.
        page("/a.png", "/b.svg");
        mediaButton();
        page("/c", "/list.m3u8", "/x.css");
        // Four items are the three image rows plus one ad row, which the test finds at position 3.
        await(() -> list().getAdapter().getItemCount() == 4 && row(2) != null);
        // A sorted set makes the check independent of row order, and the server's base URL is cut
        // off each row's URL.
        TreeSet<String> rows = new TreeSet<>();
        for (int i = 0; i < 3; i++)
            rows.add(text(i, R.id.url).replace(server.url("/").toString(), "") + " " + text(i, R.id.type));
        assertEquals("[a.png image/png, b.svg image/svg+xml, c image/jpeg]", rows.toString());
        assertTrue(row(3) instanceof NativeAdView);
        // Thumbnails load in the background: the PNG and the JPEG end up as bitmaps, the SVG as a
        // picture.
        await(() -> thumbnail(rowOf("/a.png")) instanceof BitmapDrawable && thumbnail(rowOf("/c")) instanceof BitmapDrawable
                && thumbnail(rowOf("/b.svg")) instanceof PictureDrawable);
        // The app fetched "c" itself and sent the page's Referer with it.
        assertTrue(seen.contains("c http://page.test/"));

        // Tab 2 holds only the playlist, and its count of 1 shows it has no ad row.
        tab(2);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(server.url("/list.m3u8").toString(), text(0, R.id.url));

        // A new page start empties the list, and switching back to tab 0 shows it empty too.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.url("/next").toString(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list().getAdapter().getItemCount());
        tab(0);
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void imageShareAndDownload() throws Exception
    {
        page("/c");
        mediaButton();
        await(() -> row(0) != null);

        // Sharing wraps an ACTION_SEND in a chooser, with the remote URL as the stream and the
        // type taken from the server's Content-Type.
        row(0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(server.url("/c").toString(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The download goes to the system DownloadManager: the saved name gains .jpg although the
        // URL has none, and the page's Referer is passed on as a request header.
        row(0).findViewById(R.id.download).performClick();
        DownloadManager dm = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(server.url("/c").toString(), shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/c.jpg"));
        assertEquals("[Pair{Referer http://page.test/}]", shadowOf(request).getRequestHeaders().toString());
    }

    @Test
    public void playlistRowShowsStreamInfoAndFrame() throws Exception
    {
        page("/list.m3u8");
        mediaButton();
        tab(2);
        // The type text fills in only after the stream has been probed, so the test waits for the
        // Hz part and for the frame.
        await(() -> row(0) != null && text(0, R.id.type).contains("Hz") && thumbnail(0) != null);
        assertEquals("00:00:01.00 hls; h264 64x64 + aac 8000 Hz", text(0, R.id.type));
        assertEquals(64, ((BitmapDrawable)thumbnail(0)).getBitmap().getWidth());
        // ffmpeg fetched the playlist with the page's headers
        assertTrue(seen.contains("list.m3u8 http://page.test/"));
    }

    @Test
    public void playlistDownloadService() throws Exception
    {
        // The copy keeps the same segment names, so two.m3u8 plays the same segments as list.m3u8.
        Files.copy(new File(media, "list.m3u8").toPath(), new File(media, "two.m3u8").toPath(), StandardCopyOption.REPLACE_EXISTING);
        page("/list.m3u8", "/gone.m3u8", "/two.m3u8");
        mediaButton();
        tab(2);
        await(() -> row(2) != null);
        row(rowOf("/list.m3u8")).findViewById(R.id.download).performClick();
        row(rowOf("/gone.m3u8")).findViewById(R.id.download).performClick();
        row(rowOf("/two.m3u8")).findViewById(R.id.download).performClick();
        // Each of the three clicks started the download service with its own intent, and they are
        // read back in click order.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent third = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        // as on a device, the public Downloads folder lies in the external storage that FileProvider shares
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The first intent creates the service with start id 1, and the others reach the same
        // instance with ids 2 and 3; the checks below expect the notification with id 1, 2 or 3 to
        // belong to the download started with that id.
        FfmpegDownloadService service = Robolectric.buildService(FfmpegDownloadService.class, first).create().startCommand(0, 1).get();
        service.onStartCommand(second, 0, 2);
        service.onStartCommand(third, 0, 3);
        // Right after the three starts, the foreground notification names the first download, with
        // .m3u8 replaced by .mp4.
        Notification progress = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading list.mp4", title(progress));

        ShadowNotificationManager nm = shadowOf((NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The missing playlist fails while the downloads before and after it still finish.
        await(() -> title(nm.getNotification(1)).equals("Downloaded list.mp4")
                && title(nm.getNotification(2)).equals("Download of gone.mp4 failed") && title(nm.getNotification(3)).equals("Downloaded two.mp4"));
        // Once its queue is done, the service has left the foreground and stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
        // Progress is on a scale of 1000.
        assertEquals(1000, progress.extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(NotificationCompat.EXTRA_PROGRESS) > 0);

        Notification done = nm.getNotification(1);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "list.mp4");
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type.
        assertEquals("ftyp", new String(Files.readAllBytes(file.toPath()), 4, 4));
        // Tapping a finished download opens a chooser around a view intent for a FileProvider
        // content URI under the downloads path.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.sytaDor.FileProvider/downloads/list.mp4", view.getData().toString());
        // each finished download opens its own file
        view = shadowOf(nm.getNotification(3).contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.sytaDor.FileProvider/downloads/two.mp4", view.getData().toString());
        // The failed download's notification carries a broadcast rather than an intent that opens
        // a file.
        assertTrue(shadowOf(nm.getNotification(2).contentIntent).isBroadcast());
        // the stream was fetched with the page's headers
        for (String request : seen)
            assertTrue(request, request.endsWith(" http://page.test/"));
    }

    @Test
    public void backOrMediaButtonClosesPanel()
    {
        // list() turns null once the panel's views have left the activity; the back button closes
        // it, and so does pressing the media button a second time.
        mediaButton();
        assertTrue(list() != null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(list());

        mediaButton();
        assertTrue(list() != null);
        mediaButton();
        assertNull(list());
    }
}
