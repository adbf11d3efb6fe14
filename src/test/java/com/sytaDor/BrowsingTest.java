/*
 * Drives the app the way a user would under Robolectric. Each test starts MainActivity through a
 * controller, acts through menu items, intents, back presses and WebView client callbacks, and
 * then checks tabs, loaded URLs and views. Static helpers find the selected tab's fragment and
 * WebView, flush the main looper and read the saved search queries. The controller field is
 * shared, so @After tears down whichever activity a test built last. The WebView loads nothing, so
 * page events are fired by hand and calls are recorded through a proxy.
 */
package com.sytaDor;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing as a user does it, through App, MainActivity and the real layouts. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest
{
    /**
     * Reassigned by start and by tests that rebuild the activity, so destroy always ends the
     * latest one.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Runs work posted to the main thread, such as fragment transactions and adapter updates, so
     * that assertions see the settled state.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private MainActivity start()
    {
        // setup runs create, start, postCreate, resume and visible; the idle that follows lets the
        // tab pager attach its first fragment.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Destroying the activity resets the process-wide thumbnail cache, as the app does. */
    @After
    public void destroy() { controller.pause().stop().destroy(); }

    static TabFragment tab(MainActivity a)
    {
        // Looks the fragment up by "f" plus the adapter's item id at the selected position, the
        // tag under which the tab fragment is found; this only works after idle has let it attach.
        return (TabFragment)a.getSupportFragmentManager().findFragmentByTag(
                "f" + a.tabAdapter.getItemId(a.tabLayout.getSelectedTabPosition()));
    }

    static WebView web(MainActivity a) { return tab(a).getView().findViewById(R.id.web_view); }

    /**
     * The URL that the app last passed to loadUrl on the selected tab's WebView.
     */
    static String loaded(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

    /** Robolectric's WebView loads nothing: report the page start it would. */
    static void pageStarted(MainActivity a, String url)
    {
        // The shadow returns the client the app installed, so this runs the app's own page-start
        // handling.
        shadowOf(web(a)).getWebViewClient().onPageStarted(web(a), url, null);
    }

    static void menu(MainActivity a, int id)
    {
        ((Toolbar)a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // A menu action may post fragment work; idling lets that work finish before the caller
        // asserts.
        idle();
    }

    static List<String> savedQueries(MainActivity a)
    {
        List<String> list = new ArrayList<>();
        // Reads the app's own suggestion provider, whose rows hold the saved text in a query
        // column.
        try (Cursor c = a.getContentResolver().query(Uri.parse("content://"
                + SuggestionProvider.authority + "/suggestions"), null, null, null, null))
        {
            while (c.moveToNext())
                list.add(c.getString(c.getColumnIndexOrThrow("query")));
        }
        return list;
    }

    @Test
    public void tabsAndSelectionSurviveRecreateAndColdStart()
    {
        MainActivity a = start();
        // The new tab makes two tabs; the VIEW intent below adds a third at position 2.
        menu(a, R.id.new_tab);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        idle();
        // Selects the middle tab so a restored selection can be told apart from both the first and
        // the newest tab.
        a.tabLayout.selectTab(a.tabLayout.getTabAt(1));
        idle();

        // recreate goes through saved state, so the tab list and the selection must come back from
        // it.
        controller.recreate();
        idle();
        a = controller.get();
        assertEquals(3, a.tabLayout.getTabCount());
        assertEquals(1, a.tabLayout.getSelectedTabPosition());

        // A full destroy followed by a fresh build has no saved bundle, so the three tabs and the
        // selection come from the app's persisted tab list, the tabItems cache file that another
        // test deletes.
        controller.pause().stop().destroy();
        a = start();
        assertEquals(3, a.tabLayout.getTabCount());
        assertEquals(1, a.tabLayout.getSelectedTabPosition());
        assertEquals("https://example.org/a", a.tabAdapter.getTab(2).url);
        // Tab 1 was opened by new_tab, so after the cold start it loads the default URL.
        assertEquals(TabPagerAdapter.DEFAULT_URL, loaded(a));

        // a tab's page history outlasts two restores while another tab is selected
        shadowOf(web(a)).pushEntryToHistory("https://example.org/b");
        // Tab 1 now has a history entry; selecting tab 0 keeps it out of view through both
        // recreations.
        a.tabLayout.selectTab(a.tabLayout.getTabAt(0));
        idle();
        controller.recreate();
        controller.recreate();
        a = controller.get();
        a.tabLayout.selectTab(a.tabLayout.getTabAt(1));
        idle();
        // getUrl reads the shadow's history, so this shows that tab 1's entry survived without the
        // tab being shown in between.
        assertEquals("https://example.org/b", web(a).getUrl());
    }

    @Test
    public void viewIntentOpensOrSelectsTab()
    {
        MainActivity a = start();
        // A VIEW intent for a URL that is not open yet adds a tab after the first and selects it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        idle();
        assertEquals(2, a.tabLayout.getTabCount());
        assertEquals(1, a.tabLayout.getSelectedTabPosition());
        assertEquals("https://example.org/a", loaded(a));
        // Reporting the page start is what puts the URL into the tab's search box.
        pageStarted(a, loaded(a));
        assertEquals("https://example.org/a",
                ((SearchView)tab(a).getView().findViewById(R.id.search_view)).getQuery().toString());

        a.tabLayout.selectTab(a.tabLayout.getTabAt(0));
        // The same URL again while tab 0 is selected reselects the existing tab instead of opening
        // a third.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        idle();
        assertEquals(2, a.tabLayout.getTabCount());
        assertEquals(1, a.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void searchLoadsInCurrentTabAndSavesFinishedPages()
    {
        MainActivity a = start();
        WebViewClient client = shadowOf(web(a)).getWebViewClient();

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cats"));
        idle();
        // A plain word becomes a Google search URL, loaded in the current tab.
        assertEquals("https://www.google.com/search?q=cats", loaded(a));
        client.onPageStarted(web(a), loaded(a), null);
        // The query is stored as a suggestion once the page finishes.
        client.onPageFinished(web(a), loaded(a));
        assertTrue(savedQueries(a).contains("cats"));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "example.org"));
        idle();
        // A query such as example.org is loaded as an http URL instead of being searched.
        assertEquals("http://example.org", loaded(a));
        client.onPageStarted(web(a), loaded(a), null);
        // An HTTP error before the page finishes keeps this query out of the suggestions, so the
        // count stays at 1.
        client.onReceivedHttpError(web(a), null,
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onPageFinished(web(a), loaded(a));
        assertEquals(1, savedQueries(a).size());

        // An empty query loads nothing new and opens no tab.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
        idle();
        assertEquals("http://example.org", loaded(a));
        assertEquals(1, a.tabLayout.getTabCount());

        // a cold start by a search, before the tab's fragment exists
        controller.pause().stop().destroy();
        // Removes the cache file that holds the tab list so nothing from the earlier run is
        // restored; the search then arrives in the creating intent rather than through newIntent.
        new File(a.getCacheDir(), "tabItems").delete();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dogs")).setup();
        idle();
        assertEquals("https://www.google.com/search?q=dogs", loaded(controller.get()));
    }

    @Test
    public void newTabLongClickCloseAndTabIcons() throws Exception
    {
        MainActivity a = start();
        menu(a, R.id.new_tab);
        assertEquals(2, a.tabLayout.getTabCount());
        assertEquals(1, a.tabLayout.getSelectedTabPosition());
        assertEquals(TabPagerAdapter.DEFAULT_URL, loaded(a));

        // A long click closes tab 0; the remaining tab keeps its id 2, so ids are not renumbered.
        assertTrue(a.tabLayout.getTabAt(0).view.performLongClick());
        idle();
        assertEquals(1, a.tabLayout.getTabCount());
        assertEquals(2, a.tabAdapter.getItemId(0));
        // The last remaining tab cannot be closed this way: the long click returns false and the
        // count stays at 1.
        assertFalse(a.tabLayout.getTabAt(0).view.performLongClick());
        assertEquals(1, a.tabLayout.getTabCount());

        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        pageStarted(a, "https://example.org/");
        // Icons of 16, 64 and 32 px arrive in that order, and the tab ends up with the largest,
        // 64, rather than the latest.
        chrome.onReceivedIcon(web(a), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        chrome.onReceivedIcon(web(a), Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        chrome.onReceivedIcon(web(a), Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        assertEquals(64, iconWidth(a));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        // Two responses are queued although one request is expected, so a second fetch would not
        // block; it would show up in the request count.
        for (int i = 0; i < 2; i++)
            server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.start(InetAddress.getLoopbackAddress(), 0);
        try
        {
            pageStarted(a, "https://example.org/b");
            // Two touch-icon URLs for the page started just before: the 40px download ends up as
            // the tab icon and only one request reaches the server.
            chrome.onReceivedTouchIconUrl(web(a), server.url("/a.png").toString(), false);
            chrome.onReceivedTouchIconUrl(web(a), server.url("/b.png").toString(), false);
            // Polls at most 200 times every 25 ms, about 5 s, idling the looper each time so the
            // result of the background fetch can reach the tab.
            for (int i = 0; i < 200 && iconWidth(a) != 40; i++)
            {
                Thread.sleep(25);
                idle();
            }
            assertEquals(40, iconWidth(a));
            assertEquals(1, server.getRequestCount());
        }
        finally
        {
            server.shutdown();
        }
    }

    static int iconWidth(MainActivity a)
    {
        Drawable d = a.tabLayout.getTabAt(a.tabLayout.getSelectedTabPosition()).getIcon();
        // -1 when the tab has no bitmap icon, so it never equals an expected width.
        return d instanceof BitmapDrawable ? ((BitmapDrawable)d).getBitmap().getWidth() : -1;
    }

    static RecyclerView grid(MainActivity a)
    {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("ThumbnailFragment");
        // Null once the thumbnail fragment is gone or not added; the tests treat that as the grid
        // being closed.
        if (f == null || !f.isAdded())
            return null;
        RecyclerView list = f.getView().findViewById(R.id.thumbnail_recycler_view);
        // Robolectric does no layout pass on its own; measuring and laying out at 1000x2000 makes
        // the RecyclerView bind view holders so that cards can be found by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static void clickCard(MainActivity a, int position, int viewId)
    {
        // Clicks a child view of the card at that adapter position and then lets the resulting
        // fragment and tab work run.
        grid(a).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void thumbnailGridSelectsAndClosesTabs()
    {
        MainActivity a = start();
        menu(a, R.id.new_tab);
        menu(a, R.id.new_tab);

        menu(a, R.id.thumbnails);
        // One card for each tab: the first tab and the two new ones.
        assertEquals(3, grid(a).getAdapter().getItemCount());
        // Tapping a screenshot selects that tab and closes the grid.
        clickCard(a, 0, R.id.screenshot);
        assertNull(grid(a));
        assertEquals(0, a.tabLayout.getSelectedTabPosition());
        // the grid leaves no back-stack entry: the next back closes the find bar
        tab(a).showFindBar();
        back(a);
        assertEquals(0, findBar(a).getDisplayedChild());

        menu(a, R.id.thumbnails);
        // Back closes an open grid.
        back(a);
        assertNull(grid(a));
        menu(a, R.id.thumbnails);
        // Closing card 0 removes tab 0 while the grid stays open, now with two cards.
        clickCard(a, 0, R.id.close);
        assertEquals(2, a.tabLayout.getTabCount());
        assertEquals(2, grid(a).getAdapter().getItemCount());
        clickCard(a, 1, R.id.screenshot);
        assertNull(grid(a));
        // After the removal, card 1 stands for the former tab 2, which is now at position 1.
        assertEquals(1, a.tabLayout.getSelectedTabPosition());

        menu(a, R.id.thumbnails);
        clickCard(a, 0, R.id.close);
        assertNotNull(grid(a));
        // Closing the last card also closes the grid and leaves no tab.
        clickCard(a, 0, R.id.close);
        assertNull(grid(a));
        assertEquals(0, a.tabLayout.getTabCount());
        // leaving and coming back with no tab
        controller.pause().stop().start().resume();
        // A new tab must work normally after the empty resume: with history available, back calls
        // goBack once.
        menu(a, R.id.new_tab);
        shadowOf(web(a)).setCanGoBack(true);
        back(a);
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
    }

    static void back(MainActivity a)
    {
        // Goes through the dispatcher so that the app's registered back callbacks run in their
        // order.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    static ViewSwitcher findBar(MainActivity a) { return tab(a).getView().findViewById(R.id.search_switcher); }

    @Test
    public void mainMenuFindInPageAndBack()
    {
        MainActivity a = start();
        TabFragment tab = tab(a);
        WebView web = web(a);
        // The recording proxy is installed before any find call, so every one of them is captured.
        List<String> calls = recordWebViewCalls(web);

        menu(a, R.id.main_menu);
        DialogFragment mainMenu = (DialogFragment)a.getSupportFragmentManager().findFragmentByTag("MainMenuFragment");
        assertTrue(mainMenu.getDialog().isShowing());
        mainMenu.getDialog().findViewById(R.id.btn_find_text).performClick();
        idle();
        // Choosing find removes the menu dialog fragment and switches the bar to its find child at
        // index 1.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("MainMenuFragment"));
        ViewSwitcher bar = tab.getView().findViewById(R.id.search_switcher);
        assertEquals(1, bar.getDisplayedChild());

        ((TextView)tab.getView().findViewById(R.id.text_find_text)).setText("cat");
        ((WebView.FindListener)ReflectionHelpers.getField(web, "mFindListener"))
                .onFindResultReceived(0, 3, true);
        // The find listener that the app set is taken from WebView's private field and called
        // directly with active match 0 of 3; the count shows it one-based as 1/3.
        assertEquals("1/3", ((TextView)tab.getView().findViewById(R.id.text_find_count)).getText().toString());
        tab.getView().findViewById(R.id.text_find_next).performClick();
        tab.getView().findViewById(R.id.text_find_prev).performClick();
        // Typing cat started findAllAsync; next and previous map to findNext(true) and
        // findNext(false).
        assertEquals("[findAllAsync[cat], findNext[true], findNext[false]]", calls.toString());
        tab.getView().findViewById(R.id.text_find_cancel).performClick();
        assertEquals(0, bar.getDisplayedChild());

        // back: full-screen video first, then the find bar, then the page history
        tab.showFindBar();
        View video = new View(a);
        boolean[] hidden = {false};
        // Full-screen video puts the custom view into the fragment container; the callback flags
        // that the app asked to leave it.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(a.findViewById(R.id.fragment_container), video.getParent());
        shadowOf(web).setCanGoBack(true);
        // The first back only leaves the video: the find bar stays open and goBack is not called.
        back(a);
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(1, bar.getDisplayedChild());
        // The second back closes the find bar; goBack is still not called although history exists.
        back(a);
        assertEquals(0, bar.getDisplayedChild());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        back(a);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With no history left, back falls through and finishes the activity.
        back(a);
        assertTrue(a.isFinishing());
    }

    /** Robolectric's WebView has no engine: record what the app asks of it. */
    static List<String> recordWebViewCalls(WebView web)
    {
        List<String> calls = new ArrayList<>();
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Class<?> type = provider.getClass().getInterfaces()[0];
        // Replaces the provider with a proxy of its first interface; method names starting with
        // find are logged with their arguments, and every call is still passed on to the real
        // provider.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[]{type}, (proxy, method, args) -> {
                    if (method.getName().startsWith("find"))
                        calls.add(method.getName() + Arrays.toString(args));
                    return method.invoke(provider, args);
                }));
        return calls;
    }

    @Test
    public void sslErrorDialogProceedsOrStops()
    {
        MainActivity a = start();
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler()
        {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("bad.example", "nobody", (Date)null, (Date)null), "https://bad.example/");

        // The same error is raised twice, each time on a new dialog: answered once with the
        // positive button and once with the negative button.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE})
        {
            shadowOf(web(a)).getWebViewClient().onReceivedSslError(web(a), handler, error);
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((AlertDialog)dialog).getButton(button).performClick();
            idle();
            assertFalse(dialog.isShowing());
        }
        // Positive maps to proceed and negative to cancel, each called exactly once.
        assertEquals("[proceed, cancel]", answers.toString());
    }
}
