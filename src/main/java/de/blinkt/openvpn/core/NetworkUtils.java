/*
 * Picks the local network that traffic would leave through, and lists local interface addresses.
 * On Lollipop and later it walks ConnectivityManager's networks and passes each through
 * getNetworkDetails, which returns a NetworkDetails holding addresses, DNS servers and a
 * transport. On older versions it reads NativeUtils.getIfconfig output as interface, address and
 * netmask triples, and gets DNS servers per interface from DnsLookup. findActiveNetwork keeps only
 * candidates that have both an address and a DNS server, then prefers WiFi, then cellular, then
 * Ethernet. Progress and the chosen network are written to AppLog.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import app.core.net.dns.DnsLookup;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;

public class NetworkUtils {
    /**
     * Mutable result holder filled step by step by the methods below; a transport of -1 means none
     * was recorded, and the tag stays empty unless getNetworkDetails sets it.
     */
    public static class NetworkDetails{
        private ArrayList<String> dnsServers = new ArrayList<>();
        private ArrayList<String> ipAddresses = new ArrayList<>();
        private int transport = -1;
        private String tag = "";

        NetworkDetails() {}

        void addDns(String dns){
            dnsServers.add(dns);
        }
        public ArrayList<String> getDnsServers() {
            return dnsServers;
        }

        public String describe(){
            StringBuilder builder = new StringBuilder();
            builder.append("Tag: ").append(tag).append(" ");
            if( isEmpty() )return builder.append("is Empty!").toString();
            // Only one transport value is stored, so -1 or any transport other than these three
            // prints as Unknown.
            if(transport == NetworkCapabilities.TRANSPORT_ETHERNET )
                builder.append("transport: Ethernet,");
            else if (transport == NetworkCapabilities.TRANSPORT_WIFI )
                builder.append("transport: WiFi,");
            else if (transport == NetworkCapabilities.TRANSPORT_CELLULAR )
                builder.append("transport: Cellular,");
            else
                builder.append("transport: Unknown,");

            builder.append(" ");
            builder.append("IP: ").append(ipAddresses).append(" ");
            builder.append("DNS: ").append(dnsServers);


            return builder.toString();
        }

        public ArrayList<String> getIpAddresses() {
            return ipAddresses;
        }

        public String getTag() {
            return tag;
        }

        public int getTransport() {
            return transport;
        }

        /**
         * True when either list is empty, so a network with an address but no DNS server counts as
         * empty and callers drop it.
         */
        public boolean isEmpty() {
            return ipAddresses.size() == 0 || dnsServers.size() == 0;
        }

        public void setTransport(int transport) {
            this.transport = transport;
        }

        void addIpAddress(String ip){
            String ipaddr="";

            String[] args = ip.split("/");
            if( args.length > 0 ) ipaddr = args[0];
            // Throws on a malformed prefix length
            if( args.length > 1 ) Integer.parseInt(args[1]);

            if( !ipaddr.isEmpty() ) ipAddresses.add(ipaddr);

        }

        /**
         * Resets lists and transport but keeps the tag, so describe() on a cleared object still
         * names the network.
         */
        public void clear(){
            dnsServers.clear();
            ipAddresses.clear();
            transport = -1;
        }

        void setTag(String tag){
            this.tag = tag;
        }
    }

    private static void logNetwork( String msg ){
        AppLog.info("NetworkUtils: " + msg);
    }

    /**
     * Builds a diagnostic text of every network; String.valueOf turns info missing for a vanished
     * network into "null" instead of throwing.
     */
    public static String dumpNetworks(ConnectivityManager connectivityManager){
        StringBuilder sb = new StringBuilder("");
        sb.append("Build.VERSION.SDK_INT: ").append(Build.VERSION.SDK_INT).append(System.getProperty("line.separator"));
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Network[] networks = connectivityManager.getAllNetworks();
            sb.append("Networks size: ").append(networks.length).append(System.getProperty("line.separator"));
            for( Network network: networks ){
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

                sb.append("Network: ").append(network.toString()).append(System.getProperty("line.separator"));
                sb.append("NetworkInfo: ").append(String.valueOf(networkInfo)).append(System.getProperty("line.separator"));
                sb.append("LinkProperties: ").append(String.valueOf(linkProperties)).append(System.getProperty("line.separator"));
                sb.append("NetworkCapabilities: ").append(String.valueOf(networkCapabilities)).append(System.getProperty("line.separator"));

            }
        }else {
            // The native array is flat, three entries per interface, so its length must be a
            // multiple of three; each loop pass consumes exactly one triple.
            String nets[] = NativeUtils.getIfconfig();
            sb.append("Networks size: ").append(nets.length / 3).append(System.getProperty("line.separator"));
            for( int i=0; i<nets.length; ){
                String intf = nets[i++];
                String ipaddr = nets[i++];
                String netmask = nets[i++];
                if (intf !=null )
                    sb.append("intf: ").append(intf).append(System.getProperty("line.separator"));
                if(ipaddr !=null )
                    sb.append("ipAddr: ").append(ipaddr).append(System.getProperty("line.separator"));
                if( netmask != null )
                    sb.append("netMask: ").append(netmask).append(System.getProperty("line.separator"));

            }
        }

        return sb.toString();
    }

    /**
     * Returns addresses of the requested family only, in address/prefix form, from networks that
     * are neither VPN nor cellular.
     */
    public static Vector<String> getLocalAddresses(Context context, boolean ipv6){
        Vector<String> addrs = new Vector<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

                // A network that vanished while listed has no capabilities or links left
                if (networkCapabilities == null || linkProperties == null)
                    continue;

                //Ignore VPN and cellular networks
                if ( networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                     networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    continue;

                for (LinkAddress addr: linkProperties.getLinkAddresses()){
                    if( (addr.getAddress() instanceof Inet4Address && !ipv6)
                            || (addr.getAddress() instanceof Inet6Address && ipv6))
                    addrs.add(addr.toString());
                }
            }
        }else {
            // The old path has no IPv6 source, so IPv6 requests get an empty vector.
            if(ipv6) return addrs; //Skip ipv6
            String[] nets = NativeUtils.getIfconfig();
            for (int i= 0; i<nets.length; ){
                String intf = nets[i++];
                String ipaddr = nets[i++];
                String netmask = nets[i++];
                if (intf == null)
                    continue;
                // Interfaces named lo, or starting with tun or rmnet, are skipped.
                if (!intf.equals("lo") && !intf.startsWith("tun") && !intf.startsWith("rmnet")) {
                    if ((ipaddr == null ) || (netmask == null)) {
                        AppLog.error("Local routes are broken?! (Report to author) " + TextUtils.join("|",nets ));
                        continue;
                    }
                    // CidrIp.netmaskToPrefix turns the netmask into the number after the slash, so
                    // the entry matches the address/prefix form of the newer path.
                    addrs.add(ipaddr +"/" + CidrIp.netmaskToPrefix(netmask));
                }
            }
        }
        return addrs;
    }
    /**
     * Never returns null; any rejected network comes back with empty lists, which the caller
     * filters out through isEmpty().
     */
    private static NetworkDetails getNetworkDetails(Network network, ConnectivityManager connectivityManager, boolean ipv6){
        NetworkDetails networkDetails = new NetworkDetails();

        // Before Lollipop the Network API is unavailable, so an untagged empty result is returned.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
            return networkDetails;
        }

        logNetwork("netParser: check network: Tag:  "+ network.toString());
        // The tag is set before any check so every skip message below can name the network.
        networkDetails.setTag(network.toString());

        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

        // The checks below run in order and stop at the first failure. A candidate must still be
        // listed, connected, not a VPN, marked NOT_VPN and marked INTERNET.
        if(networkInfo == null || linkProperties == null || networkCapabilities == null){
            logNetwork("netParser: Network vanished. skeep network " + networkDetails.getTag());
            return networkDetails;
        }

        if(!networkInfo.isConnected()){
            logNetwork("netParser: Not connected. skeep network " + networkDetails.getTag());
            return networkDetails;
        }

        if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
            logNetwork("netParser: TRANSPORT_VPN. skeep network " + networkDetails.getTag());
            return networkDetails;
        }

        if(!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)){
            logNetwork("netParser: no has NET_CAPABILITY_NOT_VPN. skeep network " + networkDetails.getTag());
            return networkDetails;
        }

        if(!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){
            logNetwork("netParser: no has NET_CAPABILITY_INTERNET. skeep network " + networkDetails.getTag());
            return networkDetails;
        }

        // These checks do not stop at a match, so the last one wins: a network reporting both WiFi
        // and cellular is recorded as cellular, and one with none of the three keeps -1.
        if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
            networkDetails.setTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }

        if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
            networkDetails.setTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        }

        if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
            networkDetails.setTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }

        // Blank host addresses are not stored, so a network whose only DNS entries are blank ends
        // up cleared below.
        for (InetAddress dns: linkProperties.getDnsServers()){
            logNetwork("netParser: dns: "+ dns.getHostAddress());
            if( !dns.getHostAddress().isEmpty() )
                networkDetails.addDns(dns.getHostAddress());
        }

        // Only the requested family is kept, and addIpAddress drops the prefix, so "fe80::1/64" is
        // stored as "fe80::1".
        for (LinkAddress addr: linkProperties.getLinkAddresses()){
            if( (addr.getAddress() instanceof Inet4Address && !ipv6)
                    || (addr.getAddress() instanceof Inet6Address && ipv6)
            ) {
                logNetwork("netParser: ip: "+ addr.toString());
                networkDetails.addIpAddress(addr.toString());
            }
        }

        // Clearing here makes isEmpty() true, and the caller then drops this network.
        if( networkDetails.getIpAddresses().size() == 0 ||
                networkDetails.getDnsServers().size()  == 0){
            networkDetails.clear();
        }
        return networkDetails;
    }

    /**
     * Never returns null. When nothing qualifies it returns an empty NetworkDetails, and callers
     * should test isEmpty().
     */
    public static NetworkDetails findActiveNetwork(Context context, boolean ipv6 ) {
        // Candidates are kept in the order the system lists them, which decides ties inside each
        // transport group below.
        Vector<NetworkDetails> capabilityNetworks = new Vector<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The full dump is built and logged on every call, whatever the outcome.
        String sMsg = dumpNetworks(connectivityManager);
        logNetwork("findActiveNetwork: all networks info: " + System.getProperty("line.separator") + sMsg );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            logNetwork("findActiveNetwork: Network search method 2 (for SDK >= LOLLIPOP)");
            Network[] networks = connectivityManager.getAllNetworks();
            for( Network network: networks ) {
                NetworkDetails networkDetails = getNetworkDetails(network, connectivityManager, ipv6);
                // Empty results are the rejected networks, so only usable candidates are
                // collected.
                if( networkDetails == null || networkDetails.isEmpty() ) continue;
                capabilityNetworks.add(networkDetails);
            }
        } else {
            logNetwork("findActiveNetwork: Network search method 3 (for SDK < LOLLIPOP)");
            // As in getLocalAddresses, the old path cannot report IPv6, so an empty result is
            // returned at once.
            if( ipv6 ){
                logNetwork("findActiveNetwork: set ipv6. return empty");
                return new NetworkDetails(); // Skip ipv6
            }
            String nets[] = NativeUtils.getIfconfig();
            for (int i= 0; i<nets.length; ){
                String intf = nets[i++];
                String ipaddr = nets[i++];
                String netmask = nets[i++];
                if (intf == null)
                    continue;
                if (!intf.equals("lo") && !intf.startsWith("tun") && !intf.startsWith("rmnet")) {
                    if ((ipaddr == null ) || (netmask == null)) {
                        AppLog.error("Local routes are broken?! (Report to author) " + TextUtils.join("|",nets ));
                        continue;
                    }

                    NetworkDetails networkDetails = new NetworkDetails();
                    // The address is stored without its prefix, since addIpAddress strips
                    // everything after the slash.
                    networkDetails.addIpAddress(ipaddr + "/" + CidrIp.netmaskToPrefix(netmask));

                    // Guess the transport from the interface name
                    if (intf.startsWith("wlan"))
                        networkDetails.setTransport( NetworkCapabilities.TRANSPORT_WIFI);
                    else if (intf.startsWith("eth"))
                        networkDetails.setTransport( NetworkCapabilities.TRANSPORT_ETHERNET);
                    else
                        networkDetails.setTransport( NetworkCapabilities.TRANSPORT_CELLULAR );

                    // DNS servers come per interface name and are added without the blank check
                    // used on the newer path; an interface with no servers fails the test below
                    // and is not kept.
                    String dns[] = DnsLookup.dnsServers(intf);
                    int k=0;
                    for (String dnsString : dns){
                        logNetwork("dns"+k+": " + dnsString);
                        k++;
                        networkDetails.addDns(dnsString);
                    }
                    // Same rule as getNetworkDetails: a candidate needs at least one address and
                    // one DNS server.
                    if( networkDetails.getIpAddresses().size() != 0 &&
                            networkDetails.getDnsServers().size()  != 0){
                        capabilityNetworks.add(networkDetails);
                    } else {
                        networkDetails.clear();
                    }
                }
            }
        }

        // Returning a fresh object rather than null keeps the promise in the method comment; its
        // tag is empty and its transport is -1.
        if (capabilityNetworks.size() == 0)
        {   logNetwork("findActiveNetwork: empty capability network list. return empty");
            return new NetworkDetails();
        }

        // A single candidate is returned whatever its transport, even -1.
        if (capabilityNetworks.size() == 1)
        {
            logNetwork("findActiveNetwork: Only 1 capability network.");
            logNetwork("findActiveNetwork: Selected network: " + capabilityNetworks.get(0).describe());
            return capabilityNetworks.get(0);
        }

        // Candidates are grouped by transport; one with transport -1 falls into no group.
        Vector<NetworkDetails> eth_nets =  new Vector<>();
        Vector<NetworkDetails> wifi_nets = new Vector<>();
        Vector<NetworkDetails> cell_nets = new Vector<>();
        for(NetworkDetails network : capabilityNetworks){
            if( network.getTransport() == NetworkCapabilities.TRANSPORT_ETHERNET)
                eth_nets.add(network);
            if( network.getTransport() == NetworkCapabilities.TRANSPORT_WIFI)
                wifi_nets.add(network);
            if( network.getTransport() == NetworkCapabilities.TRANSPORT_CELLULAR)
                cell_nets.add(network);
        }
        logNetwork("findActiveNetwork: wifi_nets.size():" + wifi_nets.size());
        logNetwork("findActiveNetwork: cell_nets.size():" + cell_nets.size());
        logNetwork("findActiveNetwork: eth_nets.size():" + eth_nets.size());

        // Priority is WiFi, then cellular, then Ethernet, taking the first in list order within a
        // group; with one Ethernet and one WiFi candidate, the WiFi one is returned.
        if( wifi_nets.size() > 0 ){
            logNetwork("findActiveNetwork: Selected network: " + wifi_nets.get(0).describe());
            return wifi_nets.get(0);
        }

        if( cell_nets.size() > 0 ){
            logNetwork("findActiveNetwork: Selected network: " + cell_nets.get(0).describe());
            return cell_nets.get(0);
        }

        if( eth_nets.size() > 0 ){
            logNetwork("findActiveNetwork: Selected network: " + eth_nets.get(0).describe());
            return eth_nets.get(0);
        }
        // Reached only when two or more candidates all have transport -1, which can happen only on
        // the newer path; the first listed one wins.
        logNetwork("findActiveNetwork: Selected network: " + capabilityNetworks.get(0).describe());
        return capabilityNetworks.get(0);
    }

}
