/*
 * Checks that the Robolectric application is App and that a newly set-up MainActivity has exactly
 * one tab whose search box shows TabPagerAdapter.DEFAULT_URL once the page start for the last
 * loaded URL is reported to the WebView client.
 */
package com.sytaDor;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startShowsOneTabOnTheDefaultUrl()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains startup work posted to the main looper before the tab count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.tabLayout.getTabCount());
        WebView web = activity.findViewById(R.id.web_view);
        // Robolectric's WebView loads nothing: report the page start it would.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        SearchView search = activity.findViewById(R.id.search_view);
        assertEquals(TabPagerAdapter.DEFAULT_URL, search.getQuery().toString());
    }
}
