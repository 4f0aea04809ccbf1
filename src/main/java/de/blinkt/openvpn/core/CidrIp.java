package de.blinkt.openvpn.core;

public class CidrIp {

    /**
     * The prefix length of a dotted IPv4 netmask, e.g. 255.255.255.0 gives 24.
     */
    public static int netmaskToPrefix(String netmask) {
        long mask = 0;
        for (String part : netmask.split("\\.")) {
            mask = (mask << 8) | Integer.parseInt(part);
        }
        return Long.bitCount(mask);
    }
}
