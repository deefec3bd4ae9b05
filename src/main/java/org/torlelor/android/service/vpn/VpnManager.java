/*
 * Runs the VPN lifecycle through four status strings, OFF, STARTING, ON and STOPPING, held in a
 * static field and reported to the service when stored. start only moves to STARTING. The tunnel
 * is built when setsSocksPort receives a new port and calls setupTun2Socks, which configures the
 * builder and launches a thread. That thread establishes the interface, starts the DNS bridge and
 * then blocks in the native tun2socks loop. If an interface already exists, the old loop and DNS
 * are stopped first and the new thread waits before building. stop ends the loop, closes the
 * interface, sets OFF and stops DNS in that order, then clears the port so a later call rebuilds.
 */
package org.torlelor.android.service.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.ArrayList;

import org.torlelor.android.service.R;
import org.torlelor.android.service.RobogamService;
import org.torlelor.android.service.dns.DnsManager;
import org.torlelor.android.service.util.CustomLog;
import org.torlelor.android.service.util.Prefs;

public class VpnManager {
    /**
     * Static, so every instance shares one status.
     */
    private static String mStatus = "OFF";
    private RobogamService mService;
    private int mAcnSocks = -1;
    private Thread mThreadVPN;
    private DnsManager mDnsManager;
    /**
     * Set while an old tunnel is being replaced: the new thread waits first, and the old thread
     * skips stop when its Tun2Socks call returns.
     */
    private boolean isRestart = false;
    /**
     * The established VPN interface; replaced under the lock on this object and closed by stop.
     */
    private ParcelFileDescriptor mInterface;
    private CustomLog mLog;
    /**
     * Refers to this object so the anonymous thread can call stop and lock the same monitor as the
     * synchronized methods.
     */
    private VpnManager mVpnManager;

    public VpnManager(RobogamService service, DnsManager dnsManager) {
        mService = service;
        mDnsManager = dnsManager;
        mVpnManager = this;
        mLog = new CustomLog(mService, "VPN");
        Tun2Socks.init(mLog);
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Statuses are compared by reference, so only the literals used in this class match; pass
     * those literals.
     */
    private void setStatus(String newStatus) {
        if (mStatus != newStatus) {
            switch (newStatus) {
                case "ON":
                    if (mStatus == "STARTING") {
                        mLog.logInfo(mService.getString(R.string.status_vpn_activated_));
                    } else {
                        // VPN can only turn on from "STARTING"
                        mStatus = "STARTING";
                        stop();
                        return;
                    }
                    break;
                case "STARTING":
                    mLog.logInfo(mService.getString(R.string.status_vpn_starting_up_));
                    break;
                case "OFF":
                    mLog.logInfo(mService.getString(R.string.status_vpn_disabled_));
                    break;
                case "STOPPING":
                    mLog.logInfo(mService.getString(R.string.status_vpn_shutting_down_));
                    break;
            }
            mStatus = newStatus;
            // Passes true to the service only for STOPPING.
            mService.sendStatus(newStatus.equals("STOPPING"));
        }
    }

    public void start() {
        // Skipped while already STARTING or when RobogamService.nextStartingStatus rejects the
        // current status; otherwise it also records true through Prefs.putUseVpn.
        if (RobogamService.nextStartingStatus(getStatus()) && !getStatus().equals("STARTING")) {
            setStatus("STARTING");
            Prefs.putUseVpn(true);
        }
    }

    /**
     * Synchronized on this object, as is stop, so a rebuild and a teardown do not interleave here.
     */
    private synchronized void setupTun2Socks(VpnService.Builder builder) {
        mLog.logDebug("VPN service setup...");

        // An existing interface means a tunnel is running; its loop and DNS stop now, and the
        // interface itself is closed later by the new thread once the replacement is established.
        if (mInterface != null) {
            mLog.logDebug("Stop VPN service now to give it time to clean up.");

            isRestart = true;
            Tun2Socks.stop();
            if (mDnsManager != null)
                mDnsManager.stop();
        }

        mThreadVPN = new Thread() {
            @Override
            public void run() {
                try {
                    if(isRestart) {
                        mLog.logDebug("VPN service is restarting now... let's wait for a few seconds." );
                        // Waits 3000 ms so the stopped loop has time to clean up before the new
                        // interface is built.
                        Thread.sleep(3000);
                    }
                    mLog.logDebug("VPN service interface starting...");
                    boolean isDNSStarted = false;

                    String ipaddr = "127.0.0.1";
                    String sSocks = ipaddr + ":" + mAcnSocks;

                    int mtu = 1500;
                    String vpnAddress = "192.168.200.1";
                    String netMask = "255.255.255.0";

                    String sockAddress = "192.168.200.2";

                    // VpnService.Builder methods return the same builder, so currentBuilder and
                    // builder are one object and every setting below applies to it.
                    VpnService.Builder currentBuilder = builder
                            .setMtu(mtu)
                            .addAddress(vpnAddress, 32)
                            .setSession("Robogam VPN");
                    // A zero-length prefix makes every IPv4 destination use the VPN.
                    currentBuilder.addRoute("0.0.0.0", 0); // route all traffic through the VPN

                    String dnsServer = "1.1.1.1";
                    builder.addDnsServer(dnsServer);

                    builder.addRoute(dnsServer, 32);

                    // Limits the VPN to the listed apps; with an empty list no app is added and
                    // Android sends every app through the VPN. A package that is not installed
                    // makes addAllowedApplication throw, and the catch below then calls stop.
                    routing(builder);

                    // setMetered exists only from Android 10 (API 29).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        builder.setMetered(false);
                    }

                    mLog.logDebug("VPN service interface settings: {\nmtu: 1500\n...\n}");

                    // establish returns null when the app has not been prepared for VPN use;
                    // Tun2Socks.start is then handed a null descriptor and returns 22 if it was
                    // not already running.
                    ParcelFileDescriptor pfd = currentBuilder
                            .setSession("Robogam VPN")
                            .setConfigureIntent(null)
                            .establish();

                    // Locks the same object as stop and setupTun2Socks, so the old interface is
                    // closed and replaced without either of them running in between.
                    synchronized (mVpnManager) {
                        if (mInterface != null) {
                            mLog.logDebug("VPN service stopping existing interface." );
                            mInterface.close();
                        }

                        mInterface = pfd;
                        isRestart = false;
                    }
                    mLog.logDebug("VPN service interface established.");

                    //Start the DNS bridge
                    if (mDnsManager != null) {
                        // The DNS bridge gets the local address and the VPN address; a false
                        // result, or no manager at all, leaves isDNSStarted false and the tunnel
                        // is stopped below.
                        isDNSStarted = mDnsManager.start(ipaddr, vpnAddress);
                    }
                    if (isDNSStarted) {
                        mLog.logDebug("VPN service tun2Socks starting...");
                        setStatus("ON");
                        // This blocks the thread until the native loop ends. Every exit path of
                        // this thread then calls stop, except this one during a restart, which a
                        // new thread carries on.
                        int r = Tun2Socks.start(mInterface, mtu, sockAddress, netMask, sSocks, "192.168.200.1:8091", true);

                        mLog.logDebug("VPN service tun2Socks has stopped (#" + r + ").");
                        if (!isRestart)
                            mVpnManager.stop();
                    } else {
                        mLog.logError("Don't start DNS.");
                        // Uses notification id 2 with the error icon.
                        showToolbarNotification(mService.getString(R.string.dns_process_unable_to_start), 2, R.drawable.ic_stat_notifyerr);
                        mVpnManager.stop();
                    }
                } catch (Exception e) {
                    mLog.logError("VPN service has stopped: " + e.getMessage());
                    showToolbarNotification(mService.getString(R.string.vpn_process_unable_to_start)
                            + ": " + e.getMessage(), 2, R.drawable.ic_stat_notifyerr);
                    mVpnManager.stop();
                }
            }

        };
        mThreadVPN.start();
    }

    private void routing(VpnService.Builder builder) throws PackageManager.NameNotFoundException {
        SharedPreferences pref = mService.getApplicationContext()
                .getSharedPreferences("anonym_apps", Context.MODE_PRIVATE);

        // The allowed apps come from the private "anonym_apps" preferences file.
        ArrayList<AnonymousApp> list = AnonymousApp.getAnonymousApps(mService, pref);
        for (AnonymousApp app : list) {
            builder.addAllowedApplication(app.getPackageName());
            Log.d("VPN", "Allowed app '" + app.getName() + "'.");
        }
    }

    public synchronized void stop() {
        // Runs only when nextStartingStatus rejects the current status and no stop is in progress;
        // setting STOPPING first makes a call made during this teardown return at once.
        if (!RobogamService.nextStartingStatus(getStatus()) && !getStatus().equals("STOPPING")) {
            setStatus("STOPPING");
            Prefs.putUseVpn(false);

            // The native loop ends before its interface is closed below.
            Tun2Socks.stop();

            if (mInterface != null) {
                try {
                    mLog.logDebug("Closing interface, destroying VPN service interface.");
                    mInterface.close();
                    mInterface = null;
                } catch (Exception e) {
                    mLog.logError("Error stopping VPN service: " + e.getMessage());
                } catch (Error e) {
                    mLog.logError("Error stopping VPN service." + e.getMessage());
                }
            }
            // OFF is set even when closing the interface failed, since both kinds of failure are
            // only logged.
            setStatus("OFF");

            if (mDnsManager != null)
                mDnsManager.stop();

            mThreadVPN = null;
            // The tunnel is gone, so the next start builds one again even on the same port.
            mAcnSocks = -1;
        }
    }

    public void setsSocksPort(String tag, VpnService.Builder builder, int socksPort) {
        // Calling twice with 9050 builds once; after stop resets the port to -1, 9050 builds
        // again.
        if (socksPort != mAcnSocks) {
            mAcnSocks = socksPort;
            mLog.logDebug(tag + " sets VPN port to " + mAcnSocks + ".");

            setupTun2Socks(builder);
        }
    }

    //Calls to tell the global service what to display
    protected void showToolbarNotification(String notificationMessage,
                                           int notificationId,
                                           int icon) {
        mService.showToolbarNotification(notificationMessage, notificationId, icon);
    }
}
