/*
 * Represents one media URL fetched by a WebView, with its request headers, and lazily learns its
 * MIME type and a short stream summary. fromRequest turns a GET request into an instance and
 * reuses an equal cached one, so results found earlier stay attached. resolveMimeType fills
 * mimeType from the path extension or from an HTTP GET. extractFrame runs FFmpeg to save one frame
 * and parses its log into streamInfo. Results arrive through callbacks that may run on background
 * threads.
 */
package com.sytaDor.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.sytaDor.App;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MediaResource {

    private final static MimeTypeMap mimeTypes;

    /**
     * Keyed by the instance itself through equals and hashCode. Entries are added only after a
     * network MIME lookup, and up to 1024 are kept.
     */
    private static final LruCache<MediaResource, MediaResource> cache;

    static {
        mimeTypes = MimeTypeMap.getSingleton();
        cache = new LruCache<>(1024);
    }

    public final Uri uri;
    public final Map<String, String> headers;
    /**
     * Null means not yet resolved, and an empty mimeType marks a failed lookup so it is not
     * repeated. Both are volatile because OkHttp and FFmpegKit callbacks write them from their own
     * threads.
     */
    public volatile String mimeType, streamInfo;

    private MediaResource(final Uri uri, final Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    /**
     * Skips null, empty and non-matching entries and returns the first trimmed line with the
     * prefix, or null when the log ends. The iterator stays just past the match, so the caller's
     * next() reads the entry after it.
     */
    private static String findLineStartingWith(final Iterator<Log> iterator, final String startsWith) {
        Log logLine;
        String line = null;
        while (iterator.hasNext() && ((logLine = iterator.next()) == null
                || TextUtils.isEmpty(line = logLine.getMessage())
                || !(line = line.trim()).startsWith(startsWith))) {
        }
        return line != null && line.startsWith(startsWith) ? line : null;
    }

    public static MediaResource fromRequest(final WebResourceRequest request) {
        if (request != null && "GET".equals(request.getMethod())) {
            final Uri uri = request.getUrl();
            if (uri == null) return null;
            final MediaResource resource = new MediaResource(uri, request.getRequestHeaders());
            // Returns the cached equal instance when there is one, so it keeps its resolved
            // values.
            final MediaResource cached = cache.get(resource);
            return cached == null ? resource : cached;
        }
        return null;
    }

    private static String timestampName() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
    }

    public String fileName() {
        String fileName = uri.getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = timestampName();
        }
        // HLS playlists get an .mp4 name: video.m3u8 becomes video.mp4, and a bare .m3u8 becomes a
        // timestamp plus .mp4.
        if ("audio/x-mpegurl".equals(mimeType)) {
            final int p = fileName.lastIndexOf(".m3u8");
            if (p > 0) {
                fileName = fileName.substring(0, p);
            } else if (p == 0)
                fileName = timestampName();
            return fileName + ".mp4";
        }
        final String ext = MimeTypeMap.getFileExtensionFromUrl(fileName);
        // A name that already has an extension, or an unknown MIME type, leaves the name as is.
        // Otherwise the type's extension is added, so clip with video/mp4 becomes clip.mp4.
        if (!TextUtils.isEmpty(ext) || TextUtils.isEmpty(mimeType)) return fileName;
        return fileName + '.' + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public File cacheFile(final Context context) {
        // Only the URI's hash names the file, so resources that differ only in headers share one
        // file.
        return new File(context.getCacheDir(), Integer.toHexString(uri.hashCode()) + ".jpg");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaResource that = (MediaResource) o;
        return uri.equals(that.uri) && headers.equals(that.headers);
    }

    /**
     * When mimeType is already set, empty string included, the callback runs at once. An extension
     * in the path is looked up in the platform table; otherwise a GET is enqueued, and its
     * callback runs later on an OkHttp thread, outside this lock.
     */
    public synchronized void resolveMimeType(final MimeTypeCallback callback) {
        if (mimeType == null) {
            final Uri u = uri;
            final String ext = MimeTypeMap.getFileExtensionFromUrl(u.getPath());
            if (TextUtils.isEmpty(ext)) {
                final Request request = new Request.Builder().method("GET", null)
                        .url(u.toString())
                        .headers(Headers.of(headers))
                        .build();
                App.httpClient.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                try {
                                    try (final ResponseBody body = response.body()) {
                                        // A missing body or Content-Type throws here and falls
                                        // through to the empty-string fallback.
                                        final String mt = body.contentType().toString();
                                        mimeType = mt == null ? "" : mt;
                                    } catch (Throwable e) {
                                        mimeType = "";
                                    }
                                } catch (Throwable e) {
                                    mimeType = "";
                                }
                                // Only network results are cached, so later fromRequest calls
                                // reuse this instance and skip the request.
                                cache.put(MediaResource.this, MediaResource.this);
                                callback.onMimeTypeResolved(MediaResource.this, mimeType);
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                mimeType = "";
                                callback.onMimeTypeResolved(MediaResource.this, "");
                            }
                        });
                return;
            } else {
                final String s = mimeTypes.getMimeTypeFromExtension(ext);
                mimeType = s != null ? s : "";
            }
        }
        callback.onMimeTypeResolved(this, mimeType);
    }

    /**
     * Walks the log in order: the container format from Input #0, the entry after Duration:, then,
     * for each Stream #0:N marker, the entry after it. Returns without calling back if either of
     * the first two markers is missing. Example result: 00:00:10.00 mov; h264 1280x720 + aac 44100
     * Hz.
     */
    synchronized void parseStreamInfo(final List<Log> log, final InfoCallback callback) {
        if (log == null || log.isEmpty()) return;
        final Iterator<Log> iterator = log.iterator();
        String inputStreams = findLineStartingWith(iterator, "Input #0");
        if (inputStreams == null) return;
        // Input #0, mov,mp4, from 'x' splits on commas to give mov.
        String format = inputStreams.split("\\p{Space}*,\\p{Space}*")[1];
        if (findLineStartingWith(iterator, "Duration:") == null) return;
        StringBuilder sb = new StringBuilder(iterator.next()
                .getMessage().trim()).append(' ').append(format);
        // Reused as the separator: a semicolon before the first stream and a plus sign before
        // later ones.
        format = "; ";
        for (int i = 0; findLineStartingWith(iterator, "Stream #0:" + i) != null; i++) {
            // : Video: h264 (High), yuv420p, 1280x720 splits into an empty token, Video, h264 and
            // so on, so tokens[1] is the kind and tokens[2] is the codec.
            final String[] tokens = iterator.next().getMessage().trim().split("[:,\\p{Space}]+");
            if (tokens.length < 3) continue;
            if ("video".equalsIgnoreCase(tokens[1])) {
                sb.append(format).append(tokens[2]);
                for (int j = 3; j < tokens.length; j++) {
                    final String s = tokens[j];
                    if (s.matches("\\p{Digit}+x\\p{Digit}+")) {
                        sb.append(' ').append(tokens[j]);
                        break;
                    }
                }
            } else if ("audio".equalsIgnoreCase(tokens[1])) {
                sb.append(format).append(tokens[2]);
                for (int j = 3; j < tokens.length; j++) {
                    // The token before Hz is the sample rate, for example 44100.
                    if ("Hz".equals(tokens[j])) {
                        sb.append(' ').append(tokens[j - 1]).append(" Hz");
                        break;
                    }
                }
            } else continue;
            format = " + ";
        }
        streamInfo = sb.toString();
        callback.onInfoReady(this, streamInfo);
    }

    @Override
    public int hashCode() {
        return uri.hashCode() ^ headers.hashCode();
    }

    /**
     * Calls back at once with the stored info. When there is none and the MIME type is known, it
     * stores the subtype (mp4 for video/mp4) as provisional info, which prevents repeated FFmpeg
     * runs, and starts FFmpeg. The callback may then fire a second time with the parsed summary.
     */
    public synchronized void extractFrame(final Context context, final InfoCallback callback) {
        String info = streamInfo;
        if (info == null) {
            info = "";
            final String mt = mimeType;
            if (!TextUtils.isEmpty(mt)) {
                int idx = mt.lastIndexOf('/');
                if (idx >= 0) {
                    info = mt.substring(idx + 1);
                    streamInfo = info;
                }
                // arguments are quoted so that spaces stay inside them; a quote in the URL is percent-encoded
                StringBuilder sb = new StringBuilder("-y");
                // FFmpeg's -headers value is one CRLF-ended Key:Value line per header.
                if (headers != null && !headers.isEmpty()) {
                    sb.append(" -headers \"");
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        // a quote in a value would end the -headers argument
                        sb.append(String.valueOf(e.getKey()).replace("\"", "")).append(':').append(String.valueOf(e.getValue()).replace("\"", "")).append("\r\n");
                    }
                    sb.append('"');
                }
                final File file = cacheFile(context);
                // -y overwrites a frame file from an earlier run, and -vframes 1 stops after one
                // frame.
                sb.append(" -i \"").append(uri.toString().replace("\"", "%22")).append("\" -vframes 1 \"").append(file.getAbsolutePath()).append('"');
                FFmpegKit.executeAsync(sb.toString(), new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(FFmpegSession session) {
                        if (session != null) {
                            parseStreamInfo(session.getAllLogs(), callback);
                            file.deleteOnExit();
                        } else {
                            // Clearing streamInfo lets a later call retry.
                            streamInfo = null;
                        }
                    }
                });
            }
        }
        callback.onInfoReady(this, info);
    }

    public interface MimeTypeCallback {
        void onMimeTypeResolved(MediaResource resource, String mimeType);
    }

    public interface InfoCallback {
        void onInfoReady(MediaResource resource, String info);
    }

}
