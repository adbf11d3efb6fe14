// Stand-in for WireGuard's GoBackend (it needs Android's VPN device and native code): it keeps
// each tunnel's state in memory, brings a tunnel up only with a config and reports each change
// to the tunnel. No packets are moved.
package com.wireguard.android.backend;

import android.content.Context;
import android.util.Log;

import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GoBackend implements Backend {

    private final Map<Tunnel, Tunnel.State> states = new HashMap<>();

    /**
     * The context is unused; the real constructor loads the native wireguard-go library.
     */
    public GoBackend(Context context) {
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        Set<String> names = new HashSet<>();
        for (Map.Entry<Tunnel, Tunnel.State> entry : states.entrySet()) {
            if (entry.getValue() == Tunnel.State.UP) {
                names.add(entry.getKey().getName());
            }
        }
        return names;
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State state = states.get(tunnel);
        return state == null ? Tunnel.State.DOWN : state;
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) {
        // All counts are zero; the real backend reads them from the running tunnel.
        return new Statistics();
    }

    @Override
    public String getVersion() {
        // This is fixed text, unlike the real wireguard-go version string.
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State newState;
        synchronized (this) {
            Tunnel.State oldState = getState(tunnel);
            newState = state == Tunnel.State.TOGGLE
                    ? (oldState == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP) : state;
            if (newState == oldState) {
                return oldState;
            }
            if (newState == Tunnel.State.UP && config == null) {
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            }
            states.put(tunnel, newState);
        }
        Log.d("GoBackend", tunnel.getName() + " " + newState);
        tunnel.onStateChange(newState);
        return newState;
    }
}
