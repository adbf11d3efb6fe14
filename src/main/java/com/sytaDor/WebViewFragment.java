/*
 * Hosts the WebView for one browser tab inside its parent TabFragment. Page, icon, find and
 * request events from the WebView clients are forwarded to that tab, to a thumbnail updater and to
 * the activity's search history, while errors only set loadError. Restoring WebView state, or
 * loading the tab's URL, is put off from onViewCreated to the next onResume, and pendingRestore
 * changes onPause and onSaveInstanceState until then. It also shows an SSL prompt and a fullscreen
 * custom view, and keeps the widest favicon seen per page, fetching a touch icon once unless a
 * favicon wider than 32 pixels arrived first.
 */
package com.sytaDor;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sytaDor.thumbnail.ThumbnailManager;
import com.sytaDor.thumbnail.ThumbnailUpdater;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, WebView.FindListener {
    /**
     * One builder is shared; each fetch sets its URL on it and builds a new Request.
     */
    private static final Request.Builder GET_REQUEST = new Request.Builder().method("GET", null);
    /**
     * Read from shouldInterceptRequest, which the WebView calls off the main thread, so the field
     * is volatile.
     */
    private volatile TabFragment tab;
    private String logTag;
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    private String pendingHost;
    private ThumbnailUpdater thumbnailTracker;
    /**
     * The Bundle passed to onViewCreated, held until the first onResume hands it to restoreState.
     */
    private Bundle savedState;
    /**
     * Width in pixels of the best favicon for the current page; it is reset to 0 on each page
     * start.
     */
    private int bestIconWidth;
    /**
     * Set when onResume restored WebView state, so the next page start keeps the current title and
     * thumbnail.
     */
    private boolean restoredFromState;
    private boolean iconRequested;
    /**
     * True from onViewCreated until the next onResume; in that span, the WebView has neither
     * loaded nor restored anything.
     */
    private boolean pendingRestore;

    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    int tabIndex;
    /**
     * Set by any error the WebView reports for a request or HTTP response, and cleared on page
     * start or loadUrl; while it is set, a finished page is not saved to search history.
     */
    boolean loadError;

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            handlePageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            handlePageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only records the request on the tab; returning null lets the WebView load it as
            // usual.
            interceptRequest(request);
            return null;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            loadError = true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            loadError = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handler is not called; the dialog's buttons decide between proceeding
            // and cancelling.
            showSslDialog(handler, error);
        }
    };

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            updateFavicon(icon);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            fetchTouchIcon(url);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (view == null)
                return;
            showCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            WebViewFragment.this.hideCustomView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must be a TabFragment, or this cast throws.
        tab = (TabFragment) getParentFragment();
        int tabId = tab.getTabId();
        thumbnailTracker = ThumbnailManager.getInstance().createUpdater(getContext(), tabId);
        logTag = "WebViewFragment" + '(' + tabId + ')';
        Log.d(logTag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the main view
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onDestroyView() {
        Log.d(logTag, "onDestroyView");
        // The WebView is destroyed together with the view, and the thumbnail updater stops
        // following it.
        webView.destroy();
        thumbnailTracker.detach();

        Log.d("###", "webview fragment view destroyed:" + tabIndex);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.d(logTag, "onPause");
        swipeRefresh.setRefreshing(false);
        // Pausing is skipped until onResume has run once since view creation; in that case
        // onResume loads instead of resuming.
        if (!pendingRestore) {
            webView.onPause();
        }
        thumbnailTracker.onPageUpdated();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
        if (!pendingRestore) {
            webView.onResume();
        } else {
            pendingRestore = false;
            // The held state is cleared before use, so a later resume cannot restore it again.
            Bundle state = savedState;
            savedState = null;
            // restoreState returns null when the Bundle holds no usable history; the tab's stored
            // URL is loaded then.
            if (state != null && webView.restoreState(state) != null) {
                restoredFromState = true;
                Log.d(logTag, "restoreWebViewState");
            } else {
                webView.loadUrl(tab.getTabUrl());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Until the pending restore in onResume has run, the held saved state is written again.
        if (!pendingRestore) {
            Log.d(logTag, "onSaveInstanceState");
            // Thumbnail and WebView state share one Bundle, which later comes back through
            // onViewCreated for restoring.
            thumbnailTracker.saveState(outState);
            webView.saveState(outState);
        } else if (savedState != null) {
            outState.putAll(savedState);
        }
    }

    @Override
    public void onBackPressed() {
        if (customViewCallback != null) {
            hideCustomView();
            return;
        }
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("ThumbnailFragment") == null) {
            if (tab.hideFindBar())
                return;
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        // With this fragment's callback disabled, the activity's back handling goes to the next
        // handler instead of coming back here; it is enabled again right after.
        backPressCallback.setEnabled(false);
        requireActivity().onBackPressed();
        backPressCallback.setEnabled(true);
    }

    void interceptRequest(WebResourceRequest request) {
        tab.addMediaRequest(request);
    }

    public void clearSearchMatches() {
        webView.clearMatches();
    }

    // swipe-refresh callback
    @Override
    public void onRefresh() {
        webView.reload();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(logTag, "onViewCreated");

        // find our swipe refresh layout and set the listener
        (swipeRefresh = view.findViewById(R.id.swipe_refresh)).setOnRefreshListener(this);

        final WebView wv = webView = view.findViewById(R.id.web_view);
        wv.setWebViewClient(webViewClient);
        wv.setWebChromeClient(chromeClient);
        wv.setFindListener(this);

        // Cookies, including third-party cookies for this WebView, are accepted; CookieManager is
        // process-wide, so acceptance applies to every WebView.
        CookieManager.getInstance().setAcceptCookie(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

        final WebSettings settings = wv.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        // Compatibility mode lets some insecure content, such as images, load on HTTPS pages.
        if (Build.VERSION.SDK_INT >= 21)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The tab's index, not the id from getTabId() that onCreate uses for the log tag and
        // thumbnail updater.
        tabIndex = tab.getTabIndex();
        Log.d("###", "webview fragment view created:" + tabIndex);
        thumbnailTracker.attach(tabIndex, wv);

        // The Bundle is null on first creation; onResume then loads the tab's URL.
        savedState = savedInstanceState;
        pendingRestore = true;
    }

    void showSslDialog(SslErrorHandler handler, SslError error) {
        // Ask the user if they want to proceed and update the UI accordingly
        Log.d("WebViewFragment", "onReceivedSslError " + error.getUrl());

        final DialogInterface.OnClickListener dialogConfirm = (DialogInterface dialog, int which) -> {
            // The dialog can't be cancelled, so one of its two buttons always runs this; anything
            // but the positive button cancels the load.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                handler.cancel();
            } else {
                handler.proceed();
            }
        };

        new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.ssl_error, error.getUrl()))
                .setPositiveButton(R.string.ssl_proceed, dialogConfirm)
                .setNegativeButton(R.string.ssl_stop_loading, dialogConfirm)
                .create().show();
    }

    public void findAll(String text) {
        webView.findAllAsync(text);
    }

    @Override
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        tab.updateFindCount(activeMatchOrdinal, numberOfMatches, isDoneCounting);
    }

    public void findNext(boolean forwards) {
        webView.findNext(forwards);
    }

    /**
     * pendingHost replaces the URL's host when this load finishes without error; with no WebView
     * yet, only the fields change and nothing loads.
     */
    public void loadUrl(String url, String pendingHost) {
        loadError = false;
        this.pendingHost = pendingHost;
        final WebView wv = webView;
        if (wv != null) {
            wv.loadUrl(url);
        }
    }

    void hideCustomView() {
        // Undoes showCustomView: it clears the fullscreen flags, removes the view and then informs
        // the WebView through the callback; with neither set, it does nothing.
        if (customView != null) {
            Activity activity = requireActivity();
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            customView.setVisibility(View.GONE);
            FrameLayout viewGroup = activity.findViewById(R.id.fragment_container);
            viewGroup.removeView(customView);
            customView = null;
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    void handlePageFinished(WebView view, String url) {
        swipeRefresh.setRefreshing(false);
        thumbnailTracker.onPageFinished();
        if (!loadError) {
            String host = pendingHost;
            if (TextUtils.isEmpty(host))
                host = Utils.extractHost(url);
            else
                pendingHost = null;
            ((MainActivity) requireActivity()).saveSearchQuery(url, host);
        }
        // Flushes cookies to storage on each finished page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().flush();
    }

    void handlePageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(logTag, "onPageStarted " + url);
        bestIconWidth = 0;
        loadError = false;
        iconRequested = false;
        tab.resetForUrl(url);
        // The first page start after a state restore keeps the restored title and thumbnail and
        // shows no refresh spinner.
        if (restoredFromState) {
            restoredFromState = false;
        } else {
            tab.setTabTitle(url);
            tab.updateThumbnail(null);
            swipeRefresh.setRefreshing(true);
        }
    }

    void updateFavicon(Bitmap bitmap) {
        int width = bitmap.getWidth();
        // Only wider icons replace the thumbnail: 16 and then 32 pixels both update it, and a
        // later 16 is ignored.
        if (width > bestIconWidth) {
            bestIconWidth = width;
            tab.updateThumbnail(bitmap);
        }
    }

    void fetchTouchIcon(String url) {
        // Skips when a fetch already ran for this page or a favicon wider than 32 pixels arrived;
        // the fetched icon must still beat the current best in updateFavicon.
        if (iconRequested || bestIconWidth > 32)
            return;
        iconRequested = true;
        App.httpClient.newCall(GET_REQUEST.url(url).build())
                .enqueue(new IconFetchCallback());
    }

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        Activity activity = requireActivity();
        Window window = activity.getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
        // Colour 0 is fully transparent.
        window.setNavigationBarColor(0);
        FrameLayout frameLayout = activity.findViewById(R.id.fragment_container);
        frameLayout.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // The view is made visible 200 ms after it is added to the container.
        frameLayout.postDelayed(() -> view.setVisibility(View.VISIBLE), 200);
    }

    /**
     * A new instance is made for each fetch, so the bitmap field belongs to a single request;
     * failures are dropped without a retry.
     */
    private class IconFetchCallback implements Callback, Runnable {
        private Bitmap bitmap;

        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                try (ResponseBody body = response.body()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
                    if (bitmap != null) {
                        this.bitmap = bitmap;
                        requireActivity().runOnUiThread(this);
                    }
                }
            } catch (Throwable ignore) {
            }
        }

        @Override
        public void run() {
            updateFavicon(bitmap);
        }
    }

    /**
     * WebView timers are process-wide, so this pauses JavaScript timers and layout in every
     * WebView of the app, not only this tab's.
     */
    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }
}
