package com.garsadex.atrust.sdp_tunnel;

import android.util.Pair;

import com.garsadex.atrust.SdpLog.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VirtualIpSetter
{
    // returns 0 when the string is not a dotted four-part address
    public static long ipToLong(String ip)
    {
        String[] octets = ip.split("\\.");
        if(octets.length != 4)
        {
            Log.i("VirtualIpSetter-Java", "ipToInt failed, ip invalid.str:" + ip);
            return 0;
        }

        return (Long.parseLong(octets[0])<<24)
                + (Long.parseLong(octets[1])<<16)
                + (Long.parseLong(octets[2])<<8)
                + (Long.parseLong(octets[3]));
    }


    /**
     * Converts each route address with ipToLong and keeps its prefix length. android.util.Pair
     * equality compares both members, so pairs that end up equal merge into one entry.
     */
    public static HashSet<Pair<Long, Integer>> toLongPairs(Set<Pair<String, Integer>> address)
    {
        HashSet<Pair<Long, Integer>> result = new HashSet<>();
        for(Pair<String, Integer> it : address)
        {
            long ip = ipToLong(it.first);
            result.add(new Pair<Long, Integer>(ip, it.second));
        }

        return result;
    }

    public static List<Long> ipListToLongs(List<String> ipList)
    {
        List<Long> result = new ArrayList<>(ipList.size());
        for(String ip: ipList)
        {
            result.add(ipToLong(ip));
        }
        return result;
    }

    /**
     * Reads the int most significant byte first, the reverse of NetworkHelper.intToIp. Because >>>
     * brings in no sign bits, an int cast from a long above 0x7FFFFFFF still prints 128 to 255 as
     * its first part.
     */
    public static String intToIp(int addr) {
        String originalIp = (addr >>> 24) + "."
                + ((addr & 0xffffff) >>> 16) + "."
                + ((addr & 0xffff) >>> 8) + "."
                + (addr & 0xff);
        return String.format("%s", originalIp);
    }

    /*
     *   return ip and mask
     * */
    public static Pair<String, Integer> getAddressAuto(Set<Pair<String, Integer>> route) throws Exception
    {
        // toLongPairs builds a new set, so adding the local addresses below leaves the caller's
        // route set unchanged.
        List<String> localIpList = getLocalIpList();
        List<Long> localIp = ipListToLongs(localIpList);
        HashSet<Pair<Long, Integer>> addressLong = toLongPairs(route);

        Log.i("VirtualIpSetter-Java","getAddressAuto localip:" + localIpList + " route:" + route);
        long addressStart = ipToLong("2.3.2.1");
        long addressEnd = ipToLong("5.3.3.3");

        //local ip also calculate in a virtual ip range.
        for(long ip:localIp)
        {
            // A /32 makes the network comparison below match only the exact address, so a local
            // address equal to the candidate moves it up by one.
            addressLong.add(new Pair<Long, Integer>(ip, 32));
        }

        //sort addressLong
        List<Pair<Long, Integer>> addressSorted = new ArrayList<>(addressLong);
        // The candidate only moves upward, so the ranges are visited in ascending order, the same
        // direction it moves.
        Collections.sort(addressSorted, (a, b) -> compareByAddress(a,b));

        // walk the ranges in ascending order, moving the candidate past every range that contains it
        for(Pair<Long, Integer> addressItem : addressSorted)
        {
            Log.i("VirtualIpSetter-Java", "getAddressAuto process address:" + addressItem.first
                    + " " + intToIp((int)(long)addressItem.first)
                    + "/" + addressItem.second);

            long networkOfAddressItem = addressItem.first>>>(32 - addressItem.second);
            long networkOfStart = addressStart>>>(32-addressItem.second);

            //if network part is equal
            if(networkOfAddressItem == networkOfStart)
            {
                //get broadcast address
                long broadcastAddressItem = addressItem.first | (0xffffffffL>>>addressItem.second);
                // move addressStart just past the broadcast address, skipping the entire route
                addressStart = broadcastAddressItem + 1L;
            }

            // if we find addStart is a broadcastAddress(network_id+255) or subnet Address(network_id+0) we will jump it
            long lastByte = addressStart&0x000000ffL;
            if(lastByte == 255L)
                addressStart += 2L;
            else if(lastByte == 0L)
                addressStart += 1L;

        }

        String address = intToIp((int)(long)addressStart);
        Log.i("VirtualIpSetter-Java","getAddressAuto final ip:" + address);

        if(addressStart >= addressEnd)
        {
            Log.e("VirtualIpSetter-Java", "This machine has so many 2.3.2.xxx ip, Virtual ip set failed!");
            throw new Exception("ip over!");
        }
        else
        {
            Log.i("VirtualIpSetter-Java", "Set virtual ip as:" + address);
            return new Pair<>(address, 32);
        }
    }

    /**
     * Orders by address only, so entries with the same address but different prefixes compare
     * equal.
     */
    private static int compareByAddress(Pair<Long, Integer> a, Pair<Long, Integer> b)
    {
        if(a.first < b.first)
        {
            return -1;
        }
        else if(a.first > b.first)
        {
            return 1;
        }
        else
            return 0;
    }

    /**
     * Collects the IPv4 addresses of every interface and skips the others. A SocketException is
     * logged, and the addresses gathered before it are returned, possibly none.
     */
    private static List<String> getLocalIpList()
    {
        List<String> res = new ArrayList<>();
        try
        {
            Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnumeration.hasMoreElements())
            {
                NetworkInterface curNetinterface = interfaceEnumeration.nextElement();
                Enumeration<InetAddress> inetAddressEnumeration = curNetinterface.getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements())
                {
                    InetAddress inetAddress = inetAddressEnumeration.nextElement();
                    if (inetAddress instanceof Inet4Address)
                    {
                        res.add(inetAddress.getHostAddress());
                    }
                }
            }
        }
        catch (SocketException e)
        {
            Log.e("VirtualIpSetter-Java","getLocalIPList failed.", e);
        }

        return res;
    }

}
