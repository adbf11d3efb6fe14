/*
 * Exercises TabPagerAdapter's ids, positions and saved state, host extraction for tab titles,
 * search URLs built from ACTION_SEARCH intents, and how ACTION_WEB_SEARCH is started. A fresh
 * MainActivity is set up before each test and destroyed after it. Adapter tests build their own
 * TabPagerAdapter on that activity; the other tests send intents or page starts through the
 * activity itself.
 */
package com.sytaDor;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that browsing rests on: tab ids and positions, tab titles, search URLs. */
@RunWith(RobolectricTestRunner.class)
public class TabRulesTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroy() { controller.pause().stop().destroy(); }

    @Test
    public void tabIdsAndPositionsAfterAddsRemovesAndRestore()
    {
        // A new adapter already holds one tab, so the first addTab returns position 1 and the null
        // URL tab lands at position 2 with DEFAULT_URL.
        TabPagerAdapter tabs = new TabPagerAdapter(activity);
        assertEquals(1, tabs.addTab("https://example.org/"));
        assertEquals(2, tabs.addTab(null));
        assertEquals(TabPagerAdapter.DEFAULT_URL, tabs.getTab(2).url);

        // removeTab takes a position: with three tabs, 3 and -1 are out of range, and removing
        // position 1 drops id 2 and leaves ids 1 and 3.
        assertFalse(tabs.removeTab(3));
        assertFalse(tabs.removeTab(-1));
        assertTrue(tabs.removeTab(1));
        assertEquals(2, tabs.getItemCount());
        assertEquals(3, tabs.getItemId(1));
        assertEquals(1, tabs.getTabPosition(3));
        assertTrue(tabs.getTabPosition(2) < 0);
        assertFalse(tabs.containsItem(2));
        assertEquals(3, tabs.findTabById(3).tabId);

        Bundle state = new Bundle();
        tabs.saveState(state);
        TabPagerAdapter restored = new TabPagerAdapter(activity);
        // Restoring an empty Bundle leaves the single starting tab.
        restored.restoreState(new Bundle());
        assertEquals(1, restored.getItemCount());
        // The saved ids 1 and 3 and their URLs come back, and the next new tab gets an id above 3,
        // so removed ids are not handed out again.
        restored.restoreState(state);
        assertEquals(2, restored.getItemCount());
        assertEquals(1, restored.getItemId(0));
        assertEquals(3, restored.getItemId(1));
        assertEquals(TabPagerAdapter.DEFAULT_URL, restored.findTabById(3).url);
        assertEquals(2, restored.addTab("https://example.org/b"));
        int id = (int)restored.getItemId(2);
        assertTrue(id > 3);
        assertEquals(2, restored.getTabPosition(id));
    }

    @Test
    public void tabTitlesFromUrls()
    {
        assertEquals("example.org", Utils.extractHost("https://www.example.org/a?q=1"));
        assertEquals("example.org:8080", Utils.extractHost("http://example.org:8080/"));
        assertNull(Utils.extractHost("about:blank"));
        assertNull(Utils.extractHost(null));

        // through the tab strip, as a page start sets them
        WebView web = BrowsingTest.web(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.example.org/a", null);
        assertEquals("example.org", activity.tabLayout.getTabAt(0).getText().toString());
        shadowOf(web).getWebViewClient().onPageStarted(web, "", null);
        // An empty URL falls back to the new_tab string formatted with 1.
        assertEquals(activity.getString(R.string.new_tab, 1), activity.tabLayout.getTabAt(0).getText().toString());
    }

    private String search(String query)
    {
        // Delivers the query as a new ACTION_SEARCH intent and returns the URL read back through
        // BrowsingTest.loaded.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return BrowsingTest.loaded(activity);
    }

    @Test
    public void searchUrlRules()
    {
        assertEquals("https://example.org/x?y=1", search("https://example.org/x?y=1"));
        // A query that is not a URL becomes a search URL with space, & and ? encoded as %20, %26
        // and %3F.
        assertEquals("https://www.google.com/search?q=a%20b%26c%3F", search("a b&c?"));
    }

    private String startedAction(Intent intent)
    {
        while (shadowOf(activity).getNextStartedActivity() != null);
        // Earlier started activities have just been drained, so the next one read is the one this
        // call starts.
        activity.startActivityForResult(intent, 1, null);
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void webSearchWithoutHandlerBecomesSearch()
    {
        // With a query and no handler, what gets started is ACTION_SEARCH; without a query the
        // action stays ACTION_WEB_SEARCH.
        assertEquals(Intent.ACTION_SEARCH, startedAction(
                new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "cats")));
        assertEquals(Intent.ACTION_WEB_SEARCH, startedAction(new Intent(Intent.ACTION_WEB_SEARCH)));

        Intent handled = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "cats");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.search";
        info.activityInfo.name = "org.example.search.Search";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(handled, info);
        // Once the package manager resolves the intent, it is started unchanged as
        // ACTION_WEB_SEARCH.
        assertEquals(Intent.ACTION_WEB_SEARCH, startedAction(handled));
    }
}
