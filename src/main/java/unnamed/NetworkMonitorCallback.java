/*
 * Forwards four ConnectivityManager network events to a DiagnosticTrace, each tagged with its own
 * event name and the affected Network. The capability and link details the system passes in are
 * dropped, so only the network handle reaches the trace. kind is stored but no method reads it,
 * and the callback keeps no other state between events.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Kind 0: reports every network change to the capture's trace.
 */
public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final DiagnosticTrace trace;

    public NetworkMonitorCallback(int kind, DiagnosticTrace trace) {
        this.kind = kind;
        this.trace = trace;
    }

    @Override
    public void onAvailable(Network network) {
        trace.onNetworkChanged("network_available", network);
    }

    @Override
    public void onLost(Network network) {
        trace.onNetworkChanged("network_lost", network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        trace.onNetworkChanged("network_capabilities_changed", network);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        trace.onNetworkChanged("network_link_changed", network);
    }
}
