/*
 * Reports connectivity by scanning the JVM's network interfaces instead of asking a system
 * connectivity service. All its members are static and the private constructor keeps it from being
 * instantiated.
 */
package com.lantavel.mariahcarey.christmas;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether a network interface other than loopback is up. Needs no Context.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the host has no interfaces at all, which
            // counts as offline.
            if (interfaces == null) {
                return false;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Only being up and not loopback is checked, so an interface with no address still
                // counts as connected.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed: treated as offline
        }
        return false;
    }
}
