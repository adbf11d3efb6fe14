/*
 * Hosts the browser's tabs: a TabPagerAdapter feeds a ViewPager2 whose pages are tab fragments,
 * and a TabLayoutMediator keeps the toolbar's tab strip in step with it. Incoming view and search
 * intents either select a tab that already has the same URL, open a new tab, or load a search into
 * the current tab. Tab state is written to a cache file on every stop and read back in onCreate
 * when there is no saved instance state. A shared ThumbnailManager reports removals and selections
 * back through a listener. A startup counter in preferences spaces out default-browser prompts and
 * widget checks.
 */
package com.sytaDor;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.sytaDor.DefaultBrowser.DefaultBrowserChecker;
import com.sytaDor.DefaultBrowser.DefaultBrowserDialog;
import com.sytaDor.DefaultBrowser.DefaultBrowserIntents;
import com.sytaDor.quicksearchbox.SearchWidgetChecker;
import com.sytaDor.thumbnail.TabActionListener;
import com.sytaDor.thumbnail.ThumbnailFragment;
import com.sytaDor.thumbnail.ThumbnailManager;

import java.io.File;

public class MainActivity extends BasePinActivity
        implements View.OnClickListener, View.OnLongClickListener
{
    TabPagerAdapter tabAdapter;
    ThumbnailManager thumbnailManager;
    ViewGroup splashLayout;
    ViewPager2 viewPager;
    TabLayout tabLayout;

    /**
     * Callbacks from the thumbnail screen: a removal goes straight to the adapter, and a selection
     * moves the tab strip.
     */
    private final TabActionListener tabPageListener = new TabActionListener()
    {
        @Override
        public void onTabRemoved(int position)
        {
            tabAdapter.removeTab(position);
        }

        @Override
        public void onTabSelected(int position)
        {
            // Smooth scrolling is off during the selection so the strip jumps to the tab at once,
            // then it is turned back on for the user's own scrolling.
            tabLayout.setSmoothScrollingEnabled(false);

            TabLayout.Tab tab = tabLayout.getTabAt(position);
            tabLayout.selectTab(tab);
            tabLayout.setSmoothScrollingEnabled(true);
        }
    };

    /**
     * Returns null when there are no tabs or when no fragment has been created yet for the
     * selected position. A selected position of -1, meaning nothing is selected, falls back to 0.
     * The fragment is found by the tag "f" plus the adapter's item id at that position.
     */
    private TabFragment getCurrentTabFragment()
    {
        if (tabAdapter.getItemCount() == 0)
            return null;

        int i = tabLayout.getSelectedTabPosition();
        i = (i < 0) ? 0 : i;

        long id = tabAdapter.getItemId(i);

        return (TabFragment)getSupportFragmentManager().findFragmentByTag("f"+id);
    }

    private void configureTab(TabLayout.Tab tab, int position)
    {
        // The mediator can call this again for the same tab, so the custom view and the long-click
        // listener are installed only once.
        if (tab.getCustomView() == null)
        {
            // keep the default tab text colors on the custom view
            TextView tv = (TextView)tab.view.getChildAt(1);

            tab.setCustomView(R.layout.custom_tab);

            TextView text = tab.getCustomView().findViewById(android.R.id.text1);

            text.setTextColor(tv.getTextColors());

            // long click closes the tab
            tab.view.setOnLongClickListener(this);
        }

        TabPagerAdapter.TabItem tabItem = tabAdapter.getTab(position);

        // This runs on every call, so a rebound tab always shows the item now at this position.
        tabItem.attachTabView(tab);
    }

    private void handleIntent(Intent intent)
    {
        String action = intent.getAction();

        if (action == null)
        {
            // broken intent!
            return;
        }

        switch (action)
        {
            case Intent.ACTION_VIEW:
            {
                Uri data = intent.getData();

                if (data == null)
                    break;

                String url = data.toString();

                String scheme = data.getScheme();

                if (TextUtils.isEmpty(scheme))
                    url = "http://" + url;

                TabLayout.Tab tab;
                // switch to tab if one exists for this URL
                int i;
                // This is a linear scan. The first tab whose url equals the intent URL is
                // selected, and no new tab is added.
                for (i=0; i<tabAdapter.getItemCount(); i++)
                {
                    TabPagerAdapter.TabItem tabItem = tabAdapter.getTab(i);

                    if (url.equals(tabItem.url))
                    {
                        tab = tabLayout.getTabAt(i);
                        tabLayout.selectTab(tab);
                        return;
                    }
                }

                // addTab returns the new tab's position, which is used to select it in the strip.
                i = tabAdapter.addTab(url);

                tab = tabLayout.getTabAt(i);

                tabLayout.selectTab(tab);
                break;
            }
            case Intent.ACTION_SEARCH:
            {
                String query = intent.getStringExtra(SearchManager.QUERY);

                if (TextUtils.isEmpty(query))
                    break;

                // The search result is loaded into the current tab instead of a new one. Before
                // its fragment exists, the tab's URL is set for the fragment to load.
                TabFragment tabFragment = getCurrentTabFragment();
                if (tabFragment == null)
                    tabAdapter.getTab(viewPager.getCurrentItem()).setUrl(toSearchUrl(query));
                else
                    tabFragment.updateTabUrl(toSearchUrl(query), query);
                break;
            }
        }
    }

    private String toSearchUrl(String query)
    {
        if (Patterns.WEB_URL.matcher(query).matches())
        {
            try
            {
                Uri uri = Uri.parse(query);

                String scheme = uri.getScheme();

                if (TextUtils.isEmpty(scheme))
                    query = "http://" + query;

                return query;
            }
            catch (Throwable ignored) {}
        }

        return "https://www.google.com/search?q=" + Uri.encode(query);
    }

    @Override
    void setLoading(boolean state)
    {
        // INVISIBLE, unlike GONE, keeps the splash layout's space in the layout.
        splashLayout.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
    }

    public TabPagerAdapter.TabItem getTabItem(int tabId)
    {
        return tabAdapter.findTabById(tabId);
    }

    public int getTabPosition(int tabId)
    {
        return tabAdapter.getTabPosition(tabId);
    }

    public void saveSearchQuery(String url, String query)
    {
        // add new query into recent search suggestions
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                SuggestionProvider.authority, SuggestionProvider.MODE);

        // The query text is stored as the query and the URL as the second line, which suits the
        // 2-line suggestion mode.
        suggestions.saveRecentQuery(query, url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The default-browser request gets the first chance at every result and returns true when
        // it has consumed it.
        if (DefaultBrowserIntents.handleActivityResult(this, requestCode, resultCode, intent))
            return;

        switch (requestCode)
        {
        case 18653:
            // VpnService consent asked by the VPN switch: bring the tunnel up
            if (resultCode == Activity.RESULT_OK)
            {
                App app = (App)getApplication();
                app.tunnel.requestUp();
            }
            return;
        }

        // Any other request code goes to the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.new_tab:
            // A null URL opens an empty tab, and the returned position is used to select it.
            int index = tabAdapter.addTab(null);
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            tabLayout.selectTab(tab);
            return;

        case R.id.btn_find_text:
            // These buttons act on whichever tab is currently selected.
            getCurrentTabFragment().showFindBar();
            return;

        case R.id.btn_media:
            getCurrentTabFragment().toggleMediaFragment();
            return;

        case R.id.btn_vpn:
            getCurrentTabFragment().toggleVpn();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // at first create tab adapter, it can preload tabs
        Bundle tabs = savedInstanceState;
        if (tabs == null)
        {
            // With no saved instance state, the bundle that onStop wrote is read from the cache
            // file. Its class loader is set so that app Parcelables inside it can be unmarshalled.
            tabs = (Bundle)Utils.readParcelable(
                    new File(getCacheDir(), "tabItems"));

            if (tabs != null)
                tabs.setClassLoader(getClass().getClassLoader());
        }

        tabAdapter = new TabPagerAdapter(this);

        Parcelable adapterState = null;

        if (tabs != null)
        {
            // The tabs bundle also goes to super.onCreate below, so on a cold start the activity
            // and fragment state come from the cache file as well.
            tabAdapter.restoreState(tabs);
            adapterState = tabs.getParcelable("MainActivity.AdapterState");
        }

        super.onCreate(tabs);

        setContentView(R.layout.activity_main);

        // render the whole document, not only the visible part
        WebView.enableSlowWholeDocumentDraw();

        thumbnailManager = ThumbnailManager.getInstance();
        thumbnailManager.setListener(tabPageListener);

        splashLayout = findViewById(R.id.splash_layout);
        viewPager = findViewById(R.id.view_pager);

        // Swiping is off, so pages change only through the tab strip or from code.
        viewPager.setUserInputEnabled(false);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The action view of menu item 0 is the tab strip. Items 1 to 3 are the new-tab, thumbnail
        // and main-menu buttons.
        tabLayout = (TabLayout)toolbar.getMenu().getItem(0).getActionView();
        thumbnailManager.setTabLayout(tabLayout);

        toolbar.getMenu().getItem(1).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                EventLogger.log("new tab button pressed");

                interstitialLoader.showIfReady(MainActivity.this);

                int index = tabAdapter.addTab(null);

                TabLayout.Tab tab = tabLayout.getTabAt(index);

                tabLayout.selectTab(tab);

                return true;
            }
        });

        toolbar.getMenu().getItem(2).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                EventLogger.log("thumbnail button pressed");

                // update thumbnails before browsing
                thumbnailManager.refreshAll();

                ThumbnailFragment.show(getSupportFragmentManager());

                return true;
            }
        });

        toolbar.getMenu().getItem(3).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                EventLogger.log("main menu button pressed");

                MainMenuFragment mainMenu = new MainMenuFragment();
                mainMenu.show(getSupportFragmentManager(), "MainMenuFragment");

                return true;
            }
        });

        // Adapter state from the file has to be restored before the adapter is attached to the
        // pager; on a recreate the pager restores its own saved adapter state.
        if (adapterState != null && savedInstanceState == null)
            tabAdapter.restoreState(adapterState);

        viewPager.setAdapter(tabAdapter);

        // The mediator creates one strip tab per adapter item and calls configureTab for each of
        // them, both now and on later adapter changes.
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                configureTab(tab, position));
        mediator.attach();

        if (tabs != null)
        {
            final int selection = tabs.getInt("MainActivity.Selection");

            // Position 0 is the default, so only a later selection needs restoring.
            if (selection > 0)
            {
                viewPager.setCurrentItem(selection, false);

                // we need to reposition index only after tabView will be layout
                tabLayout.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself, so the strip is scrolled only once, on its
                        // first draw after layout.
                        tabLayout.getViewTreeObserver()
                                .removeOnPreDrawListener(this);

                        tabLayout.setScrollPosition(selection, 0, false, false);
                        return true;
                    }
                });
            }
        }

        // The launching intent is handled after the adapter and the strip are ready, so it can add
        // or select tabs.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The manager is a shared instance that onCreate gave this activity's listener and tab
        // layout. It is reset once the activity is gone.
        thumbnailManager.reset();
    }

    @Override
    public boolean onLongClick(View view)
    {
        // The last tab cannot be closed: with only one tab the long click is not consumed. The
        // view is the TabView that configureTab gave this listener.
        if (tabAdapter.getItemCount() > 1)
        {
            int position = ((TabLayout.TabView)view).getTab().getPosition();

            // remove bitmap thumbnail first, silently
            thumbnailManager.removeSilently(position);
            // request the fragment to remove itself
            return tabAdapter.removeTab(position);
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        App app = (App)getApplication();

        // The flag lives on the Application, so this runs once per App instance and recreating the
        // activity does not repeat the prompts.
        if (app.startupHandled)
            return;

        app.startupHandled = true;

        SharedPreferences sp = getSharedPreferences("startup", 0);

        int startupCount = sp.getInt("startup_count", 0);

        if (startupCount < 0)
            return; // do nothing - nagging disabled for good, but keep the counter

        SharedPreferences.Editor editor = sp.edit();

        boolean widgetInstalled = true;

        // Below API 26 the widget counts as installed, so only the default-browser state decides
        // whether prompting goes on.
        if (Build.VERSION.SDK_INT >= 26)
        {
            widgetInstalled = sp.getBoolean("widget_installed", false);
        }

        boolean defaultBrowser = sp.getBoolean("default_browser", false);

        if (! defaultBrowser)
        {
            // Once the app is found to be the default, the flag is stored and the check is not
            // made again.
            if (DefaultBrowserChecker.isDefaultBrowser(this))
            {
                defaultBrowser = true;
                editor.putBoolean("default_browser", true);
            }
        }

        if ((! defaultBrowser) || (! widgetInstalled))
        {
            // The mask keeps the counter non-negative on overflow, because a negative value means
            // stop for good. The counter goes 1, 2, 3 and so on. On 1, 10, 20 and so on it asks
            // about the default browser; on 2, 12, 22 and so on it checks the widget; other counts
            // do nothing.
            startupCount = (startupCount + 1) & 0x7fffffff;

            if (startupCount <= 1 || (startupCount % 10) == 0)
            {
                // ask to become the default browser

                if (Build.VERSION.SDK_INT >= 29)
                {
                    // On API 29 and later the request goes through DefaultBrowserIntents, and its
                    // result comes back through onActivityResult. Earlier versions show a dialog
                    // instead.
                    DefaultBrowserIntents.requestDefaultBrowser(this);
                }
                else
                {
                    DefaultBrowserDialog dialog = new DefaultBrowserDialog();
                    dialog.show(getSupportFragmentManager(), "DefaultBySettingsIntent");
                }
            }
            else
            if (startupCount <= 2 || (startupCount % 10) == 2)
            {
                // check for widget
                if (! SearchWidgetChecker.needsWidget(this, null))
                {
                    // After this is saved, only the default-browser state keeps the prompting
                    // going.
                    editor.putBoolean("widget_installed", true);
                }
            }
        }
        else
        {
            // --- user seems know what he's doing ---

            startupCount = -1; // never bother again
        }

        // One apply writes the counter together with any flag set above.
        editor.putInt("startup_count", startupCount).apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.d("MainActivity", "onSaveInstanceState");

        // The selection, the adapter's tabs and its pager state all go into the one bundle. onStop
        // writes that bundle to the cache file, and onCreate reads it back.
        outState.putInt("MainActivity.Selection",
                viewPager.getCurrentItem());

        tabAdapter.saveState(outState);

        outState.putParcelable("MainActivity.AdapterState",
                tabAdapter.saveState());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        Log.d("MainActivity", "onStart");

        super.onStart();

        // Only the selected tab's fragment is told about the activity starting or stopping.
        TabFragment fragment = getCurrentTabFragment();
        if (fragment != null)
            fragment.onActivityStarted();
    }

    @Override
    protected void onStop()
    {
        Log.d("MainActivity", "onStop");

        TabFragment fragment;

        Bundle outState = new Bundle();

        // onSaveInstanceState is reused to build the bundle, so the file holds the same state a
        // recreate would receive. The file is written again on every stop.
        onSaveInstanceState(outState);

        Utils.writeParcelable(outState,
                new File(getCacheDir(), "tabItems"));

        fragment = getCurrentTabFragment();
        if (fragment != null)
            fragment.onActivityStopped();

        super.onStop();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options)
    {
        // resolveActivityInfo returns null when no installed activity handles the web search.
        if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction()) &&
                intent.resolveActivityInfo(getPackageManager(), 0) == null)
        {
            String query = intent.getStringExtra(SearchManager.QUERY);

            if (! TextUtils.isEmpty(query))
            {
                // restore our intent action if query exist, but no activity to handle it
                intent.setAction(Intent.ACTION_SEARCH);
            }
        }

        super.startActivityForResult(intent, requestCode, options);
    }
}
