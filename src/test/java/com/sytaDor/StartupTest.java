/*
 * Covers what happens as MainActivity starts: the pin pad, the splash screen and the start-up ad,
 * the ad state machine, and the default-browser and widget prompts. Each test writes config JSON
 * or other values into SharedPreferences before building the activity. It then advances the main
 * looper's fake clock with idle and reads back splash visibility, fragment tags, preference
 * counters and AdState values. adState reads the app-open loader of the AdManager singleton, so
 * every activity a test builds shares that state.
 */
package com.sytaDor;

import android.app.Activity;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.sytaDor.DefaultBrowser.DefaultBrowserDialog;
import com.sytaDor.ads.AdManager;
import com.sytaDor.ads.AdState;
import com.sytaDor.ads.controllers.AdStateController;
import com.sytaDor.config.RemoteConfig;
import com.sytaDor.quicksearchbox.SearchWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    /**
     * %d fills OnAdStartOffset and %s appends further config, either UNIT or nothing; with
     * StartAdMaxWaitingTime 7, the splash is still up after 6 s and gone after 7 s when no ad is
     * loaded.
     */
    static final String AD = "{\"ShowConfig\":{\"OnAdStart\":1,\"OnAdStartOffset\":%d,\"StartAdMaxWaitingTime\":7}%s}";
    /**
     * Supplies an interstitial unit; without it the start-up ad load ends in AdState.FAILED.
     */
    static final String UNIT = ",\"AdmobConfig\":{\"InterstitialUnit\":\"unit-1\"}";

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static void idle(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Depth-first search from v for the first view whose tag equals tag, or null; the pin keys are
     * found by tags "1" to "4".
     */
    static View find(View v, String tag)
    {
        if (tag.equals(v.getTag()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
        {
            View found = find(((ViewGroup)v).getChildAt(i), tag);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Reaches the dots by a fixed path: the pad's first child, then that view's second child; any
     * change to the pad's layout nesting breaks this lookup.
     */
    static int dotColor(View pad, int i)
    {
        ViewGroup dots = (ViewGroup)((ViewGroup)((ViewGroup)pad).getChildAt(0)).getChildAt(1);
        return ((GradientDrawable)dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
    }

    AdState adState()
    {
        return AdManager.getInstance().getAppOpenLoader().getState().getValue();
    }

    @Test
    public void storedPinShowsThePadAndOnlyTheRightPinDismissesIt()
    {
        prefs.edit().putString("pin_code", "1234").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = c.get();
        idle(0);
        View pad = activity.getSupportFragmentManager().findFragmentByTag("pincode").getView();
        assertEquals(R.id.fragment_container, ((View)pad.getParent()).getId());
        assertEquals(View.INVISIBLE, activity.splashLayout.getVisibility());

        // split("") gives one string per character, so this clicks the key tagged "1" four times.
        for (String key : "1111".split(""))
            find(pad, key).performClick();
        // A wrong pin changes the first dot's colour at once; after 1 s the fourth dot shows
        // another colour and the pad is still there.
        assertEquals(0xFFCF000F, dotColor(pad, 0));
        idle(1);
        assertEquals(0xFFD2D7D3, dotColor(pad, 3));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("pincode"));

        for (String key : "1234".split(""))
            find(pad, key).performClick();
        // The right pin gives the fourth dot a third colour, and the pad is removed 1 s later.
        assertEquals(0xFF11B16A, dotColor(pad, 3));
        idle(1);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pincode"));
        c.pause().stop().start().resume();     // each start asks again
        idle(0);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("pincode"));
    }

    @Test
    public void startUpAdShowsBehindTheSplashAndResetsTheAttempts()
    {
        // With offset 1 every start waits for the ad; the attempt counter is already 1 after
        // create and start, before resume.
        prefs.edit().putString("config", String.format(AD, 1, UNIT)).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        assertEquals(View.VISIBLE, c.get().splashLayout.getVisibility());
        assertEquals(1, prefs.getInt("app_start_attempt", 0));
        c.resume();
        idle(0);
        // After resume the ad has opened and closed, the splash is hidden, the counter is back to
        // 0, and no pad appears because no pin is stored.
        assertEquals(AdState.CLOSED, adState());
        assertEquals(View.INVISIBLE, c.get().splashLayout.getVisibility());
        assertEquals(0, prefs.getInt("app_start_attempt", -1));
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("pincode"));

        // no ad unit: the load fails and the splash goes
        prefs.edit().putString("config", String.format(AD, 1, "")).commit();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        // A failed load still hides the splash but leaves the counter at 1 instead of resetting
        // it.
        assertEquals(AdState.FAILED, adState());
        assertEquals(View.INVISIBLE, c.get().splashLayout.getVisibility());
        assertEquals(1, prefs.getInt("app_start_attempt", 0));
    }

    @Test
    public void withoutAnAdTheLockTimerHidesTheSplash()
    {
        // OnAdStart 0 loads no ad, so the state stays IDLE and the splash is hidden only by the 7
        // s wait.
        prefs.edit().putString("config", String.format(AD, 1, UNIT).replace("\"OnAdStart\":1", "\"OnAdStart\":0")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(6);
        assertEquals(AdState.IDLE, adState());
        assertEquals(View.VISIBLE, activity.splashLayout.getVisibility());
        idle(1);
        assertEquals(View.INVISIBLE, activity.splashLayout.getVisibility());
    }

    @Test
    public void onlyEveryOffsetthStartWaitsForTheAd()
    {
        // With offset 3 the expected trace is: starts 1 and 2 count to 1 and 2 and stay IDLE,
        // start 3 shows the ad and resets the count to 0, and start 4 counts 1 while the state is
        // still CLOSED from start 3.
        prefs.edit().putString("config", String.format(AD, 3, UNIT)).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        List<Object> seen = new ArrayList<>();
        for (int start = 1; start <= 4; start++)
        {
            // Pausing, stopping, starting and resuming the same activity counts as a new start.
            if (start > 1)
                c.pause().stop().start().resume();
            idle(0);
            seen.add(prefs.getInt("app_start_attempt", -1));
            seen.add(adState());
            seen.add(c.get().splashLayout.getVisibility());
        }
        assertEquals(Arrays.asList(1, AdState.IDLE, View.INVISIBLE, 2, AdState.IDLE, View.INVISIBLE,
                0, AdState.CLOSED, View.INVISIBLE, 1, AdState.CLOSED, View.INVISIBLE), seen);

        // an offset of 0 turns the count off and leaves it as it is
        prefs.edit().putString("config", String.format(AD, 0, UNIT)).commit();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        // The preferences still hold 1 from start 4 above, and a start with offset 0 leaves that
        // value untouched.
        assertEquals(1, prefs.getInt("app_start_attempt", -1));
        assertEquals(View.INVISIBLE, c.get().splashLayout.getVisibility());
    }

    @Test
    public void adStateFollowsTheAdAndTheConfig()
    {
        // Built directly rather than through AdManager; the forever observer records every state,
        // beginning with the initial IDLE.
        AdStateController ads = new AdStateController(RuntimeEnvironment.getApplication());
        List<AdState> states = new ArrayList<>();
        ads.getState().observeForever(states::add);
        Gson gson = new Gson();
        String open = "{\"ShowConfig\":{\"OnAdStart\":2,\"OnAdStartOffset\":1},\"AdmobConfig\":{\"AppOpenUnit\":\"open-1\"}}";

        ads.load();        // before any config: kept for later
        idle(0);
        // The first config lets the load kept from before run: LOADING, then LOADED.
        ads.onConfigChanged(gson.fromJson(open, RemoteConfig.class));
        idle(0);
        ads.onConfigChanged(gson.fromJson(open, RemoteConfig.class));   // same unit: the loaded ad stays
        // Showing with a null activity still gives OPENED then CLOSED, and the next load gives
        // LOADING and LOADED again.
        ads.showIfReady(null);
        idle(0);
        ads.load();
        idle(0);
        assertEquals(Arrays.asList(AdState.IDLE, AdState.LOADING, AdState.LOADED, AdState.OPENED,
                AdState.CLOSED, AdState.LOADING, AdState.LOADED), states);

        // offset 0 or type 0: nothing is loaded, and the loaded ad gives way to an idle one
        states.clear();
        ads.onConfigChanged(gson.fromJson(open.replace("\"OnAdStartOffset\":1", "\"OnAdStartOffset\":0"), RemoteConfig.class));
        ads.load();
        ads.onConfigChanged(gson.fromJson(open.replace("\"OnAdStart\":2", "\"OnAdStart\":0"), RemoteConfig.class));
        ads.load();
        idle(0);
        // Both config changes and both loads add nothing but a single IDLE.
        assertEquals(Arrays.asList(AdState.IDLE), states);

        // an unknown type (3) takes a load, then type 1 on the unit kept from before loads an interstitial
        ads.onConfigChanged(gson.fromJson(open.replace("\"OnAdStart\":2", "\"OnAdStart\":3"), RemoteConfig.class));
        // Type 3 starts a load, but the state falls back to IDLE.
        ads.load();
        idle(0);
        // Renaming the key turns AppOpenUnit into InterstitialUnit with the same unit value.
        ads.onConfigChanged(gson.fromJson(open.replace("\"OnAdStart\":2", "\"OnAdStart\":1").replace("AppOpen", "Interstitial"), RemoteConfig.class));
        ads.load();
        idle(0);
        ads.showIfReady(null);
        idle(0);
        assertEquals(Arrays.asList(AdState.IDLE, AdState.LOADING, AdState.IDLE, AdState.LOADING, AdState.LOADED,
                AdState.OPENED, AdState.CLOSED), states);
    }

    @Test
    public void promptsOnTheFirstSecondAndTenthStartUntilDefaultWithWidget()
    {
        App app = (App)RuntimeEnvironment.getApplication();
        SharedPreferences startup = app.getSharedPreferences("startup", 0);
        // The loop below keeps one activity and starts it 17 times.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(c.get());
        StringBuilder seen = new StringBuilder();
        for (int start = 1; start <= 17; start++)
        {
            if (start == 3)     // the widget is placed after the second start
                shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1,
                        new ComponentName(app, SearchWidgetProvider.class));
            if (start == 15)    // then from a fresh count
                startup.edit().clear().commit();
            if (start > 1)
            {
                app.startupHandled = false;     // a new process
                c.pause().resume();
            }
            // The expected string records the count at each start, then B for a role request, then
            // W while widget_installed is set: counts 1 to 12 with requests at 1 and 10 and the
            // flag first set at 12, then -1 twice; after the clear at start 15, 1 with a request,
            // 2 with the flag, then -1.
            seen.append(startup.getInt("startup_count", 0));
            ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
            if (asked != null)
            {
                assertEquals("android.app.role.action.REQUEST_ROLE", asked.intent.getAction());
                assertEquals(RoleManager.ROLE_BROWSER, asked.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
                // Each request is answered with RESULT_OK, so the activity sees the role as
                // granted.
                shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
                seen.append("B");
            }
            seen.append(startup.getBoolean("widget_installed", false) ? "W " : " ");
        }
        assertEquals("1B 2 3 4 5 6 7 8 9 10B 11 12W -1W -1W 1B 2W -1W ", seen.toString());
        // No role request is left unread after the 17 starts.
        assertNull(shadow.getNextStartedActivityForResult());

        // below API 29 the dialog opens the default-apps settings
        new DefaultBrowserDialog().show(c.get().getSupportFragmentManager(), "d");
        idle(0);
        AlertDialog dialog = (AlertDialog)((DefaultBrowserDialog)c.get().getSupportFragmentManager()
                .findFragmentByTag("d")).getDialog();
        // The positive button starts ACTION_MANAGE_DEFAULT_APPS_SETTINGS instead of a role
        // request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadow.getNextStartedActivity().getAction());
    }
}
