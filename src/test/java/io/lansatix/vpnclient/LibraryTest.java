/*
 * Checks the app's helpers when they are called directly, outside any activity: AES encryption and
 * its block padding, Base64 encoding, turning status lines into a kept state, netmask conversion
 * and the choice of the active network. The local decrypt undoes each encryption with the same key
 * and a zero IV, so the tests see the padded bytes as AesEncrypter produced them. The network
 * tests add fake networks to the shadow ConnectivityManager and read what NetworkUtils reports
 * from them.
 */
package io.lansatix.vpnclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.api.AesEncrypter;
import app.codec.base64.Base64;
import de.blinkt.openvpn.core.CidrIp;
import de.blinkt.openvpn.core.NetworkUtils;
import io.lansatix.vpnclient.core.ConnectionStatus;

/** The helpers called as a library, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Sixteen characters, so sixteen bytes and a 128-bit AES key; the same key goes to
     * AesEncrypter and to decrypt.
     */
    private static final String KEY = "Lx7qVpnCfgKey016";

    /**
     * Undoes AesEncrypter.encrypt by hand; NoPadding leaves the pad bytes in the output, which
     * lets the tests count and inspect them.
     */
    private static byte[] decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(android.util.Base64.decode(base64, android.util.Base64.DEFAULT));
    }

    @Test
    public void helpersWorkAsALibrary() throws Exception {
        // The text is 16 bytes, exactly one block, so no pad bytes come back and the decrypted
        // bytes equal it.
        byte[] plain = decrypt(AesEncrypter.encrypt(KEY, new byte[16], "remote vpn1 1194"));
        assertEquals("remote vpn1 1194", new String(plain, StandardCharsets.UTF_8));
        assertEquals("TWFu", new String(Base64.encode("Man".getBytes())));

        Host.prepare();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // networks that vanish while they are listed: their info, capabilities or links are gone
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), null);
        // Network 8 has a connected Wi-Fi NetworkInfo but, like network 7, gets no capabilities or
        // links here; the lookups below must still succeed and report the addresses checked after
        // them.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(8), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkUtils.NetworkDetails active = NetworkUtils.findActiveNetwork(app, false);
        assertEquals(Arrays.asList("10.0.2.15"), active.getIpAddresses());
        assertEquals(Arrays.asList("10.0.2.3"), active.getDnsServers());
        // Local addresses carry their prefix length, /24 here.
        assertEquals(Arrays.asList("10.0.2.15/24"), NetworkUtils.getLocalAddresses(app, false));
        // Three networks: 7 and 8 plus the one already present before they were added.
        assertTrue(NetworkUtils.dumpNetworks(cm).contains("Networks size: 3"));
    }

    @Test
    public void aesPadsToTheBlockSizeWith0x0C() throws Exception {
        // Twenty bytes need two blocks, so 32 bytes come back with 12 pad bytes of 0x0C, and the
        // last byte is one of them.
        byte[] twenty = decrypt(AesEncrypter.encrypt(KEY, new byte[16], "12345678901234567890"));
        assertEquals(32, twenty.length);
        assertEquals(0x0C, twenty[31]);
        // At 32 bytes the text already fills two blocks, and no extra block of padding is added.
        assertEquals(32, decrypt(AesEncrypter.encrypt(KEY, new byte[16], "1234567890123456789012345678901x")).length);
    }

    @Test
    public void base64PadsOneAndTwoByteTails() {
        // Four bytes leave a one-byte tail after the first group of three, which encodes to two
        // characters and two '=' signs; the two-byte tail of "Ma" gets one '='.
        assertEquals("TWFuTQ==", new String(Base64.encode("ManM".getBytes())));
        assertEquals("TWE=", new String(Base64.encode("Ma".getBytes())));
        // 0xFF and 0xFE are negative as Java bytes; matching Android's NO_WRAP output shows they
        // are encoded as unsigned and that no line break is added.
        assertArrayEquals(android.util.Base64.encode(new byte[] {-1, -2}, android.util.Base64.NO_WRAP), Base64.encode(new byte[] {-1, -2}));
    }

    @Test
    public void connectionStatusKeepsTheLastKnownState() {
        ConnectionStatus status = new ConnectionStatus();
        // After the CONNECTED line, UPDATING CONFIG and an unknown keyword both still give 1, and
        // the message stays the address that came with CONNECTED; AUTH_FAILED then gives 0, and
        // getState agrees.
        assertEquals(2, status.parse("WAIT|"));
        assertEquals(1, status.parse("CONNECTED|10.8.0.2"));
        assertEquals(1, status.parse("UPDATING CONFIG"));
        assertEquals(1, status.parse("SOMETHING|else"));
        assertEquals("10.8.0.2", status.getMessage());
        assertEquals(0, status.parse("AUTH_FAILED|bad password"));
        assertEquals(0, status.getState());
    }

    @Test
    public void netmaskGivesItsPrefixLength() {
        assertEquals(24, CidrIp.netmaskToPrefix("255.255.255.0"));
        // 252 is 11111100 in binary, so 24 + 6 = 30 bits.
        assertEquals(30, CidrIp.netmaskToPrefix("255.255.255.252"));
        assertEquals(0, CidrIp.netmaskToPrefix("0.0.0.0"));
    }

    @Test
    public void activeNetworkPrefersWifiThenCellularThenEthernet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Starts with no networks, so only the ones added below take part.
        shadowOf(cm).clearAllNetworks();
        Host.addNetwork(cm, 1, NetworkCapabilities.TRANSPORT_VPN, true, "10.8.0.2/24", "10.8.0.1");
        Host.addNetwork(cm, 2, NetworkCapabilities.TRANSPORT_WIFI, false, "203.0.113.10/24", "203.0.113.1");
        // Neither the VPN network nor the Wi-Fi network added with false is chosen, so the result
        // is empty.
        assertTrue(NetworkUtils.findActiveNetwork(app, false).isEmpty());

        // Each network added below wins over those before it: Ethernet alone, then cellular over
        // Ethernet, then Wi-Fi over both, as the DNS server each lookup returns shows.
        Host.addNetwork(cm, 3, NetworkCapabilities.TRANSPORT_ETHERNET, true, "192.0.2.10/24", "192.0.2.1");
        assertEquals("192.0.2.1", NetworkUtils.findActiveNetwork(app, false).getDnsServers().get(0));
        Host.addNetwork(cm, 4, NetworkCapabilities.TRANSPORT_CELLULAR, true, "198.51.100.10/24", "198.51.100.1");
        assertEquals("198.51.100.1", NetworkUtils.findActiveNetwork(app, false).getDnsServers().get(0));
        Host.addNetwork(cm, 5, NetworkCapabilities.TRANSPORT_WIFI, true, "10.0.2.15/24", "10.0.2.3");
        assertEquals("10.0.2.3", NetworkUtils.findActiveNetwork(app, false).getDnsServers().get(0));
    }
}
