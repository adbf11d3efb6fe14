/*
 * Stateless static helpers: Base64 and UUID strings, walking Context wrappers to the hosting
 * Activity, reducing a URL to its host, writing a Parcelable to a file and reading it back,
 * animating a view's right margin, and normalizing MIME types.
 */
package com.sytaDor;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class Utils {

    public static String encodeBase64(String from) {
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out line breaks, so the
        // result is one line that fits in a URL.
        return Base64.encodeToString(from.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    public static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity turns up; it returns null once a base
        // context is not a wrapper, as with the application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Tries the view's own context first, then the root view's, then that of the root's content
     * view, and returns the first Activity found or null.
     */
    public static Activity findActivityFromView(View view) {
        if (view == null) {
            return null;
        }
        Activity activity = findActivity(view.getContext());
        if (activity != null) {
            return activity;
        }
        View rootView = view.getRootView();
        if (rootView == null) {
            return null;
        }
        activity = findActivity(rootView.getContext());
        if (activity != null) {
            return activity;
        }
        rootView = rootView.findViewById(android.R.id.content);
        if (rootView != null) {
            activity = findActivity(rootView.getContext());
        }
        return activity;
    }

    public static String extractHost(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        url = Uri.parse(url).getAuthority();
        if (TextUtils.isEmpty(url))
            return null;
        return url.startsWith("www.") ? url.substring(4) : url;
    }

    public static Parcelable readParcelable(File file) {
        Parcel parcel = Parcel.obtain();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[(int) raf.length()];
            raf.readFully(b);
            parcel.unmarshall(b, 0, b.length);
            // The rewind is needed because unmarshall leaves the position at the end of the data.
            parcel.setDataPosition(0);
            return parcel.readParcelable(Utils.class.getClassLoader());
        } catch (Throwable ex) {
            Log.d("Utils", "readParcelable", ex);
        } finally {
            parcel.recycle();
        }
        return null;
    }

    public static ValueAnimator animateRightMargin(View view, int initialValue, int finalValue) {
        // The animator is returned unstarted, so the caller sets the duration and starts it; the
        // view's layout params must be MarginLayoutParams, or the cast fails on the first frame.
        final ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setIntValues(initialValue, finalValue);
        valueAnimator.addUpdateListener(animation -> {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                    view.getLayoutParams();
            layoutParams.rightMargin = (int) animation.getAnimatedValue();
            view.setLayoutParams(layoutParams);
        });
        return valueAnimator;
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * The Content-Type value without its parameters, trimmed and lower case; "" for null.
     */
    public static String normalizeMimeType(String contentType) {
        if (contentType == null)
            return "";
        // For "Text/HTML; charset=UTF-8", this cuts at the semicolon and returns text/html.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        return contentType.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean writeParcelable(Parcelable p, File file) {
        Parcel parcel = Parcel.obtain();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            parcel.writeParcelable(p, 0);
            byte[] b = parcel.marshall();
            raf.write(b);
            // Mode rw does not truncate, so this cuts off leftover bytes when the file held a
            // longer earlier write.
            raf.setLength(b.length);
        } catch (Throwable ex) {
            Log.d("Utils", "writeParcelable", ex);
            return false;
        } finally {
            parcel.recycle();
        }
        return true;
    }
}
