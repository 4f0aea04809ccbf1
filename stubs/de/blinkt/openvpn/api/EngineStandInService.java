// Plain stand-in for the VPN engine (an OpenVPN process with a tun device), which is not rebuilt
// here: it keeps profiles and reports the engine's states to the app, and makes no tunnel.
package de.blinkt.openvpn.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps profiles from startVPN and their configs in two index-matched lists, and sends each state
 * change to the registered callback; start reads only the first remote line, then reports
 * CONNECTING and CONNECTED with its host, or EXITING if none.
 */
public class EngineStandInService extends Service {
    private final List<APIVpnProfile> profiles = new ArrayList<>();
    public final List<String> configs = new ArrayList<>();
    private IOpenVPNStatusCallback callback;
    private String state = "NOPROCESS";
    private String message = "";
    public String bagentNode;
    public String bagentPort;

    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public Intent prepare(String packageName) {
            // Always null here, so no consent step is ever asked, unlike the real API, which
            // returns an Intent while user consent is still needed.
            return null;
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException {
            callback = cb;
            report(state, message);
        }

        @Override
        public void disconnect() throws RemoteException {
            report("NOPROCESS", "");
        }

        @Override
        public void setBagentConfig(String node, String port) {
            bagentNode = node;
            bagentPort = port;
        }

        @Override
        public void startProfile(String profileUuid) throws RemoteException {
            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i).mUUID.equals(profileUuid)) {
                    start(configs.get(i));
                }
            }
        }

        @Override
        public void startVPN(String inlineConfig) throws RemoteException {
            String remote = remoteHost(inlineConfig);
            profiles.add(new APIVpnProfile(UUID.randomUUID().toString(), remote == null ? "unnamed" : remote));
            configs.add(inlineConfig);
            start(inlineConfig);
        }

        @Override
        public List<APIVpnProfile> getProfiles() {
            return new ArrayList<>(profiles);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void start(String config) throws RemoteException {
        String remote = remoteHost(config);
        if (remote == null) {
            report("EXITING", "no remote in the config");
            return;
        }
        report("CONNECTING", "");
        report("CONNECTED", remote);
    }

    private static String remoteHost(String config) {
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("remote")) {
                return words[1];
            }
        }
        return null;
    }

    private void report(String newState, String newMessage) throws RemoteException {
        state = newState;
        message = newMessage;
        if (callback != null) {
            callback.newStatus(null, state, message, "");
        }
    }
}
