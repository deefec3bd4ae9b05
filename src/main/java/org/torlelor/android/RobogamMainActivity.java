/*
 * Runs the main screen: it hosts the tab fragments, passes status, traffic, log and request
 * updates from the background service to those fragments, and starts or stops that service. The
 * service's local broadcasts reach mLocalBroadcastReceiver, which turns each action into a Message
 * with a what code of 1 to 6; mStatusUpdateHandler then handles that Message on the main thread
 * and updates the fields and fragments. Starting the service depends on registration and expiry
 * state in Registry, which checkTimes refreshes from a network time source or, failing that, from
 * the device clock. The activity also downloads and installs app updates, and its nested job
 * service broadcasts INTERNET_DISABLE when connectivity drops, which stops the service.
 */
package org.torlelor.android;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.io.File;
import java.net.URL;
import java.util.TimeZone;

import org.torlelor.android.C1.R;
import org.torlelor.android.data.AppEntityRepository;
import org.torlelor.android.data.RequestEntity;
import org.torlelor.android.service.RobogamService;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.ui.AppMenuRecyclerAdapter;
import org.torlelor.android.ui.LogicalCallBack;
import org.torlelor.android.ui.ui_fragment.AppsFragment;
import org.torlelor.android.ui.ui_fragment.HomeFragment;
import org.torlelor.android.ui.ui_fragment.LogsAcnFragment;
import org.torlelor.android.ui.ui_fragment.LogsFragment;
import org.torlelor.android.ui.ui_fragment.OnUpdateRequest;
import org.torlelor.android.ui.ui_fragment.RegisterFragment;
import org.torlelor.android.ui.ui_fragment.ReportFragment;
import org.torlelor.android.ui.ui_fragment.RequestsFragment;
import org.torlelor.android.ui.ui_fragment.SettingFragment;
import org.torlelor.android.ui.ui_fragment.UpdatingDialog;
import org.torlelor.android.util.AppUtils;
import org.torlelor.android.util.ConnectivityReceiver;
import org.torlelor.android.util.Registry;
import org.torlelor.android.util.RootUtil;
import org.torlelor.android.util.RxBus;
import org.torlelor.android.util.SNTPClient;
import org.torlelor.android.util.ViewUtil;

/**
 * Implements the navigation listener and the two fragment callback interfaces, so fragments can
 * ask it to swap fragments, start or stop the service, log out or fetch an update.
 */
public class RobogamMainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, LogicalCallBack, OnUpdateRequest {
    private final static String TAG = "Main";
    /**
     * One adapter is shared by every HomeFragment and RegisterFragment this activity creates.
     */
    AppMenuRecyclerAdapter adapter;
    /**
     * The handler, updateStatus and the drawer checks all use this field, which onCreate assigns
     * twice; the later instance is the one they use.
     */
    HomeFragment homeFragment;
    RequestsFragment requestsFragment;
    /**
     * Formatted traffic strings; they start at "0" and are replaced each time a bandwidth message
     * is handled.
     */
    String
            download = "0",
            upload = "0",
            totalRead = "0",
            totalWrite = "0";
    /**
     * Tag of the fragment loadFragment treats as current; it stays null until the first committed
     * transaction and changes only after a commit.
     */
    String fragmentSrcTag = null;
    private Context context = null;
    private BottomNavigationViewEx bottomNavMain;
    /**
     * Static so the static OnDownloadCompleted receiver can read it: "STARTING" lets a finished
     * download be installed, and "STOPPING", set when the user cancels, makes the receiver ignore
     * it.
     */
    private static String download_status = "STARTING";
    private URL updateUrl = null;
    /**
     * Day window used both for the expiry warning in showAlert1 and for how long an offline
     * fallback date may stay unchanged in checkTimes.
     */
    private int Expire_time_alert_days = 7;
    /**
     * Last status accepted by updateStatus; it stays null until the first status other than "OFF"
     * arrives.
     */
    private String acnStatus = null;

    /**
     * Static so the static download receiver can dismiss the dialog that showUpdateDialog opened.
     */
    private static UpdatingDialog updateDialog;

    /**
     * Bound to the main looper, so every fragment call below runs on the UI thread even when the
     * message was sent elsewhere; what codes are 1 status, 2 bandwidth, 3 debug log, 4 service
     * log, 5 progress and 6 request stream.
     */
    private Handler mStatusUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            final Bundle data;
            final Context context = getApplicationContext();
            switch (msg.what) {
                case 1:
                    final String status = (String) msg.obj;
                    updateStatus(status);
                    super.handleMessage(msg);
                    break;
                case 2:
                    // The receiver filled this Bundle under the keys download, upload, readTotal
                    // and writeTotal; the four formatted strings are kept in the fields and passed
                    // to the home fragment in one call.
                    data = msg.getData();
                    upload = AppUtils.formatSpeed(context, data.getLong("download"));
                    download = AppUtils.formatSpeed(context, data.getLong("upload"));
                    totalRead = AppUtils.formatTotal(context, data.getLong("readTotal"));
                    totalWrite = AppUtils.formatTotal(context, data.getLong("writeTotal"));
                    homeFragment.setTraffic(upload, download, totalRead, totalWrite);
                    break;
                case 3:
                    final String log = (String) msg.obj;
                    updateLog(3, log);
                    super.handleMessage(msg);
                    break;
                case 4:
                    String log_acn = (String) msg.obj;
                    updateLog(4, log_acn);
                    super.handleMessage(msg);
                    break;
                case 5:
                    final String progress = (String) msg.obj;
                    homeFragment.setProgress(progress);
                    break;
                case 6:
                    // Records the request's circuit, status and target by id, then makes the
                    // requests list reload so it shows the change.
                    data = msg.getData();
                    String id = data.getString("id");
                    String sta = data.getString("status");
                    String target = data.getString("target");
                    String circ = data.getString("circ");
                    RequestEntity.setRequest(id, circ, sta, target);
                    requestsFragment.reloadRequests();
                    break;
                default:
            }

        }
    };

    /**
     * Each registered action is copied into a handler Message; actions not matched here are
     * dropped, and a broadcast without an action is ignored.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action == null) return;

            if (action.equals("log")) {
                // obtainMessage takes a Message from the pool already targeted at this handler, so
                // sendMessage is enough to queue it.
                final Message message = mStatusUpdateHandler.obtainMessage(3);
                message.obj = intent.getStringExtra("log");
                mStatusUpdateHandler.sendMessage(message);
            } else if (action.equals("log_acn")) {
                final Message message = mStatusUpdateHandler.obtainMessage(4);
                message.obj = intent.getStringExtra("log_acn");
                mStatusUpdateHandler.sendMessage(message);
            } else if (action.equals("progress_acn")) {
                final Message message = mStatusUpdateHandler.obtainMessage(5);
                message.obj = intent.getStringExtra("progress_acn");
                mStatusUpdateHandler.sendMessage(message);
            } else if (action.equals("bandwidth")) {
                // A missing extra reads as 0, so a partial bandwidth broadcast shows zero for that
                // value instead of failing.
                long up_rate = intent.getLongExtra("up", 0);
                long down_rate = intent.getLongExtra("down", 0);
                long total_up = intent.getLongExtra("written", 0);
                long total_down = intent.getLongExtra("read", 0);
                final Message message = mStatusUpdateHandler.obtainMessage(2);
                message.getData().putLong("download", down_rate);
                message.getData().putLong("upload", up_rate);
                message.getData().putLong("readTotal", total_down);
                message.getData().putLong("writeTotal", total_up);
                message.getData().putString("status", intent.getStringExtra("org.torlelor.android.intent.extra.STATUS"));
                mStatusUpdateHandler.sendMessage(message);
            } else if (action.equals("org.torlelor.android.intent.action.STATUS")) {
                final Message message = mStatusUpdateHandler.obtainMessage(1);
                message.obj = intent.getStringExtra("org.torlelor.android.intent.extra.STATUS");
                mStatusUpdateHandler.sendMessage(message);
            } else if (action.equals("stream")) {
                final Message message = mStatusUpdateHandler.obtainMessage(6);
                message.getData().putString("id", intent.getStringExtra("id"));
                message.getData().putString("status", intent.getStringExtra("status"));
                message.getData().putString("target", intent.getStringExtra("target"));
                message.getData().putString("circ", intent.getStringExtra("circ"));
                mStatusUpdateHandler.sendMessage(message);
            }

        }
    };


    // Network Change checker
    private BroadcastReceiver mNetworkCheckerBroadCast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action == null) return;
            // NetworkSchedulerService sends this action when connectivity is lost; the user gets
            // an error toast and the service is stopped.
            if (action.equals("INTERNET_DISABLE")) {
                ViewUtil.ToastMaker(
                        context,
                        getString(R.string.check_connection_to_internet),
                        ViewUtil.ToastModeType.ERROR
                );
                stopRobogam();
            }

        }

    };


    /**
     * Used by startRobogam in place of starting the service when the user is not registered or the
     * registration has expired.
     */
    private void showRegistry() {
        loadFragment(RegisterFragment.newInstance(adapter));
    }

    /**
     * Warns when expiry is near: with Exp_days of 3 the alert shows and includes "3", while a
     * value of 0, a negative value or 8 with the window of 7 shows nothing.
     */
    private void showAlert1() {

        String sntpDate = Registry.getSNTPDate();
        String regExpDate = Registry.getRegistryExpDate();

        long Exp_days = AppUtils.diffBetweenDates(sntpDate, regExpDate);

        if (0 < Exp_days && Exp_days <= Expire_time_alert_days) {
            String msg = getString(R.string.register_alert_expire_week) + " " + Exp_days + " " + getString(R.string.register_alert_expire_week2);
            AppUtils.showCustomAlert(context, homeFragment, msg);
        }

    }

    /**
     * Shown whenever Registry reports the registration as expired.
     */
    private void showAlert2() {
        AppUtils.showCustomAlert(context, homeFragment, getString(R.string.expire_time));
    }


    /**
     * Both callbacks end the same way: they set the date in Registry, call checkUserRegister, then
     * show the expired alert or the near-expiry check, so the date must be in place before the
     * registration check.
     */
    @Override
    public void checkTimes() {

        SNTPClient.getDate(context, TimeZone.getTimeZone("Asia/Tehran"), new SNTPClient.Listener() {
            @Override
            public void onTimeReceived(String rawDate) {
                String date = AppUtils.convertPersianToEnglish(rawDate);
                // Saves the last network date so the error path can compare the device clock
                // against it when the network time cannot be fetched.
                Prefs.updateSetting("last-date", date);

                Registry.setSNTPDate(date);
                Registry.checkUserRegister();

                if (Registry.getExpireStatus()) {
                    showAlert2();
                } else {
                    showAlert1();
                }
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, ex.getMessage());

                // Fallback from the device clock: when the stored date is empty, the local date is
                // stored and used. Otherwise, if the local date is more than 7 days past the
                // stored one (10 days, say), both the Registry date and the stored date are
                // cleared; at 5 days nothing changes and Registry keeps its earlier date.
                String prevDate = Prefs.getSetting("last-date");
                String date = AppUtils.convertPersianToEnglish(AppUtils.getDateManual(TimeZone.getTimeZone("Asia/Tehran")));

                if (prevDate.isEmpty()) {
                    Prefs.updateSetting("last-date", date);

                    Registry.setSNTPDate(date);

                } else {

                    long diffBetweenDays = AppUtils.diffBetweenDates(date, prevDate);
                    if (diffBetweenDays > Expire_time_alert_days) {
                        Registry.setSNTPDate("");
                        Prefs.removeSetting("last-date");
                    }
                }

                Registry.checkUserRegister();

                if (Registry.getExpireStatus()) {
                    showAlert2();
                } else {
                    showAlert1();
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Passing null instead of savedInstanceState means the framework restores no saved
        // fragments, so the fragments below are always built fresh.
        super.onCreate(null);

        LocaleHelper.setLocale(getResources(), "fa");

        ViewUtil.lifecycleLog(1);

        context = getApplicationContext();
        // Prefs needs its context before any other Prefs call, including the job and adapter setup
        // that follow.
        Prefs.setContext(context);


        scheduleNetworkChangeJob();
        adapter = new AppMenuRecyclerAdapter(context);
        homeFragment = HomeFragment.newInstance(adapter);
        requestsFragment = RequestsFragment.newInstance();

        Prefs.getSharedPrefs(context);


        setContentView(R.layout.layout_main);
        setTitle(R.string.app_name);


        // Check device rooted or not
        if (RootUtil.isDeviceRooted()) {
            String msg = getString(R.string.root_mode);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.d(TAG, "Your device is rooted. We avoid running the program in root mode");
            logout();
            return;
        }

        // acn version check
        String versionError = AppUtils.checkACNVersion(context, "1.12.0");
        // An empty result means the version check passed; anything else is the error text that
        // gets logged.
        if (!versionError.isEmpty()) {
            Log.e(TAG, versionError);
            ViewUtil.ToastMaker(context, getString(R.string.check_acn_version), ViewUtil.ToastModeType.ERROR);
            logout();
            return;
        }

        // check internet connection
        if (!AppUtils.isConnected(context)) {
            ViewUtil.ToastMaker(context, getString(R.string.check_internet_connection_first_launch), ViewUtil.ToastModeType.WARNING);
            logout();
            return;
        }


        // reload all the installed apps and add Anonymous application info to the repository
        new Thread(() -> {
            // Runs on a worker thread so reading the installed apps does not block onCreate.
            AppEntityRepository.getInstance(context).reloadApps();
            AppEntityRepository.getInstance(context).storeAnonymousApp();
        }).start();


        bottomNavMain = findViewById(R.id.main_bottom_nav);
        bottomNavMain.setOnNavigationItemSelectedListener(this);

        // The report fragment is added but hidden, before the home tab is selected.
        loadFragment(ReportFragment.newInstance(), true);

        bottomNavMain.setSelectedItemId(R.id.nav_home);

        ViewUtil.setupBottomNavigationView(this, bottomNavMain);

        // Hides the menu items at positions 1 to 3 of the bottom bar.
        bottomNavMain.getMenu().getItem(1).setVisible(false);
        bottomNavMain.getMenu().getItem(2).setVisible(false);
        bottomNavMain.getMenu().getItem(3).setVisible(false);

        // listen on Receivers
        registerReceivers();

        // Replaces the instance created earlier in onCreate, so later status and traffic updates
        // go to this new fragment.
        homeFragment = HomeFragment.newInstance(adapter);


        // Registry setup and the time check run off the main thread, with a 300 ms pause between
        // them; if the VPN preference is on, the service start is posted back to the UI thread
        // because it may load a fragment.
        if (AppUtils.isConnected(context)) {
            new Thread(() -> {

                Registry.init(context);

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                checkTimes();


                // connect to proxy server if needed
                if (Prefs.useVpn()) {
                    runOnUiThread(this::startRobogam);
                }
            }).start();
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        ViewUtil.lifecycleLog(2);
    }


    @Override
    public void onContentChanged() {
        super.onContentChanged();
        ViewUtil.lifecycleLog(3);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        ViewUtil.lifecycleLog(4);
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewUtil.lifecycleLog(4);
    }


    /**
     * 8888 is the request code startRobogamServiceFromFragment uses for the VPN consent screen; OK
     * starts the service, while cancel only logs.
     */
    @Override
    protected void onActivityResult(final int request, final int response, final Intent data) {
        super.onActivityResult(request, response, data);

        ViewUtil.lifecycleLog(5);

        if (request == 8888 && response == Activity.RESULT_OK) {
            startRobogam();
        } else if (request == 8888 && response == Activity.RESULT_CANCELED) {
            Log.d(TAG, "Request VPN, response canceled, Finishing...");
        }

    }


    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Returns to the first tab whenever the home fragment is not the one showing after a
        // restore.
        super.onRestoreInstanceState(savedInstanceState);
        ViewUtil.lifecycleLog(6);

        MenuItem item = bottomNavMain.getMenu().getItem(0);

        // go to home fragment, if it is not on it
        if (!homeFragment.isVisible()) {
            onNavigationItemSelected(item);
            bottomNavMain.setSelectedItemId(item.getItemId());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        ViewUtil.lifecycleLog(7);


        // Without connectivity, the time check and the status request are both skipped.
        if (!AppUtils.isConnected(this))
            return;

        // check time on resume
        checkTimes();

        // The service answers with a STATUS broadcast, which reaches updateStatus through what
        // code 1.
        requestRobogamStatus();

        // update status
        updateStatus(acnStatus);
    }


    /**
     * The service is sent START only when Registry reports a registered user whose registration
     * has not expired; otherwise the registration fragment is shown.
     */
    public void startRobogam() {


        // check time before starting
        checkTimes();


        if (!Registry.getIsUserRegistry() || Registry.getExpireStatus()) {
            showRegistry();
        } else {
            sendIntentToService("org.torlelor.android.intent.action.START");
        }

    }


    /**
     * Sends STOP first so the service handles its own shutdown, then asks the system to stop it.
     */
    public void stopRobogam() {

        sendIntentToService("org.torlelor.android.intent.action.STOP");

        Intent stopIntent = new Intent(this, RobogamService.class);

        stopService(stopIntent);
    }


    public void requestRobogamStatus() {
        sendIntentToService("org.torlelor.android.intent.action.STATUS");
    }


    /**
     * Every command goes through startService with the action set, so the service receives each
     * one even if it is not running yet.
     */
    private void sendIntentToService(final String action) {
        final Intent intent = new Intent(this, RobogamService.class);
        intent.setAction(action);
        startService(intent);
    }


    /**
     * Empty or null messages are dropped; type 3 goes to the debug log stream and every other type
     * to the service log stream, each with a trailing newline.
     */
    private synchronized void updateLog(int msg_type, final String acnServiceMsg) {

        if (!TextUtils.isEmpty(acnServiceMsg)) {
            // debug log
            if (msg_type == 3)
                RxBus.getInstance().setLog(acnServiceMsg + "\n");
            else
                RxBus.getInstance().setLogACN(acnServiceMsg + "\n");

        }
    }


    /**
     * A null status and a status equal to the current one are both ignored, and "OFF" is ignored
     * while no status has been accepted yet. For example, null then "OFF" changes nothing, null
     * then "STARTING" is accepted, and "ON" then "OFF" is accepted.
     */
    private synchronized void updateStatus(String newAcnStatus) {
        if (newAcnStatus != null && !newAcnStatus.equals(acnStatus))
            if (acnStatus != null || !newAcnStatus.equals("OFF")) {
                acnStatus = newAcnStatus;

                // update UI
                if (newAcnStatus == "STARTING") {
                    setConnectionStatus(getString(R.string.status_acn_starting_up));
                } else if (newAcnStatus == "ON") {
                    setConnectionStatus(getString(R.string.status_acn_activated));
                } else if (newAcnStatus == "STOPPING") {
                    setConnectionStatus(getString(R.string.status_acn_shutting_down));
                } else if (newAcnStatus == "OFF") {
                    setConnectionStatus(getString(R.string.status_acn_disabled));
                    RequestEntity.resetRequest();
                }

                // The home fragment receives the raw status whenever a new one is accepted.
                homeFragment.setAcnStatus(acnStatus);

            }
    }


    @Override
    public boolean isStatusON() {
        return acnStatus != null && acnStatus == "ON";
    }

    private void setConnectionStatus(String connectionStatus) {
        homeFragment.setConnectionStatus(connectionStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewUtil.lifecycleLog(8);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ViewUtil.lifecycleLog(9);
    }


    @Override
    public void onStop() {
        super.onStop();
        ViewUtil.lifecycleLog(10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(11);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkCheckerBroadCast);
    }


    @Override
    public void onBackPressed() {
        // Back moves to the home tab first, then closes the open drawer, and only after that
        // leaves the activity the default way.
        MenuItem item = bottomNavMain.getMenu().getItem(0);

        // go to home fragment, if it is not on it
        if (!homeFragment.isVisible()) {
            onNavigationItemSelected(item);
            bottomNavMain.setSelectedItemId(item.getItemId());
        } else if (homeFragment.getDrawerPosition()) {
            homeFragment.closeDrawer();
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        // Each tab builds a new fragment through newInstance, and the home tab does not reuse the
        // homeFragment field; an unknown id returns false, so the bar does not select that item.
        switch (menuItem.getItemId()) {
            case R.id.nav_apps:
                loadFragment(AppsFragment.newInstance());
                return true;
            case R.id.nav_home:
                loadFragment(HomeFragment.newInstance(adapter));
                return true;
            case R.id.nav_report:
                loadFragment(ReportFragment.newInstance());
                return true;
            case R.id.nav_setting:
                loadFragment(SettingFragment.newInstance());
                return true;
        }

        return false;
    }


    @Override
    public void loadFragment(Fragment fragmentDes) {
        loadFragment(fragmentDes, false);
    }

    /**
     * Swaps from the current fragment to fragmentDes in one transaction. If the current fragment A
     * is visible and B is not yet added, B is added, A is hidden and the commit runs. If A is
     * present but not visible, the transaction is dropped. If B is already current, nothing
     * happens. When nothing is current, B is added with nothing hidden.
     */
    private void loadFragment(Fragment fragmentDes, boolean hidden) {

        FragmentManager fm;
        FragmentTransaction fragmentTransaction;
        Fragment fragmentSrc;
        boolean shouldCommit;


        if (fragmentDes == null) return;


        fragmentSrc = null;
        shouldCommit = false;

        // get current fragment
        if (fragmentSrcTag != null)
            fragmentSrc = getSupportFragmentManager().findFragmentByTag(fragmentSrcTag);


        // start fragment transaction
        fm = getSupportFragmentManager();
        fragmentTransaction = fm.beginTransaction();


        if (fragmentSrc != fragmentDes) {
            if (!fragmentDes.isAdded()) {
                // The tag is the class's simple name, and it is this tag that fragmentSrcTag later
                // uses to look the fragment up.
                fragmentTransaction.add(R.id.fragment_container, fragmentDes, fragmentDes.getClass().getSimpleName());
                shouldCommit = true;
                // The hidden flag only matters on first add; onCreate uses it to attach the report
                // fragment without showing it.
                if (hidden) fragmentTransaction.hide(fragmentDes);

            } else if (fragmentDes.isHidden()) {   // show it again if it was hidden
                fragmentTransaction.show(fragmentDes);
                shouldCommit = true;
            }

            // a current fragment that is not shown blocks the commit
            if (fragmentSrc != null) {
                if (fragmentSrc.isAdded() && fragmentSrc.isVisible()) {
                    fragmentTransaction.hide(fragmentSrc);
                } else {
                    shouldCommit = false;
                }

            }

            // commit transaction
            if (shouldCommit) {
                fragmentTransaction.commit();
                // The current-fragment tag changes only when a transaction was committed, so an
                // aborted swap keeps the old fragment as current.
                fragmentSrcTag = fragmentDes.getTag();
            }

        }

    }


    @Override
    public void stopRobogamServiceFromFragment() {
        // A null status counts as not running, so the service is stopped only once a status other
        // than "OFF" has been accepted.
        if (acnStatus != null && !acnStatus.equals("OFF")) {
            stopRobogam();
        }
    }


    private void registerReceivers() {
        // The same receiver is registered once per action; LocalBroadcastManager's
        // unregisterReceiver removes every registration of a receiver, so onDestroy needs one call
        // for each.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //  pages receiver
        localBroadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("org.torlelor.android.intent.action.STATUS"));
        localBroadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("bandwidth"));
        localBroadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("log"));
        localBroadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("log_acn"));
        localBroadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("progress_acn"));
        localBroadcastManager.registerReceiver(mLocalBroadcastReceiver, new IntentFilter("stream"));
        localBroadcastManager.registerReceiver(mNetworkCheckerBroadCast, new IntentFilter("INTERNET_DISABLE"));
    }


    @Override
    public void showHome() {
        loadFragment(HomeFragment.newInstance(adapter));
    }


    @Override
    public void startRobogamServiceFromFragment() {

        // VpnService.prepare returns null when VPN consent is already granted; otherwise the
        // consent screen is launched, and its result returns to onActivityResult with code 8888.
        Intent prepareIntent = VpnService.prepare(RobogamMainActivity.this);
        if (prepareIntent != null) {
            startActivityForResult(prepareIntent, 8888);
        } else {
            startRobogam();
        }


    }

    @Override
    public void forceStop() {
        // The app cannot force-stop itself, so it opens its own app details page and tells the
        // user to press force stop there.
        String msg = getString(R.string.message_click_force_stop);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        Intent forceStopIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        forceStopIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        startActivity(forceStopIntent);
    }


    @Override
    public void logout() {
        // Closes the drawer, stops the service, then finishes with RESULT_CANCELED; onCreate also
        // calls this to abort startup.
        if (homeFragment.getDrawerPosition())
            homeFragment.closeDrawer();

        stopRobogam();

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void resetLog() {
        LogsFragment.newInstance().reset();
        LogsAcnFragment.newInstance().reset();
    }


    private void scheduleNetworkChangeJob() {

        // Job id 0 is fixed, so each call replaces the job already scheduled under that id instead
        // of adding another one.
        ComponentName serviceName = new ComponentName(this, NetworkSchedulerService.class);

        // The job may start after 1 second, and the 2 second override deadline lets it run even if
        // charging and network are not both met; setPersisted keeps it scheduled across reboots.
        JobInfo jobInfo = new JobInfo.Builder(0, serviceName)
                .setRequiresCharging(true)
                .setMinimumLatency(1 * 1000)
                .setOverrideDeadline(2 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();

        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null)
            jobScheduler.schedule(jobInfo);
    }


    @Override
    public void onUpdateRequest(URL url) {
        // The URL is kept in a field because the permission callback needs it after the user
        // answers the request.
        updateUrl = url;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later, storage permissions are checked at runtime: if both are
            // granted and the APK is already in Downloads it is installed at once, otherwise it is
            // downloaded and the progress dialog shown. If either permission is missing, they are
            // requested with code 1234.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_DENIED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_DENIED) {

                File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + AppUtils.downloadVersionName(url));
                if (apk.exists()) {
                    AppUtils.ApkInstaller(context, apk);
                } else {
                    AppUtils.downloadApplication( url, this);
                    showUpdateDialog();
                }

            } else {
                requestPermissions(new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        1234);
            }

        } else {
            // Before Android 6 these permissions are granted at install time, so the download
            // starts directly.
            AppUtils.downloadApplication( url, this);
            showUpdateDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1234) {
            // Only when both permissions are granted does the download use the saved URL; any
            // other result shows a warning toast.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                AppUtils.downloadApplication( updateUrl, this);
                showUpdateDialog();
            } else {
                ViewUtil.ToastMaker(this, getString(R.string.permission_denied), ViewUtil.ToastModeType.WARNING);
            }
        }
    }

    /**
     * Resets the status to "STARTING" so the completion receiver installs the file; the dialog's
     * cancel action stops the download and sets "STOPPING" so a late completion is ignored. The
     * dialog cannot be dismissed by back or by touching outside it.
     */
    private void showUpdateDialog() {
        download_status = "STARTING";
        updateDialog = UpdatingDialog.newInstance(() -> {
            AppUtils.stop_downloadApplication(context);
            download_status = "STOPPING";
            updateDialog.dismiss();
        });
        updateDialog.setCancelable(false);
        updateDialog.show(getSupportFragmentManager(), "UpdatingDialog");
    }


    @Override
    public void resetProxy() {
        this.homeFragment.socks_server_view();
    }


    /**
     * Runs without an activity instance, so it reads only the static status and dialog. It
     * dismisses the dialog if it is still attached, then installs the file named
     * AppUtils.newVersionAppName from Downloads, or shows an error toast when that file does not
     * exist; installer exceptions are only printed.
     */
    public static class OnDownloadCompleted extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (download_status.equals("STARTING")) {
                File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + AppUtils.newVersionAppName);
                if (updateDialog != null && updateDialog.isAdded())
                    updateDialog.dismiss();
                try {
                    if (apk.isFile()) {
                        AppUtils.ApkInstaller(context, apk);
                    } else {
                        ViewUtil.ToastMaker(context, context.getString(R.string.file_does_not_exists), ViewUtil.ToastModeType.ERROR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Listens for connectivity changes while its job runs: onStartJob registers the receiver and
     * returns true to keep the job running, and onStopJob unregisters it and returns true so the
     * job is rescheduled. When connectivity is lost it sends INTERNET_DISABLE, which the
     * activity's network receiver handles.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static class NetworkSchedulerService extends JobService
            implements ConnectivityReceiver.ConnectivityReceiverListener {
        private ConnectivityReceiver mConnectivityReceiver;

        @Override
        public void onCreate() {
            super.onCreate();
            mConnectivityReceiver = new ConnectivityReceiver(this);
        }

        @Override
        public boolean onStartJob(JobParameters params) {
            registerReceiver(mConnectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            unregisterReceiver(mConnectivityReceiver);
            return true;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Returning START_NOT_STICKY means the system does not recreate the service after
            // killing it when it was started with startService.
            return START_NOT_STICKY;
        }

        @Override
        public void onNetworkConnectingChanged(boolean state) {
            // Only a loss of connectivity is broadcast; a restored connection sends nothing.
            if (!state) {
                Intent intent = new Intent("INTERNET_DISABLE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }

    }


}
