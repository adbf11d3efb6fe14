// Stand-in for FFmpegKit (not served): FFmpegKitConfig, here only getSafParameterForWrite.
// FFmpegKit hands its ffmpeg an open descriptor of the Uri; the ffmpeg program run here cannot
// take one, so for a content Uri it writes a new file of the Uri's name in the cache dir, which
// FFmpegKit copies into the Uri through the ContentResolver once ffmpeg has exited.
package com.arthenica.ffmpegkit;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FFmpegKitConfig {
    private static final Map<String, Uri> safUris = new HashMap<>();
    private static final Map<String, ContentResolver> safResolvers = new HashMap<>();
    private static int safCount;

    /**
     * Gives a plain file path rather than FFmpegKit's "saf:" parameter, so only the ffmpeg program
     * run here can use it.
     */
    public static synchronized String getSafParameterForWrite(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // A directory of its own keeps the name, whose extension tells ffmpeg the format.
        File dir = new File(context.getCacheDir(), "ffmpegkit-saf-" + (++safCount));
        dir.mkdirs();
        File file = new File(dir, uri.getLastPathSegment());
        // ffmpeg would not overwrite a file left from an earlier run
        file.delete();
        safUris.put(file.getPath(), uri);
        safResolvers.put(file.getPath(), context.getContentResolver());
        return file.getPath();
    }

    /**
     * Copies what ffmpeg wrote for each of the arguments that getSafParameterForWrite gave into its
     * Uri.
     */
    static void finishSafWrites(String[] arguments) throws IOException {
        for (String argument : arguments) {
            Uri uri;
            ContentResolver resolver;
            synchronized (FFmpegKitConfig.class) {
                uri = safUris.remove(argument);
                resolver = safResolvers.remove(argument);
            }
            if (uri == null) {
                continue;
            }
            File file = new File(argument);
            try {
                if (file.isFile()) {
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = resolver.openOutputStream(uri)) {
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            } finally {
                file.delete();
                file.getParentFile().delete();
            }
        }
    }
}
