/*
 * Lists every IPv4 address on the device's network interfaces as flat strings, and turns each
 * prefix length into a dotted netmask. Other address types are skipped.
 */
package de.blinkt.openvpn.core;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeUtils {

    /**
     * Flat triples of interface name, IPv4 address and netmask, one for each IPv4 address of the
     * device's interfaces.
     */
    public static String[] getIfconfig() {
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress addr : intf.getInterfaceAddresses()) {
                    if (addr.getAddress() instanceof Inet4Address) {
                        long mask = 0xffffffffL << (32 - addr.getNetworkPrefixLength());
                        // Adds name, address and netmask in this order, so callers read the array
                        // in steps of three.
                        result.add(intf.getName());
                        result.add(addr.getAddress().getHostAddress());
                        result.add(((mask >> 24) & 0xff) + "." + ((mask >> 16) & 0xff) + "."
                                + ((mask >> 8) & 0xff) + "." + (mask & 0xff));
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the triples gathered so far are still returned, and the list may be
            // empty.
            AppLog.error("getIfconfig: " + e.getMessage());
        }
        return result.toArray(new String[0]);
    }
}
