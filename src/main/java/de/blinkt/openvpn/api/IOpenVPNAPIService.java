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
    Intent h(String packageName) throws RemoteException;

    /** Registers the status callback. */
    void a(IOpenVPNStatusCallback callback) throws RemoteException;

    /** Disconnects. */
    void a() throws RemoteException;

    /** Hands the bagent's node and port to the engine. */
    void c(String node, String port) throws RemoteException;

    /** Starts a stored profile. */
    void d(String profileUuid) throws RemoteException;

    /** Starts a VPN from a config text. */
    void e(String inlineConfig) throws RemoteException;

    /** The stored profiles. */
    List<de.blinkt.openvpn.api.a> i() throws RemoteException;

    abstract class a extends Binder implements IOpenVPNAPIService {
        private static final String DESCRIPTOR = IOpenVPNAPIService.class.getName();

        public a() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNAPIService a(IBinder binder) {
            return binder == null ? null : (IOpenVPNAPIService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
