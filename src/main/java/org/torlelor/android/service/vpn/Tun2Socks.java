/*
 * Passes a VPN interface descriptor, addresses and a SOCKS server address to the native tun2socks
 * library and relays its log lines to logcat. init must run first: it loads the library and stores
 * the logger that stop uses. A static flag keeps start from entering the native loop again until
 * stop clears it, and stop calls the native terminate only while that flag is set.
 */
package org.torlelor.android.service.vpn;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.torlelor.android.service.util.CustomLog;

/*
 * Class for interfacing C-functions of libtun2socks.so.
 */
public class Tun2Socks {

    private static boolean isVpnStarted;    //vpn is running

    private static CustomLog mLog;

    //The jni.
    private static native int runTun2Socks(
            int vpnInterfaceFileDescriptor,
            int vpnInterfaceMTU,
            String vpnIpAddress,
            String vpnNetMask,
            String socksServerAddress,
            String udpgwServerAddress,
            int udpgwTransparentDNS);

    private static native void terminateTun2Socks();

    public static void init(CustomLog customLog) {
        mLog = customLog;
        // Loads the platform library named by mapLibraryName, for example libtun2socks.so on
        // Android; the native methods above cannot link before this runs.
        System.loadLibrary("tun2socks");
        mLog.logDebug("VPN service loaded TUN2SOCKS from.../" + System.mapLibraryName("tun2socks"));
    }

    /*
     * Calls "runTun2Socks()" with given parameters; thread function.
     */
    public static int start(ParcelFileDescriptor parcelFD,
                            int mtu,
                            String ipAddress,
                            String netMask,
                            String sSocks,
                            String udpgwServerAddress,
                            boolean udpgwTransparentDNS) {
        // A call while the flag is set returns 33 without touching the native code.
        if (!isVpnStarted) {
            isVpnStarted = true;
            Log.d("VPN", "VPN tun2Socks starting...");

            if (parcelFD != null) {
                // detachFd hands the raw descriptor to the native code, so the
                // ParcelFileDescriptor no longer owns or closes it; the boolean becomes 1 or 0 for
                // the native int parameter.
                return  Tun2Socks.runTun2Socks(
                        parcelFD.detachFd(),
                        mtu,
                        ipAddress,
                        netMask,
                        sSocks,
                        udpgwServerAddress,
                        udpgwTransparentDNS ? 1 : 0);
            } else {
                //The file descriptor is null.
                return 22;
            }
        } else {
            return 33;
        }
    }

    public static void stop() {
        // The flag is cleared before terminating, so a second stop does nothing.
        if (isVpnStarted) {
            isVpnStarted = false;
            mLog.logDebug("VPN service tun2Socks stopping...");
            //Now, stopping the interface, destroying it.
            Tun2Socks.terminateTun2Socks();
        }
    }


    //The logging of tun2socks to logcat; errors are logged at error level.
    public static void logTun2Socks(String level, String channel, String msg) {
        // For level "ERROR", channel "dns" and message "timeout" this logs "ERROR(dns): timeout"
        // at error level; the match is exact and case-sensitive, so "error" logs at debug level.
        String logtxt = level + "("+ channel + "): " +  msg;
        if (level.compareTo("ERROR") == 0) {
            Log.e("VPN", logtxt);
        } else {
            Log.d("VPN", logtxt);
        }

    }
}
