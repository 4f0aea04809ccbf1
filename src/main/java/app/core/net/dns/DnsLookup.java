/*
 * Reads one interface's DNS servers from the system properties, dns1 before dns2, and drops any
 * that are unset or empty, so the result has zero to two entries.
 */
package app.core.net.dns;

import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * An interface's DNS servers from the system properties net.<interface>.dns1 and dns2.
 */
public class DnsLookup {

    public static String[] dnsServers(String interfaceName) {
        List<String> servers = new ArrayList<>();
        for (String key : new String[] {"dns1", "dns2"}) {
            // The empty default makes an unset property look the same as an empty one, so both are
            // skipped.
            String server = SystemProperties.get("net." + interfaceName + "." + key, "");
            if (!server.isEmpty()) {
                servers.add(server);
            }
        }
        return servers.toArray(new String[0]);
    }
}
