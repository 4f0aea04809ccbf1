package de.blinkt.openvpn.api;

/**
 * A VPN profile the engine keeps.
 */
public class APIVpnProfile {
    public final String mUUID;
    public final String mName;

    public APIVpnProfile(String uuid, String name) {
        this.mUUID = uuid;
        this.mName = name;
    }
}
