package io.lansatix.vpnclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.server.ApiServer;
import de.blinkt.openvpn.api.EngineStandInService;
import io.lansatix.vpnclient.activities.LoginActivity;

/**
 * The host's part, shared by the tests and the start example: the device's install id and
 * network, the app server's replacement, and the VPN engine stand-in bound for the bind intent.
 */
public final class Host {
    /**
     * Static, so it lasts across tests and is started only once.
     */
    public static ApiServer server;
    /**
     * Replaced on every prepare, so each test sees only the configs and bagent values of its own
     * run.
     */
    public static EngineStandInService engine;

    /**
     * setup runs the activity through create, start and resume, so prepare must come first for the
     * activity to find the network and the engine.
     */
    public static ActivityController<LoginActivity> start() throws IOException {
        prepare();
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    public static void prepare() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The install id that AppSettings.getAndroidId gives to the app.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "install-1");

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        addNetwork(cm, 1, NetworkCapabilities.TRANSPORT_WIFI, true, "10.0.2.15/24", "10.0.2.3");

        if (server == null) {
            server = new ApiServer(ApiServer.load("stubs/server.properties"));
            try {
                // A BindException means the port is already taken by a server started earlier in
                // this run, so that one is used.
                server.start();
            } catch (BindException e) {
                // already serving, started in another sandbox of this run
            }
        }

        // The action is the engine interface's name and the package is this app, matching the bind
        // intent the app sends.
        Intent bind = new Intent("de.blinkt.openvpn.api.IOpenVPNAPIService").setPackage(app.getPackageName());
        engine = Robolectric.buildService(EngineStandInService.class, bind).create().get();
        // With false, unbinding does not call onServiceDisconnected, as on a real device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, EngineStandInService.class), engine.onBind(bind));
    }

    /**
     * Adds a network with internet and not-VPN capabilities, one address in CIDR form and one DNS
     * server. The legacy type is always Wi-Fi, whatever the transport; connected chooses between
     * CONNECTED and DISCONNECTED.
     */
    public static void addNetwork(ConnectivityManager cm, int id, int transport, boolean connected,
                                  String address, String dns) throws IOException {
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(address));
        // Pass an IP literal; getByName would try to resolve a host name.
        link.addDnsServer(InetAddress.getByName(dns));
        shadowOf(cm).setLinkProperties(network, link);
    }

    /** Runs the main looper until the condition holds; background requests run meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 20 ms real sleep plus 20 ms of looper time, which is about 10 s of
        // each. The sleep lets background threads move on while the looper runs the results they
        // post.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked again after the loop, so a condition met on the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** A loopback server that answers every request with this status and body; returns its address. */
    public static String serve(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing ends the exchange after the full body is written; the server itself keeps
            // running.
            exchange.close();
        });
        fake.start();
        return "http://localhost:" + fake.getAddress().getPort();
    }
}
