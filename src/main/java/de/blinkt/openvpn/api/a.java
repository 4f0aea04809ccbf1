package de.blinkt.openvpn.api;

/**
 * A VPN profile the engine keeps.
 */
public class a {
    public final String b;
    public final String c;

    public a(String uuid, String name) {
        this.b = uuid;
        this.c = name;
    }
}
