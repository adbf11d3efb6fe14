/*
 * Runs one WireGuard tunnel, whose config is read from the asset named after it, through a
 * GoBackend shared by every instance. Public calls only queue messages, and one static background
 * thread handles them in order, so initBackend must be queued before requestUp, whose step uses
 * the parsed config and backend. When the backend reports UP, an expire message is scheduled
 * fifteen minutes later to take the tunnel down, and each state change reaches weakly held
 * listeners from the same thread.
 */
package com.sytaDor;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.Tunnel;

import com.wireguard.config.Config;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class WgTunnel implements Tunnel {

    /**
     * Every message carries its tunnel in obj, so one callback serves both handlers; an exception
     * is logged and false returned, so the shared thread keeps running.
     */
    private static final Handler.Callback messageCallback = message -> {
        try {
            ((WgTunnel) message.obj).handleMessage(message);
            return true;
        } catch (Throwable e) {
            Log.e("WgTunnel", "handleMessage", e);
        }
        return false;
    };

    private final static HandlerThread handlerThread = new HandlerThread("WgTunnel");

    private static final Handler tunnelHandler;
    private static final Handler notifyHandler;
    private static Backend backend;

    static {
        handlerThread.start();
        tunnelHandler = new Handler(handlerThread.getLooper(), messageCallback);
        // Both handlers share one looper, so tunnel work and notifications for all instances run
        // one at a time on that thread.
        notifyHandler = new Handler(handlerThread.getLooper(), messageCallback);
    }

    public interface StateListener {
        void onStateChanged(State state);
    }

    private volatile State state = State.DOWN;

    /**
     * Backed by a WeakHashMap, so a listener no longer referenced elsewhere drops out without
     * removeListener; access is guarded by synchronizing on the set.
     */
    private final Set<StateListener> listeners = Collections.newSetFromMap(new WeakHashMap<StateListener, Boolean>());

    private final String name;
    private final Context context;

    public WgTunnel(Context context, String name) {
        this.name = name;
        this.context = context;
    }

    @Override
    public void onStateChange(State newState) {
        Log.d(name, "onStateChange : " + newState);
        // Null or repeated states are ignored, so listeners hear only of real changes.
        if (newState == null)
            return;
        if (newState == state)
            return;
        state = newState;
        if (state == State.UP) {
            // The tunnel is closed automatically once TIMEOUT_MILLIS have passed since it came up
            expiresAtMillis = SystemClock.elapsedRealtime() + TIMEOUT_MILLIS;
            // Removing any earlier expire message keeps one timer per tunnel, e.g. UP at elapsed
            // 100000 ms expires at 1000000 ms.
            tunnelHandler.removeMessages(MSG_EXPIRE_TUNNEL, this);
            tunnelHandler.sendMessageDelayed(tunnelHandler.obtainMessage(MSG_EXPIRE_TUNNEL, this), TIMEOUT_MILLIS);
        }
        // A pending notification is dropped before a new one is queued, so quick changes merge
        // into one call that reports the state current when it runs.
        notifyHandler.removeMessages(MSG_NOTIFY_CHANGE, this);
        notifyHandler.sendMessage(notifyHandler.obtainMessage(MSG_NOTIFY_CHANGE, this));
    }

    public void addListener(StateListener listener) {
        if (listener != null)
            synchronized (listeners) {
                listeners.add(listener);
            }
    }

    public void removeListener(StateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void requestDown() {
        // Drops a queued up request so it cannot run after this; the expire message then takes the
        // tunnel down at once instead of after the timeout.
        tunnelHandler.removeMessages(MSG_REQUEST_UP, this);
        tunnelHandler.sendMessage(tunnelHandler.obtainMessage(MSG_EXPIRE_TUNNEL, this));
    }

    public int getRemainingMillis() {
        // Counts down from TIMEOUT_MILLIS while UP, e.g. 600000 ms when 300000 ms have passed
        // since the tunnel came up, and gives 0 in any other state.
        return state == State.UP ? (int) (expiresAtMillis - SystemClock.elapsedRealtime()) : 0;
    }

    public int getTimeoutMillis() {
        return TIMEOUT_MILLIS;
    }

    public State getState() {
        return state;
    }

    private final static int MSG_NOTIFY_CHANGE = 5;

    private final static int MSG_INIT = 2;

    private final static int MSG_REQUEST_UP = 3;

    private final static int MSG_EXPIRE_TUNNEL = 4;

    private final static int TIMEOUT_MILLIS = 15 * 60 * 1000;

    private Config config;

    private volatile long expiresAtMillis;

    void handleMessage(Message message) throws Throwable {
        switch (message.what) {
            case MSG_NOTIFY_CHANGE:
                // State is read once, so every listener in this round gets the same value even if
                // the backend changes it meanwhile.
                State notifyState = state;
                synchronized (listeners) {
                    for (StateListener listener : listeners)
                        listener.onStateChanged(notifyState);
                }
                break;
            case MSG_INIT:
                // The asset file named after the tunnel holds its config; on any failure the
                // config ends up null and the shared backend is kept for the other tunnels.
                try (final InputStream configStream = new BufferedInputStream(context.getAssets().open(name))) {
                    this.config = Config.parse(configStream);
                    // Created only after a successful parse, and only once; later tunnels reuse
                    // it.
                    if (backend == null) {
                        backend = new GoBackend(context);
                    }
                } catch (Exception e) {
                    Log.e(name, "initWgBackend", e);
                    this.config = null;
                }
                break;
            case MSG_REQUEST_UP:
                State vState = backend.getState(this);

                // UP is requested only when the backend does not already report it, so a repeated
                // request leaves a running tunnel alone.
                if (vState != State.UP) {
                    vState = backend.setState(this, State.UP, config);
                }
                Log.d(name, "prepareWgTunnel : " + vState);
                break;
            case MSG_EXPIRE_TUNNEL:
                vState = backend.getState(this);
                if (vState != State.DOWN) {
                    vState = backend.setState(this, State.DOWN, null);
                }
                // Clears any later expire message for this tunnel, so a down via requestDown also
                // cancels the fifteen-minute timer.
                tunnelHandler.removeMessages(MSG_EXPIRE_TUNNEL, this);
                Log.d(name, "closeWgTunnel : " + vState);
                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void initBackend() {
        tunnelHandler.sendMessage(tunnelHandler.obtainMessage(MSG_INIT, this));
    }

    public Intent getVpnPrepareIntent() {
        // VpnService.prepare returns null once the user has allowed this app's VPN, and otherwise
        // returns an Intent that the caller starts to ask for consent.
        return VpnService.prepare(context);
    }

    public void requestUp() {
        // Removes any queued expire message for this tunnel, the fifteen-minute one included,
        // before queuing the up request.
        tunnelHandler.removeMessages(MSG_EXPIRE_TUNNEL, this);
        tunnelHandler.sendMessage(tunnelHandler.obtainMessage(MSG_REQUEST_UP, this));
    }
}
