/*
 * Produces the scaled favicon and screenshot images for thumbnails. Screenshots have a fixed width
 * of 240, and their height follows the first non-zero aspect ratio seen, which is kept in static
 * fields shared by every caller.
 */
package com.sytaDor.thumbnail;

import android.graphics.Bitmap;
import android.webkit.WebView;

public class ThumbnailCapture {

    private static float aspectRatio;
    private static int thumbnailWidth = 240;
    private static int thumbnailHeight;

    public static Bitmap scaleFavicon(Bitmap favicon) {
        if (favicon == null) return null;
        return Bitmap.createScaledBitmap(favicon, 50, 50, true);
    }

    public static Bitmap captureScaled(WebView webview) {
        try {
            if (aspectRatio <= 0) {
                int vw = webview.getWidth(), vh = webview.getHeight();
                if (vw > 0 && vh > 0) {
                    aspectRatio = (float) vh / vw;
                    thumbnailHeight = Math.round(aspectRatio * thumbnailWidth);
                }
            }
            // Arguments are evaluated left to right, so captureWebView runs before thumbnailHeight
            // is read. A 1080x1920 view gives a ratio of about 1.778 and a height of round(426.67)
            // = 427. Any failure returns null.
            return Bitmap.createScaledBitmap(captureWebView(webview), thumbnailWidth, thumbnailHeight, true);

        } catch (Exception ignored) {
        }

        return null;
    }

    public static Bitmap captureWebView(final WebView webview) {
        try {

            webview.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(webview.getDrawingCache());
            if (aspectRatio <= 0) {
                aspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
                thumbnailHeight = Math.round(aspectRatio * thumbnailWidth);
            }
            webview.destroyDrawingCache();
            return bitmap;

        } catch (Exception ignored) {
        }

        return null;
    }
}
