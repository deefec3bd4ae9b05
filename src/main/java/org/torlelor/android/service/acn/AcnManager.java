/*
 * Runs an external ACN daemon for the hosting RobogamService and tracks its state. The constructor
 * installs the binary and checks for acn.conf. start() kills any running daemon, writes
 * acn.conf.custom from preferences, launches the binary through a shell and then connects to local
 * control port 8085. The connection, kept in conn, is authenticated with a cookie file and queried
 * for the SOCKS and DNS ports and the bootstrap progress, and its events go to an AcnEventHandler.
 * Status strings move through STARTING, ON, STOPPING and OFF by way of setStatus. Progress,
 * bandwidth and stream updates go out as local broadcasts.
 */
package org.torlelor.android.service.acn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaredrummler.android.shell.CommandResult;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

import org.torlelor.android.service.R;
import org.torlelor.android.service.RobogamService;
import org.torlelor.android.service.acn.util.CustomAcnResourceInstaller;
import org.torlelor.android.service.acn.util.CustomShell;
import org.torlelor.android.service.util.CustomLog;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.jacnctl.AcnControlConnection;

public class AcnManager {

    /**
     * Static, so every AcnManager instance shares one status; the values used here are ON,
     * STARTING, STOPPING and OFF.
     */
    private static String mStatus = "OFF";
    private CustomLog mLog;
    private RobogamService mService;
    private File appBinFolder;
    private File appCacheFolder;
    private File fileAcn;
    private File fileAcnConf;
    /**
     * -1 means the SOCKS port has not yet been read from the control port; sendPorts reports
     * nothing while it stays -1.
     */
    private int mPortSOCKS = -1;
    /**
     * Starts at the DNSPort value written by updateConfigFile and is replaced only when the
     * control port reports a DNS listener.
     */
    private int mPortDns = 8053;

    /**
     * Null means there is no live control connection; both initControlConnection and
     * killAcnDaemonsBySignalConnControl branch on this.
     */
    private AcnControlConnection conn = null;
    private AcnEventHandler mEventHandler;

    public AcnManager(RobogamService service) {
        this.mService = service;
        this.mLog = new CustomLog(mService, "ACN");

        // Holds the binary, acn.conf, acn.conf.custom, the pid file and geoip, and is used as HOME
        // for commands run through exec.
        this.appBinFolder = mService.getFilesDir();
        if (!appBinFolder.exists())
            appBinFolder.mkdirs();

        // Passed to the daemon as --data-directory, and the place where initControlConnection
        // looks for control_auth_cookie.
        this.appCacheFolder = mService.getDir("data", Context.MODE_PRIVATE);
        if (!appCacheFolder.exists())
            appCacheFolder.mkdirs();

        this.fileAcnConf = new File(appBinFolder, "acn.conf");
        // Created once and attached again to each new control connection in addEventHandler.
        this.mEventHandler = new AcnEventHandler(this, mLog, this.mService.getApplicationContext());

        try
        {
            // Installing here sets fileAcn before any start(). A failure is only logged;
            // runAcnShellCmd later finds fileAcn null or not executable and returns false.
            boolean hasAcn = upgradeBinaryAndConfig();

            if (!hasAcn)
                mLog.logInfo("Fail upgrade ACN or configure file it.");

        } catch (IOException | TimeoutException e) {
            mLog.logError("Error upgrade ACN or configure file it: " + e.getMessage());
        }
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Acts only when the status differs from the current one. Each of the four known values logs a
     * localized message, and any other value is stored without a log line. The service is told
     * whether the new status is STOPPING.
     */
    protected void setStatus(String status) {
        if (mStatus != status) {
            switch (status) {
                case "ON":
                    mLog.logInfo(mService.getString(R.string.status_acn_activated_));
                    break;
                case "STOPPING":
                    mLog.logInfo(mService.getString(R.string.status_acn_shutting_down_));
                    break;
                case "OFF":
                    mLog.logInfo(mService.getString(R.string.status_acn_disabled_));
                    break;
                case "STARTING":
                    mLog.logInfo(mService.getString(R.string.status_acn_starting_up_));
                    break;
            }

            mStatus = status;
            mService.sendStatus(status.equals("STOPPING"));
        }
    }

    public void setStatusForceToOFF() {
        setStatus("OFF");
    }

    /*
     * Kills any running ACN daemons and starts a new ACN process.
     */
    public void start() {
        // nextStartingStatus decides whether the current status permits a start, and stop() uses
        // its negation. The STARTING check stops a second launch while one is under way.
        if (RobogamService.nextStartingStatus(getStatus()))
            if (!getStatus().equals("STARTING")) {
                setStatus("STARTING");
                // Killing first means the control connection made later on port 8085 reaches the
                // newly launched daemon and not an older one.
                killAllDaemons();
                try {
                    // A false result and any thrown exception take the same path: the error is
                    // logged, stop() is called and an error notification shows the message.
                    if (!runAcnShellCmd())
                        throw new Exception(mService.getString(R.string.acn_process_couldn_t_start_));
                } catch (Exception e) {
                    mLog.logError("ACN service unable to start process: " + e.getMessage());
                    stop();
                    showToolbarNotification(mService.getString(R.string.acn_process_unable_to_start) + ": " + e.getMessage(), 2, R.drawable.ic_stat_notifyerr);
                }
            }
    }

    private boolean findExistingAcnDaemonByConnControl() {
        try {
            // One attempt in reconnect mode, which keeps any existing conn and skips the progress
            // broadcast, the port reading and the event subscription. If conn is already set, no
            // socket is opened and only authentication runs.
            boolean controlConnectable = initControlConnection(1, true);
            if (controlConnectable && conn != null) {
                mLog.logInfo(mService.getString(R.string.acn_process_found_existing));
                return true;
            }
        } catch (Exception e) {
            mLog.logError("Error finding existing ACN process: " + e.getMessage());
        }
        return false;
    }

    /*
     * Uses the system shell command ps to find processes matching ACN process name
     */
    private boolean findExistingAcnDaemonByPs() {
        // grep exits with 0 when at least one line of the process list matches the binary name.
        String psCmd = "ps -A | grep " + "libacn-1.12.0.android.torlelor.org.so";

        int ret;
        try {
            // wait is true, so the exit code is that of the finished pipeline; sendLog is false to
            // keep the probe out of the debug log.
            ret = exec(psCmd , true, false);
        } catch (Exception e) {
            mLog.logError("ps was unable to run: " + e.getMessage());
            // be safe and assume process exists
            return true;
        }
        // Any non-zero code, such as 1 when grep finds nothing, is read as no running daemon.
        return (ret == 0);
    }

    private boolean killAcnDaemonsByPkill() {
        // pkill matches by process name and exits with 0 when it signalled at least one process.
        String pkillCmd = "pkill " + "libacn-1.12.0.android.torlelor.org.so";

        Runtime r = Runtime.getRuntime();

        Process p;
        try {
            // Runtime.exec runs the command directly, not through sh, and without the HOME value
            // that exec() sets.
            p = r.exec(pkillCmd);

            int result = p.waitFor();
            if (result == 0) {
                mLog.logInfo("ACN service stop process by pkill command.");
                return true;
            } else {
                mLog.logInfo("ACN service can't stop process by pkill command.");
            }
        } catch (IOException | InterruptedException e) {
            mLog.logError("Error killing ACN process by pkill: " + e.getMessage());
        }
        return false;
    }

    private boolean killAcnDaemonsBySignalConnControl() {
        // The lookup makes one connect attempt and leaves conn null if no authenticated connection
        // results.
        if (conn == null)
            findExistingAcnDaemonByConnControl();

        // If conn != null, then initConnectionControl has already taken place
        // via findExistingAcnDaemonByConnControl()
        if (conn != null && conn.isAuthenticated()) {
            // send shutdown signal
            mLog.logInfo("ACN service using control port to shutdown process...");

            try {
                // True is returned once the signal is sent, without waiting for the process to
                // end, and killAllDaemons then returns at once.
                conn.signal("HALT");
                mLog.logInfo("ACN service shutdown process by control port.");
                return true;
            } catch (IOException ioe) {
                mLog.logError("Error shutting down ACN process via control connection: " + ioe.getMessage());
                // The broken connection is dropped so that a later call looks up the daemon again.
                conn = null;
            }
        }
        return false;
    }

    private boolean killAcnDaemonsByKillPid() {
        // The daemon writes this file at the path given by the PidFile line in updateConfigFile.
        File filePid = new File(appBinFolder, "acn.pid");

        if (filePid.exists()) {
            ArrayList<String> pids = new ArrayList<>();

            BufferedReader reader;

            try {
                reader = new BufferedReader(new FileReader(filePid));
            } catch (FileNotFoundException e) {
                mLog.logError("Error not found ACN process pid file:" + e.getMessage());
                return false;
            }

            String line;

            try {
                try {
                    // Only the first line is read, and the reader is closed in the finally block
                    // even when readLine throws.
                    line = reader.readLine();
                } finally {
                    reader.close();
                }

                // An empty pid file counts as a failure, and killAllDaemons moves on to pkill.
                if (line == null)
                    return false;

            } catch (IOException e) {
                mLog.logError("Error read ACN process pid file: " + e.getMessage());
                return false;
            }

            pids.add(line);

            if (pids.size() > 0) {
                String pid = pids.get(0);

                mLog.logInfo("ACN pid is " + pid + ".");

                // Tries plain kill, then toolbox kill, then busybox kill, and stops at the first
                // that exits with 0. For example, if plain kill exits with 1, the toolbox form
                // runs next with the same pid.
                String[] npargs = new String[] { "", "toolbox ", "busybox " };
                Process process;

                for (int i = 0; i < npargs.length; i++) {
                    try {
                        process = Runtime.getRuntime().exec(npargs[i] + "kill  " + pid);
                        int result = process.waitFor();
                        if (result == 0) {
                            mLog.logInfo("ACN service stop process by " + npargs[i] + "kill command.");
                            return true;
                        } else {
                            mLog.logInfo("ACN service can't stop process by " + npargs[i] + "kill command.");
                        }
                    } catch (IOException | InterruptedException e) {
                        mLog.logError("Error killing ACN process by " + npargs[i] + ": " + e.getMessage());
                    }
                }
            }
        } else {
            mLog.logInfo("ACN service not found process pid file.");
        }
        return false;
    }

    /*
     * If an ACN process is running, try to kill it by control port, pid file and pkill in turn.
     */
    private void killAllDaemons() {
        // Nothing is attempted unless ps finds a daemon. Before each fallback a fresh ps check
        // ends the sequence once the process is gone, even if the previous method reported
        // failure. The last ps check only decides whether the error is logged.
        if (findExistingAcnDaemonByPs()) {
            mLog.logInfo("ACN service is killing ACN daemon...");

            if (killAcnDaemonsBySignalConnControl())
                return;

            else if (!findExistingAcnDaemonByPs() || killAcnDaemonsByKillPid())
                return;

            else if (!findExistingAcnDaemonByPs() || killAcnDaemonsByPkill())
                return;

            else if (!findExistingAcnDaemonByPs())
                return;
            else
                mLog.logError("ACN service can't kill ACN daemon.");
        }
    }

    /**
     * Returns false without throwing when a file check fails or the shell exit code is non-zero.
     * It throws when exec fails or the control port can't be reached. start() turns either into
     * stop() plus an error notification.
     */
    private boolean runAcnShellCmd() throws Exception {
        // Written before the checks below, so a null result fails the third check and start()
        // treats it as a failed start.
        File fileAcnConfCustom = updateConfigFile();

        // fileAcn comes from upgradeBinaryAndConfig in the constructor and is null if installing
        // failed.
        if ( fileAcn == null || !fileAcn.exists() || !fileAcn.canExecute()) {
            mLog.logError("Error loading ACN file.");
            return false;
        }

        // acn.conf must exist and be readable, but the command line below names only the .custom
        // file.
        if ( fileAcnConf == null || !fileAcnConf.exists() || !fileAcnConf.canRead()) {
            mLog.logError("Error finding ACN setting (acn.conf) file or reading it");
            return false;
        }

        if ( fileAcnConfCustom == null || !fileAcnConfCustom.exists() || !fileAcnConfCustom.canRead()) {
            mLog.logError("Error finding ACN setting (acn.conf.custom) file or reading it");
            return false;
        }

        // Builds "<binary path> --data-directory <data folder> -f <files folder>/acn.conf.custom",
        // with every path made canonical.
        String acnCmd = fileAcn.getCanonicalPath() + " --data-directory " + appCacheFolder.getCanonicalPath() ;

        String extraCmds = "-f " + fileAcnConfCustom.getCanonicalPath();
        acnCmd += ' ' + extraCmds;

        int exitCode;
        try {
            // wait is false, so the daemon is left running. sendLog is true, so the command is
            // logged, and on a non-zero exit its stdout and stderr are logged too.
            exitCode = exec(acnCmd, false, true);
        } catch (Exception e) {
            mLog.logError("ACN was unable to start: " + e.getMessage());
            throw new Exception("ACN was unable to start.", e);
        }

        if (exitCode != 0) {
            mLog.logInfo("ACN did not start. Exit:" + exitCode);
            return false;
        }
        // Broadcasts "-" to mark that the daemon was launched, before the control port is reached.
        sendProgressExecuted();

        // Up to ten attempts with a 2-second pause after each failure, so roughly 20 seconds plus
        // connect time before start() fails. Being a first connect, it also resets conn.
        if (initControlConnection(10, false)) {
            mLog.logInfo(mService.getString(R.string.acn_process_started_));
        } else {
            mLog.logInfo(mService.getString(R.string.acn_process_couldn_t_start_));
            throw new Exception(mService.getString(R.string.acn_process_couldn_t_start_));
        }

        return true;
    }

    /**
     * Runs cmd in "sh" through CustomShell with HOME set to appBinFolder and returns the shell's
     * exit code. Output is logged only when the code is non-zero and sendLog is true.
     */
    private int exec(String cmd, boolean wait, boolean sendLog) {
        HashMap<String, String> environment = new HashMap<>();
        environment.put("HOME", appBinFolder.getAbsolutePath());
        CommandResult shellResult = CustomShell.run("sh", wait, environment, cmd);

        if (sendLog)
            mLog.logDebug("Executing ACN command: [\n"  + cmd + "\n]");

        if (shellResult.exitCode != 0) {
            if (sendLog) {
                mLog.logDebug("STDOUT: " + shellResult.getStdout());
                mLog.logDebug("STDERR: " + shellResult.getStderr());
            }
        }

        return shellResult.exitCode;
    }

    /*
     * Connects to the ACN control port and authenticates with the cookie file.
     * On a first connect it also reads the SOCKS and DNS ports and the bootstrap progress.
     */
    private boolean initControlConnection(int maxTries, boolean isReconnectAttempt) throws Exception {
        int numTries = 0;

        if (!isReconnectAttempt) {
            mLog.logInfo("ACN service waiting for connect to control port (" + 8085 + ")...");
            // A first connect is to the daemon just launched, so a connection kept from an earlier
            // daemon is stale.
            conn = null;
        }

        // The loop ends on a successful connect, after maxTries attempts, or when the status is
        // found to be OFF, so a stop during startup ends the waiting. It does not run at all when
        // conn is already set.
        while (numTries++ < maxTries && conn == null) {
            if (getStatus() == "OFF") {
                break;
            }
            try {
                Socket s = new Socket("127.0.0.1", 8085);
                // A 60-second read timeout on the control socket.
                s.setSoTimeout(60000);

                conn = new AcnControlConnection(s);
                conn.launchThread(true);
                break;

            } catch (Exception e) {
                conn = null;

                // Reconnect probes are kept quiet so that a missing daemon during a kill check
                // does not flood the log.
                if (!isReconnectAttempt)
                    mLog.logInfo("Error connecting to ACN local control port: " + e.getMessage());

                try {
                    Thread.sleep(2000);
                } catch (Exception e1) {
                    if (!isReconnectAttempt)
                        mLog.logError("Error in waiting to try connecting to ACN control port again: " + e1.getMessage());
                }

                continue;
            }
        }

        if (conn != null) {
            mLog.logInfo("ACN service connected to control port Successfully" + (isReconnectAttempt ? " (Reconnecting)." : "."));
            if (!isReconnectAttempt)
                sendProgressConnected();

            File fileControlCookie = new File(appCacheFolder,
                    "control_auth_cookie");

            if (fileControlCookie.exists()) {
                // The buffer is sized from the file length so the cookie is read as raw bytes.
                byte[] cookie = new byte[(int)fileControlCookie.length()];
                DataInputStream fis = new DataInputStream(new FileInputStream(fileControlCookie));
                fis.read(cookie);
                fis.close();

                // The daemon writes this cookie because updateConfigFile sets CookieAuthentication
                // to true.
                conn.authenticate(cookie);

                // Only a first connect reads ports and progress and subscribes to events; a
                // reconnect returns true straight after authenticating.
                if (!isReconnectAttempt) {
                    mLog.logInfo("ACN control port authenticated successfully.");
                    sendProgressAuthenticated();

                    String portFullStr = new StringTokenizer(conn.getInfo("net/listeners/socks"), " ")
                            .nextToken()
                            .split(":")[1];

                    mPortSOCKS = Integer.parseInt(portFullStr.substring(0, portFullStr.length() - 1));

                    // The DNS listener reply may be empty, in which case mPortDns keeps 8053.
                    StringTokenizer dnsTokens = new StringTokenizer(conn.getInfo("net/listeners/dns"), " ");
                    if (dnsTokens.hasMoreTokens()) {
                        portFullStr = dnsTokens.nextToken().split(":")[1];

                        mPortDns = Integer.parseInt(portFullStr.substring(0, portFullStr.length() - 1));
                    }
                    // The service is told the ports only when both are known.
                    sendPorts();

                    // While starting, the status jumps to ON here if a circuit already exists;
                    // otherwise it stays STARTING.
                    if ( getStatus() == "STARTING") {
                        String statusCircuit = conn.getInfo("status/circuit-established");
                        if (statusCircuit.equals("1")) {
                            setStatus("ON");
                        }

                        String sProgress = conn.getInfo("status/progress-phase");
                        // For a reply such as "BOOTSTRAP PROGRESS=85 TAG=done", the text runs from
                        // 9 characters past "PROGRESS=" up to " TAG", which gives "85".
                        if (!(sProgress.indexOf("PROGRESS=") == -1)
                                && !(sProgress.indexOf(" TAG") == -1)) {

                            String progress = sProgress.substring(sProgress.indexOf("PROGRESS=") + 9, sProgress.indexOf(" TAG"));

                            sendCallbackProgress(progress);
                        }
                    }

                    // Events are subscribed last, after the synchronous port and progress queries.
                    addEventHandler();
                }
                return true;
            } else {
                if (!isReconnectAttempt)
                    mLog.logInfo("ACN authentication cookie file does not exist yet.");
                else
                    mLog.logError("Error ACN authentication cookie file does not exist yet (Reconnecting).");

                // Without a cookie the connection is dropped and false is returned, so a first
                // connect fails start() and a reconnect reports that no daemon was found.
                conn = null;
            }
        }

        mLog.logInfo("ACN control port could not be connect" + (isReconnectAttempt? " (Reconnecting)." : "."));

        return false;
    }

    /**
     * Subscribes to STREAM, STATUS_CLIENT, ERR, WARN, NOTICE and BW in every case. A log level of
     * INFO adds INFO, and DEBUG adds both INFO and DEBUG; any other level keeps the base list.
     * Events then reach mEventHandler.
     */
    private void addEventHandler() throws Exception {
        // Receive ACN events on the control port
        conn.setEventHandler(mEventHandler);

        String log_level = Prefs.getSetting("pref_log_level_title");

        ArrayList<String> events = new ArrayList<>();
        events.add("STREAM");
        events.add("STATUS_CLIENT");
        events.add("ERR");
        events.add("WARN");
        events.add("NOTICE");

        if (log_level.equals("INFO"))
            events.add("INFO");

        if (log_level.equals("DEBUG")) {
            events.add("INFO");
            events.add("DEBUG");
        }

        events.add("BW");

        conn.setEvents(events);

        mLog.logInfo("ACN service added event handler to control port successfully.");
    }

    /**
     * Returns true only when the installer yields an executable binary and acn.conf exists in
     * appBinFolder. The stored version is compared only for logging and is saved after a
     * successful load.
     */
    private boolean upgradeBinaryAndConfig() throws IOException, TimeoutException {
        Context ctx = mService.getApplicationContext();
        SharedPreferences prefs = Prefs.getSharedPrefs(ctx);

        String versionInstalled = prefs.getString("acn_version_installed", "1.12.0");

        if (!versionInstalled.equals("1.12.0")) {
            mLog.logInfo("ACN service checking binary version: ACN "
                    + versionInstalled);

            mLog.logInfo("ACN service upgrading binaries to latest version: ACN "
                    + "{" + "1.12.0" + "}");
        }

        // The installer writes into appBinFolder and returns the binary file, or null when
        // installing fails.
        fileAcn = new CustomAcnResourceInstaller(mService, this.appBinFolder).installResources();

        if (fileAcn == null)
            mLog.logError("Error finding ACN setting (acn.conf).");

        if (fileAcn != null && fileAcn.canExecute()) {
            mLog.logDebug("ACN service loaded "
                    + "ACN" + " "
                    + "{" + "1.12.0" + "}  from " + fileAcn);

            // Saved only once the binary is loaded, so a failed install does not record the
            // version.
            prefs.edit().putString("acn_version_installed", "1.12.0").apply();

            // ACN config file must be present
            fileAcnConf = new File(appBinFolder, "acn.conf");

            if ( !fileAcnConf.exists()) {
                mLog.logError("Error finding ACN setting (acn.conf).");
                return false;
            }

            return true;

        } else {
            mLog.logError("Error loading ACN binary file.");
            return false;
        }
    }

    /**
     * Builds the content of acn.conf.custom from fixed values and preferences and returns the
     * written file, or null. SOCKS 8050, DNS 8053 and control port 8085 are fixed; 8085 is the
     * port that initControlConnection connects to, and PidFile is the path that
     * killAcnDaemonsByKillPid reads.
     */
    private File updateConfigFile() throws IOException {
        mLog.logInfo(mService.getString(R.string.acn_process_updating_settings));

        Context ctx = mService.getApplicationContext();
        SharedPreferences prefs = Prefs.getSharedPrefs(ctx);

        int socksPortPref = 8050;
        int dnsPortPref   = 8053;

        StringBuffer extraLines = new StringBuffer();

        extraLines.append("SocksPort" + " = " + socksPortPref);
        extraLines.append('\n');

        extraLines.append("DNSPort" + " = " + dnsPortPref);
        extraLines.append('\n');

        // The pid file path is quoted and made canonical.
        extraLines.append("PidFile" + " = \""
                + appBinFolder.getCanonicalPath() + "/" + "acn.pid" + "\"");
        extraLines.append('\n');

        int controlPort = 8085;
        extraLines.append("ControlPort" + " = " + controlPort);
        extraLines.append('\n');

        extraLines.append("CookieAuthentication" + " = " + "true");
        extraLines.append('\n');

        // The preference is in minutes, so a stored "10" becomes "CircuitUseTime = 10m"; an empty
        // value writes nothing.
        String circuitEstTimeout = prefs.getString("pref_circuit_use_time", "");
        if (!circuitEstTimeout.equals("")) {
            extraLines.append("CircuitUseTime" + " = " + circuitEstTimeout + "m");
            extraLines.append('\n');
        }

        // The authority and cache preferences are appended as whole config lines, unchanged.
        String sAuth = prefs.getString("pref_directory_authorities", "");
        if (!sAuth.isEmpty()) {
            extraLines.append(sAuth);
            extraLines.append('\n');
        }

        sAuth = prefs.getString("pref_directory_caches", "");
        if (!sAuth.isEmpty()) {
            extraLines.append(sAuth);
            extraLines.append('\n');
        }

        String https_proxies = prefs.getString("pref_https_proxy_hash", "");
        String socks_proxies = prefs.getString("pref_proxy_hash", "");

        // An HTTPS proxy takes precedence; the SOCKS5 proxy is written only when no HTTPS proxy is
        // set.
        if (!https_proxies.equals("")) {
            extraLines.append("HTTPSProxy" + " = " + '"' + https_proxies + '"');
            extraLines.append('\n');
        } else if (!socks_proxies.equals("")) {
            extraLines.append("Socks5Proxy" + " = " + '"' + socks_proxies + '"');
            extraLines.append('\n');
        }

        // Adds the circuit-length, GeoIP and node options to the same buffer.
        extraLines = processSettingsImpl(extraLines);

        if (extraLines == null)
            return null;

        // Named from acn.conf plus ".custom" and rewritten on every start.
        File fileAcnConfCustom = new File(fileAcnConf.getAbsolutePath() + ".custom");
        if (writeConfigFile(fileAcnConfCustom, extraLines.toString()) && fileAcnConfCustom.exists()) {

            mLog.logDebug("ACN settings (acn.conf.custom): {\n" + extraLines.toString() + "}");
            return fileAcnConfCustom;
        } else {
            mLog.logInfo("Fail update ACN settings file.");
            return null;
        }

    }

    /**
     * Replaces the file's content, since append is false. A write error surfaces as an IOException
     * thrown out of runAcnShellCmd.
     */
    private boolean writeConfigFile(final File pathFileConf, final String extraLines)
            throws IOException {
        final FileWriter fos = new FileWriter(pathFileConf, false);
        PrintWriter ps = new PrintWriter(fos);
        ps.print(extraLines);
        ps.flush();
        ps.close();

        return true;
    }

    /**
     * Appends to the buffer it receives and returns that same buffer.
     */
    private StringBuffer processSettingsImpl(StringBuffer extraLines) throws IOException {
        Context ctx = mService.getApplicationContext();
        SharedPreferences prefs = Prefs.getSharedPrefs(ctx);

        String entryNodes = prefs.getString("pref_entry_nodes", "");
        String exitNodes = prefs.getString("pref_exit_nodes", "");
        String excludeNodes = prefs.getString("pref_exclude_nodes", "");
        String conLen = prefs.getString("pref_circuit_len", "3");
        // The default "3" writes CircuitLen = 3, and values of 2 or less write nothing. A
        // non-numeric value throws NumberFormatException, which start() catches as a failed start.
        int circuitLen = Integer.parseInt(conLen);

        if (circuitLen > 2) {
            /*
             * Number of hops in a circuit; only written when above 2.
             */
            extraLines.append("CircuitLen" + " = " + circuitLen);
            extraLines.append('\n');
        }

        File fileGeoIP = new File(appBinFolder, "geoip");
        String pathGeoIP = fileGeoIP.getCanonicalPath();

        // GeoIPFile is written only when a geoip file exists in appBinFolder.
        if (fileGeoIP.exists()) {
            extraLines.append("GeoIPFile" + " = " + '"' + pathGeoIP + '"');
            extraLines.append('\n');
        }

        // TextUtils.isEmpty treats null and "" alike, so an unset node preference writes no line.
        if (!TextUtils.isEmpty(entryNodes)) {
            extraLines.append("EntryNodes" + " = " + '"' + entryNodes + '"');
            extraLines.append('\n');
        }

        if (!TextUtils.isEmpty(exitNodes)) {
            extraLines.append("ExitNodes" + " = " + '"' + exitNodes + '"');
            extraLines.append('\n');
        }

        if (!TextUtils.isEmpty(excludeNodes)) {
            extraLines.append("ExcludeNodes" + " = " + '"' + excludeNodes + '"');
            extraLines.append('\n');
        }

        return extraLines;
    }

    /**
     * Runs only when nextStartingStatus is false for the current status and a stop is not already
     * under way. The status changes to STOPPING at once, and the kill attempts, which wait on
     * processes and sockets, run on a new thread so the caller is not blocked.
     */
    public void stop() {
        if (!RobogamService.nextStartingStatus(getStatus()))
            if (!getStatus().equals("STOPPING")) {
                setStatus("STOPPING");
                Thread stopThread = new Thread(this::stopAsync);
                stopThread.start();
            }
    }

    private void clearEventHandler() {
    }

    /**
     * Kills the ACN daemon, leaves the foreground and sets the status to OFF.
     */
    private void stopAsync() {
        try {
            killAllDaemons();
            // true also removes the service's foreground notification.
            mService.stopForeground(true);
        } catch (Exception e) {
            mLog.logError("Error stopping ACN process: " + e.getMessage());
        }

        clearEventHandler();

        // Reached even when killing throws, so the status always ends at OFF, which again allows
        // start() and ends any connect loop.
        setStatus("OFF");
    }

    /**
     * The four counters are passed on unchanged as extras of a "bandwidth" broadcast.
     */
    protected void sendCallbackBandwidth(long upload, long download,long written, long read) {
        // Makes the Bandwidth Intent
        // it just makes more sense if we just transfer what ACN tells us
        // and then on the client side display it.
        Intent messageBW = new Intent("bandwidth");
        messageBW.putExtra("up", upload);
        messageBW.putExtra("down", download);
        messageBW.putExtra("written", written);
        messageBW.putExtra("read", read);
        // Send the Intent using the LocalBroadcastManager
        LocalBroadcastManager.getInstance(mService).sendBroadcast(messageBW);
    }

    protected void sendCallbackProgress(String progress) {
        // Makes the progress Intent
        // it just makes more sense if we just transfer what ACN tells us
        // and then on the client side display it.
        Intent messageBW = new Intent("progress_acn");

        // The action and the extra key are both "progress_acn". The value is a percentage string
        // or one of the markers "-", "~" and "*".
        String TAG_PROGRESS = "progress_acn";
        messageBW.putExtra(TAG_PROGRESS, progress);
        // Send the Intent using the LocalBroadcastManager
        LocalBroadcastManager.getInstance(mService).sendBroadcast(messageBW);
    }

    protected void sendCallbackStream(String streamID, String circId, String status, String target) {
        // A "stream" broadcast carrying the stream id, circuit id, status and target as string
        // extras.
        Intent messageBW = new Intent("stream");
        String TAG_ID = "id";
        messageBW.putExtra(TAG_ID, streamID);
        String TAG_STATUS = "status";
        messageBW.putExtra(TAG_STATUS, status);
        String TAG_TARGET = "target";
        messageBW.putExtra(TAG_TARGET, target);
        String TAG_CIRC = "circ";
        messageBW.putExtra(TAG_CIRC, circId);
        // Send the Intent using the LocalBroadcastManager
        LocalBroadcastManager.getInstance(mService).sendBroadcast(messageBW);
    }

    /**
     * Skipped while the SOCKS port is still -1, that is before the first authenticated connect.
     */
    public void sendPorts() {
        if (mPortSOCKS != -1 && mPortDns != -1)
            mService.setPorts(mPortSOCKS, mPortDns);
    }

    /**
     * "-" means the daemon process was launched.
     */
    public void sendProgressExecuted() {
        sendCallbackProgress("-");
    }

    /**
     * "~" means the control port accepted a connection.
     */
    public void sendProgressConnected() {
        sendCallbackProgress("~");
    }

    /**
     * "*" means the control port accepted the cookie.
     */
    public void sendProgressAuthenticated() {
        sendCallbackProgress("*");
    }

    /**
     * Delegates to the service, which owns the notification.
     */
    protected void showToolbarNotification(String notifyMsg, int notifyType, int icon) {
        mService.showToolbarNotification(notifyMsg, notifyType, icon);
    }

    /**
     * Calls showToolbarNotification() only while the service status is ON.
     *
     * @param msg            String to be shown in status bar
     * @param notifyType     Notification type
     * @param icon           Icon Resource to be used with notification
     */
    protected void showToolbarNotificationBW(String msg, int notifyType, int icon) {
        // Checks the service's own static status, not mStatus of this class.
        if (RobogamService.getStatus().equals("ON"))
            showToolbarNotification(msg, notifyType, icon);
    }
}
