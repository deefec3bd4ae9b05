/*
 * Runs the pdnsd DNS proxy as a native binary and tracks a DNS status string that it reports to
 * the owning service. The constructor extracts the binary, and setsDnsPort must set the upstream
 * port before start can succeed. start writes a pdnsd config pointing at that port, runs the
 * binary and waits for its exit code. Every status change goes through setStatus, which logs it
 * and notifies the service.
 */
package org.torlelor.android.service.dns;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.torlelor.android.service.R;
import org.torlelor.android.service.RobogamService;
import org.torlelor.android.service.util.CustomLog;
import org.torlelor.android.service.util.CustomNativeLoader;
import org.torlelor.android.service.util.ServiceUtil;

public class DnsManager {
  /**
   * Static, so every DnsManager instance shares one status, which is one of "OFF", "STARTING",
   * "ON" or "STOPPING".
   */
  private static String mStatus = "OFF";
  private RobogamService mService;
  private File filePdnsd;
  private CustomLog mLog;
  /**
   * -1 means no upstream port has been set yet; pdnsdPort starts at 8091 and goes up by one on
   * each start attempt that reaches the launch step.
   */
  private int mAcnDns = -1, pdnsdPort = 8091;

  public DnsManager(RobogamService mService) {
    this.mService = mService;
    mLog = new CustomLog(mService, "DNS");
    filePdnsd = CustomNativeLoader.loadNativeBinary(mService.getApplicationContext(), "libpdnsd", new File(mService.getFilesDir(), "libpdnsd"));
    if (filePdnsd != null) {
      mLog.logDebug("DNS service loaded PDNSD from " + filePdnsd);
    } else {
      mLog.logError("Error loading PDNSD file.");
    }
  }

  public String getStatus() {
    return mStatus;
  }

  private void setStatus(String status) {
    if (mStatus != status) {
      switch (status) {
        case "OFF":
          mLog.logInfo(mService.getString(R.string.status_dns_disabled_));
          break;
        case "ON":
          // ON is recorded only when coming from STARTING; from any other status the status is
          // forced to STARTING and stop() is called instead.
          if (mStatus == "STARTING") {
            mLog.logInfo(mService.getString(R.string.status_dns_activated_));
          } else {
            mStatus = "STARTING";
            stop();
            return;
          }
          break;
        case "STARTING":
          mLog.logInfo(mService.getString(R.string.status_dns_starting_up_));
          break;
        case "STOPPING":
          mLog.logInfo(mService.getString(R.string.status_dns_shutting_down_));
          break;
      }
      mStatus = status;
      // The service is told true only when the new status is STOPPING.
      mService.sendStatus(status.equals("STOPPING"));
    }
  }

  public boolean start(String acnDns, String dnsOption) throws IOException {
    // Skipping when already STARTING keeps a second start from running while one is in progress.
    if (RobogamService.nextStartingStatus(getStatus()) && !getStatus().equals("STARTING")) {
      boolean res = true;
      setStatus("STARTING");
      if (mAcnDns == -1) {
        // On this and the next failure branch the method returns false and the status stays at
        // STARTING.
        res = false;
        mLog.logDebug("DNS service don't start because no exist ACN dns port.");
      } else if (filePdnsd == null) {
        res = false;
        mLog.logError("Error starting DNS service (no exist PDNSD file).");
      } else {
        // The post-increment uses the current port and then advances it, so a first start uses
        // 8091 and writes "8091pdnsd.conf", and the next uses 8092.
        File pdnsdConfFile = makePdnsdConf(mService, mService.getFilesDir(), acnDns, mAcnDns, dnsOption, pdnsdPort++);
        String[] cmd = new String[]{filePdnsd.getCanonicalPath(), "-c", pdnsdConfFile.toString()};
        ProcessBuilder builder = new ProcessBuilder(cmd);
        // Merging stderr into stdout lets the failure branch read all of pdnsd's messages from one
        // stream.
        builder.redirectErrorStream(true);
        Process pdnsdProcess = builder.start();
        try {
          // Blocks until the launched process exits; the exit code then decides between ON and
          // failure.
          pdnsdProcess.waitFor();
        } catch (Exception e) {
          mLog.logError("Error waiting start DNS service: " + e.getMessage());
          // An interrupted wait returns false and leaves the status at STARTING.
          return false;
        }
        if (pdnsdProcess.exitValue() == 0) {
          setStatus("ON");
        } else {
          res = false;
          mLog.logWarn("DNS service start command return : " + pdnsdProcess.exitValue() + " value");
          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pdnsdProcess.getInputStream()));
          String line;
          while ((line = bufferedReader.readLine()) != null) {
            mLog.logDebug("PDNSD: " + line);
          }
          bufferedReader.close();
          mLog.logError("Error starting DNS service.");
        }
      }
      return res;
    }
    return false;
  }

  private File makePdnsdConf(Context context, File fileDir, String acnDns, int acnDnsPort, String dnsOption, int pdnsdPort) throws IOException {
    // The template placeholders are filled in this order: upstream address, upstream port, files
    // directory, DNS option, listen port.
    String pdnsdConf = String.format(context.getString(R.string.pdnsd_conf), acnDns, acnDnsPort, fileDir.getCanonicalPath(), dnsOption, pdnsdPort);
    // String.format uses the default locale, which can render numbers in non-Latin digits, so the
    // converted text is what gets logged and written.
    pdnsdConf = ServiceUtil.convertPersianToEnglish(pdnsdConf);
    mLog.logDebug("DNS service settings: {\n" + pdnsdConf + "\n}");

    File conf = new File(fileDir, pdnsdPort + "pdnsd.conf");
    if (conf.exists())
      conf.delete();
    FileOutputStream fileOutputStream = new FileOutputStream(conf, false);
    PrintStream printStream = new PrintStream(fileOutputStream);
    printStream.print(pdnsdConf);
    printStream.close();

    File cache = new File(fileDir, "pdnsd.cache");
    // The cache file is shared by all configs and is only created empty when it is missing; a
    // creation failure is logged and the config is still returned.
    if (!cache.exists()) {
      try {
        cache.createNewFile();
      } catch (Exception e) {
        mLog.logError("Error create DNS service cache file: " + e.getMessage());
      }
    }

    return conf;
  }

  public void stop() {
    if (!RobogamService.nextStartingStatus(getStatus()) && !getStatus().equals("STOPPING")) {
      // The two calls run back to back, so the service is notified of STOPPING and then of OFF.
      setStatus("STOPPING");
      setStatus("OFF");
    }
  }

  public void setsDnsPort(String sender, int mAcnDns) {
    // An unchanged port is neither stored again nor logged; sender is used only in the log line.
    if (mAcnDns != this.mAcnDns) {
      this.mAcnDns = mAcnDns;
      mLog.logDebug(sender + " sets DNS port to " + this.mAcnDns + ".");
    }
  }

}
