/*
 * Robolectric tests for the VPN switch, the WireGuard tunnel behind it and the interstitial ad
 * that can hold back a tap. Each test drives the app through MainActivity or directly through
 * App.tunnel. It then calls settle to drain both the WgTunnel looper and the main looper, because
 * state requests run on the tunnel's thread while switch refreshes and ads run on the main thread.
 * Assertions compare App.tunnel's state and remaining time with a switch's checked flag and
 * progress. Virtual main-looper time from idleFor drives the countdown, the fifteen-minute expiry,
 * ad loads and ad load retries.
 */
package com.sytaDor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.sytaDor.ads.controllers.InterstitialController;
import com.wireguard.android.backend.Tunnel.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VPN switch. WgTunnel's thread is static and outlives each test's App; Robolectric
 * empties its queue between tests, and each test works on its own App.tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTest
{
    /**
     * Records, in order, each state the tunnel delivers to listener; only the test that registers
     * listener reads it.
     */
    private final List<State> seen = new CopyOnWriteArrayList<>();
    // Kept in a field: WgTunnel holds its listeners weakly.
    private final WgTunnel.StateListener listener = seen::add;

    /**
     * idle runs every task already due on the main looper, and idleFor also advances the virtual
     * clock and runs the tasks that fall due.
     */
    private static ShadowLooper main()
    {
        return shadowOf(Looper.getMainLooper());
    }

    /**
     * Finds the tunnel's looper by its thread name among all loopers Robolectric knows, and fails
     * the test if no thread named WgTunnel has been started yet.
     */
    private static ShadowLooper wg()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("WgTunnel"))
                return shadowOf(looper);
        throw new AssertionError("no WgTunnel thread");
    }

    /** Runs the tunnel's thread, then the main thread (ads, switch refresh). */
    private static void settle()
    {
        // The tunnel thread runs first so a queued state change takes effect, then main so the
        // posted switch refresh and ad work run, then the tunnel thread again for any request that
        // main-thread work queued, such as a tap released after an ad.
        wg().idle();
        main().idle();
        wg().idle();
    }

    private static MainActivity start()
    {
        // setup() takes the activity through create, start and resume, and settle lets the work
        // queued during start-up finish before the test looks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static CheckedProgressView switchOf(Fragment tab)
    {
        // Each tab fragment has its own vpn_switch, so the lookup searches within the fragment's
        // view to tell one tab's switch from another's.
        return tab.requireView().findViewById(R.id.vpn_switch);
    }

    private static void assertSwitch(boolean up, int progress, CheckedProgressView view)
    {
        assertEquals(up ? State.UP : State.DOWN, App.tunnel.getState());
        assertEquals(up, view.isChecked());
        // The max is fifteen minutes in milliseconds (15 × 60 × 1000), and progress is the
        // remaining time: 0 while down, counting down from the max while up.
        assertEquals(900000, view.getMax());
        assertEquals(progress, view.getProgress());
    }

    @Test
    public void switchBringsTunnelUpAndDownInEveryTabAndClosesAfterFifteenMinutes()
    {
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // a tap starts no consent activity.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = start();
        CheckedProgressView first = activity.findViewById(R.id.vpn_switch);
        assertSwitch(false, 0, first);
        // a tunnel without a config asset leaves the shared backend to the others
        new WgTunnel(activity, "missing").initBackend();
        settle();

        // The tap brings the tunnel up with the full 900000 ms left.
        first.performClick();
        settle();
        assertSwitch(true, 900000, first);
        // One virtual second later the refresh shows 900000 − 1000 = 899000.
        main().idleFor(1, SECONDS);
        assertSwitch(true, 899000, first);

        // A second tab's switch shows the tunnel and follows it too.
        Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
        // Triggers the toolbar's second menu item, which opens another tab here.
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        settle();
        Fragment secondTab = null;
        // The new tab is the TabFragment whose switch is not the first tab's.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof TabFragment && switchOf(f) != first)
                secondTab = f;
        assertNotNull(secondTab);
        CheckedProgressView second = switchOf(secondTab);
        // The expected progress is read from the tunnel instead of written as a fixed number,
        // because a second of the countdown has already passed.
        assertSwitch(true, App.tunnel.getRemainingMillis(), second);

        // Switching off in the second tab takes the tunnel down, and the first tab's switch
        // follows.
        second.performClick();
        settle();
        assertSwitch(false, 0, second);
        assertSwitch(false, 0, first);

        second.performClick();
        settle();
        // After fifteen virtual minutes the expiry takes the tunnel down, and both switches drop
        // to 0.
        main().idleFor(15, MINUTES);
        settle();
        assertSwitch(false, 0, second);
        assertSwitch(false, 0, first);

        // a closed tab's switch no longer follows the tunnel
        activity.tabLayout.getTabAt(1).view.performLongClick();
        settle();
        first.performClick();
        settle();
        assertSwitch(true, 900000, first);
        // The closed tab's switch stays unchecked while the tunnel is up again.
        assertFalse(second.isChecked());
    }

    @Test
    public void consentIsAskedWithRequest18653AndOnlyOkBringsTunnelUp()
    {
        // A non-null prepare result makes VpnService.prepare return this Intent, so the app has to
        // ask the user for consent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // Drains the activities started for a result during start-up, so the next one taken is the
        // consent request.
        while (shadow.getNextStartedActivityForResult() != null)
            ; // start-up prompts
        CheckedProgressView view = activity.findViewById(R.id.vpn_switch);

        view.performClick();
        settle();
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(18653, asked.requestCode);
        // A cancelled consent leaves the tunnel down.
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertSwitch(false, 0, view);

        view.performClick();
        asked = shadow.getNextStartedActivityForResult();
        assertEquals(18653, asked.requestCode);
        // Only RESULT_OK on the repeated request brings the tunnel up, with the full time left.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
        settle();
        assertSwitch(true, 900000, view);
    }

    /**
     * Stores the given JSON under "config" in the default preferences before start-up, so the
     * activity starts with that config.
     */
    private static MainActivity startWithConfig(String json) throws InterruptedException
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("config", json).commit();
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = start();
        // The config is fetched again (and fails here); wait for that, then for the ad's load.
        for (int i = 0; i < 300 && App.httpClient.dispatcher().runningCallsCount() > 0; i++)
            Thread.sleep(100);
        // The HTTP wait above polls at most 300 × 100 ms = 30 s; the three virtual seconds that
        // follow let the interstitial finish loading.
        main().idle();
        main().idleFor(3, SECONDS);
        return activity;
    }

    @Test
    public void vpnAdEverySecondTapWhenConfigSaysTwo() throws Exception
    {
        // With ClicksVPN at 2, every second tap goes through the interstitial.
        MainActivity activity = startWithConfig(
                "{\"ShowConfig\":{\"ClicksVPN\":2},\"AdmobConfig\":{\"InterstitialUnit\":\"unit-1\"}}");
        CheckedProgressView view = activity.findViewById(R.id.vpn_switch);

        view.performClick(); // no ad: the tunnel changes at once
        // Only the tunnel thread is idled, so anything the ad posts on main has not run yet.
        wg().idle();
        assertSwitch(true, 900000, view);

        view.performClick(); // the ad is on screen: nothing changes until it is dismissed
        wg().idle();
        assertSwitch(true, 900000, view);
        // settle runs main, where the ad is dismissed and the held tap is released, and then the
        // tunnel thread takes the tunnel down.
        settle();
        assertSwitch(false, 0, view);
    }

    @Test
    public void tunnelDropsRepeatedStatesAndRestartsExpiryOnComingUpAgain()
    {
        // Works on App.tunnel alone, without any activity.
        WgTunnel tunnel = App.tunnel;
        settle();
        tunnel.addListener(listener);

        // A down request drops a bring-up still queued.
        wg().pause();
        tunnel.requestUp();
        tunnel.requestDown();
        wg().unPause();
        wg().idle();
        assertEquals(State.DOWN, tunnel.getState());
        assertTrue(seen.isEmpty());

        tunnel.requestUp();
        wg().idle();
        // requestUp together with the backend's own UP report yield a single UP in seen, and the
        // null report adds nothing.
        tunnel.onStateChange(null);
        tunnel.onStateChange(State.UP);
        wg().idle();
        assertEquals(List.of(State.UP), seen);
        assertEquals(900000, tunnel.getRemainingMillis());

        // The backend reports a reconnect ten minutes later: the fifteen minutes start again.
        main().idleFor(10, MINUTES);
        // DOWN then UP ten minutes in restarts the expiry, so ten minutes later 900000 − 600000 =
        // 300000 ms remain instead of the tunnel having expired.
        tunnel.onStateChange(State.DOWN);
        tunnel.onStateChange(State.UP);
        main().idleFor(10, MINUTES);
        wg().idle();
        assertEquals(State.UP, tunnel.getState());
        assertEquals(300000, tunnel.getRemainingMillis());
        // Five more minutes reach the restarted expiry: the tunnel goes down, reports DOWN and has
        // 0 ms left.
        main().idleFor(5, MINUTES);
        wg().idle();
        assertEquals(State.DOWN, tunnel.getState());
        assertEquals(State.DOWN, seen.get(seen.size() - 1));
        assertEquals(0, tunnel.getRemainingMillis());
    }

    @Test
    public void switchRefreshesTimeLeftOnlyWhileItsTabIsResumed()
    {
        ShadowVpnService.setPrepareResult(null);
        // The controller is kept so that the test can pause and resume the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        CheckedProgressView view = controller.get().findViewById(R.id.vpn_switch);
        view.performClick();
        settle();

        // While paused, two virtual seconds pass without a refresh, so the switch still shows
        // 900000. Resuming refreshes it at once to 898000, and the next second brings it to
        // 897000.
        controller.pause();
        main().idleFor(2, SECONDS);
        assertSwitch(true, 900000, view);
        controller.resume();
        assertSwitch(true, 898000, view);
        main().idleFor(1, SECONDS);
        assertSwitch(true, 897000, view);
    }

    @Test
    public void vpnAdShowsOnEveryNthTapAndFailedLoadsRetryWithGrowingDelays()
    {
        // The ad controller is tested on a plain Activity, apart from the VPN.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the lambdas can count releases.
        int[] released = {0};
        InterstitialController ads = new InterstitialController(activity);
        ads.showAd(activity, () -> released[0]++); // no count configured: never an ad
        assertEquals(1, released[0]);

        // Every second call is due for an ad, and unit-1 starts a load that completes after three
        // virtual seconds.
        ads.setConfig(2, "unit-1");
        ads.showAd(activity, () -> released[0]++); // first of two: skipped
        ads.showAd(activity, () -> released[0]++); // second, but the ad loads only after 3 s
        // 1 from the unconfigured call, plus the skipped call, plus the due call that had no ad
        // loaded yet.
        assertEquals(3, released[0]);
        main().idleFor(3, SECONDS);
        // The third call shows the loaded ad and holds its release until the ad is dismissed on
        // main, which brings the count to 4.
        ads.showAd(activity, () -> released[0]++); // shown: released once dismissed
        assertEquals(3, released[0]);
        main().idle();
        assertEquals(4, released[0]);
        main().idleFor(3, SECONDS); // the next ad is loaded
        ads.showAd(activity, () -> released[0]++); // the count starts again after a shown ad
        assertEquals(5, released[0]);
        ads.showAd(activity, () -> released[0]++);
        assertEquals(5, released[0]);
        main().idle();
        assertEquals(6, released[0]);

        ads.setConfig(1, null); // every load fails: retries after 3, 6, ... 30 s, then stop
        for (int retry = 1; retry <= 10; retry++)
        {
            // The pending retry is due retry × 3000 ms from now: 3000 ms for the first retry, up
            // to 30000 ms for the tenth.
            assertEquals(retry * 3000L, main().getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            main().idleFor(retry * 3, SECONDS);
        }
        // After ten retries nothing is scheduled any more.
        assertEquals(Duration.ZERO, main().getNextScheduledTaskTime());
    }
}
