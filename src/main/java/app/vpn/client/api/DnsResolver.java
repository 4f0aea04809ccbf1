/*
 * Gives the DNS servers of the network the engine's NetworkUtils finds active for the context that
 * was passed in.
 */
package app.vpn.client.api;

import android.content.Context;

import java.util.List;

import de.blinkt.openvpn.core.NetworkUtils;

/**
 * The DNS servers of the active network.
 */
public class DnsResolver {
    /**
     * Kept only so that each call can look up the active network again.
     */
    private final Context context;

    public DnsResolver(Context context) {
        this.context = context;
    }

    public List<String> getDnsServers() {
        return NetworkUtils.findActiveNetwork(context, false).getDnsServers();
    }
}
