package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The VPN engine's client API, bound in-process.
 */
public interface IOpenVPNAPIService extends IInterface {

    /** An intent when the user must first allow this app, else null. */
    Intent prepare(String packageName) throws RemoteException;

    /** Registers the status callback. */
    void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    /** Disconnects. */
    void disconnect() throws RemoteException;

    /** Hands the bagent's node and port to the engine. */
    void setBagentConfig(String node, String port) throws RemoteException;

    /** Starts a stored profile. */
    void startProfile(String profileUuid) throws RemoteException;

    /** Starts a VPN from a config text. */
    void startVPN(String inlineConfig) throws RemoteException;

    /** The stored profiles. */
    List<APIVpnProfile> getProfiles() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        private static final String DESCRIPTOR = IOpenVPNAPIService.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return binder == null ? null : (IOpenVPNAPIService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
