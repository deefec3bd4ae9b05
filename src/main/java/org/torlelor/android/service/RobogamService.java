/*
 * Runs a VPN service that drives three managers (ACN, VPN and DNS) through start and stop and
 * reports one combined status. Intents arriving in onStartCommand are routed by action to start,
 * stop or a status broadcast. Start and stop queue IncomingAction runnables on a thread pool, so
 * the manager calls run off the caller's thread. sendStatus folds the three manager statuses into
 * one static status, and sendCallbackStatus stores it, updates the ongoing foreground notification
 * and sends a local broadcast. onCreate must run first, because it builds the log, the
 * notification manager and the managers that every other method reads.
 */
package org.torlelor.android.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.torlelor.android.service.acn.AcnManager;
import org.torlelor.android.service.dns.DnsManager;
import org.torlelor.android.service.util.CustomLog;
import org.torlelor.android.service.util.DummyActivity;
import org.torlelor.android.service.util.ServiceUtil;
import org.torlelor.android.service.vpn.VpnManager;

public class RobogamService extends VpnService {
	/**
	 * Static, so it is shared by every instance and readable without one. sendCallbackStatus sets
	 * it to OFF, STARTING, ON or STOPPING. It begins as OFF, so the first start passes
	 * nextStartingStatus.
	 */
	private static String mStatus = "OFF";
	private NotificationManager mNotificationManager = null;
	/**
	 * Before Android O this decides between startForeground on the first post and notify on later
	 * posts; clearNotifications resets it.
	 */
	private boolean mNotificationShowing = false;
	private Notification mNotification;
	private NotificationCompat.Builder mNotifyBuilder;
	private CustomLog mLog;
	/**
	 * A cached pool reuses idle threads or makes new ones, so two queued actions such as START_ACN
	 * and START_VPN may run at the same time and finish in either order.
	 */
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private DnsManager mDnsManager;
	private VpnManager mVpnManager;
	private AcnManager mAcnManager;


	public static String getStatus() {
		return mStatus;
	}
	
	/**
	 * A missing manager counts as OFF, so sendStatus and stop can compare strings without checking
	 * for null; the VPN and DNS getters below do the same.
	 */
	private String getStatusAcn() {
		if (mAcnManager != null)
			return mAcnManager.getStatus();
		else
			return "OFF";
	}

	private String getStatusVpn() {
		if (mVpnManager != null) {
			return mVpnManager.getStatus();
		} else {
			return "OFF";
		}
	}
	
	private String getStatusDns() {
		if (mDnsManager != null) {
			return mDnsManager.getStatus();
		} else {
			return "OFF";
		}
	}

	protected static void setStatus(String mStatus) {
		RobogamService.mStatus = mStatus;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The locale is set before any getString call, so the log and notification texts below
		// come from the "fa" resources.
		ServiceUtil.setLocale(this.getApplicationContext(), this.getResources(),"fa");
        mLog = new CustomLog(this,"Robogam");
        if (mNotificationManager == null)
      	   mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before showToolbarNotification runs, because its builder posts to
        // channel id "Robogam_channel_1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        	createNotificationChannel();
        mLog.logInfo("Your current app version is compiled in release mode.(0f540c7)");
        mLog.logInfo("Important ACN parameters is testmode:false and distinctsubnets:true.");
        mLog.logInfo(getString(R.string.status_ready_starting_up_));
        // Posts the notification with an empty text right away, which calls startForeground, so
        // the service is in the foreground from creation.
        showToolbarNotification("", 1, R.drawable.ic_stat_notif);
        
        //Initialize a DnsManager, VpnManager, AcnManager so that it's ready
        mDnsManager = new DnsManager(this);
        // VpnManager takes the DnsManager, so the DNS manager has to be built first.
        mVpnManager = new VpnManager(this,mDnsManager);
        mAcnManager = new AcnManager(this);
	}

	private void createNotificationChannel() {
		// The id of the channel.
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence name = getString(R.string.app_name);
		String description = getString(R.string.app_description);
		// The id must match setChannelId in showToolbarNotification. Low importance, with no
		// lights, vibration or badge and hidden on the lock screen, keeps the status notification
		// quiet.
		NotificationChannel mChannel = new NotificationChannel("Robogam_channel_1", name, NotificationManager.IMPORTANCE_LOW);
		// Configure the notification channel.
		mChannel.setDescription(description);
		mChannel.enableLights(false);
		mChannel.enableVibration(false);
		mChannel.setShowBadge(false);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		manager.createNotificationChannel(mChannel);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mLog.logInfo("Low Memory Warning!");
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		mLog.logDebug("Task removed.");
		// When the app's task is removed, DummyActivity is launched. FLAG_ACTIVITY_NEW_TASK is
		// required because a service has no activity task to start it from.
		Intent restartServiceIntent = new Intent(this,DummyActivity.class);
		restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(restartServiceIntent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only logs each level; levels not listed here are ignored without a log line.
		switch (level) {
			case TRIM_MEMORY_RUNNING_LOW:
				mLog.logDebug("Trim memory requested: memory on device is running low.");
				break;
			case TRIM_MEMORY_COMPLETE:
				mLog.logDebug("Trim memory requested: cleanup all memory.");
				break;
			case TRIM_MEMORY_MODERATE:
				mLog.logDebug("Trim memory requested: clean up some memory.");
				break;
			case TRIM_MEMORY_BACKGROUND:
				mLog.logDebug("Trim memory requested: app in the background.");
				break;
			case TRIM_MEMORY_RUNNING_MODERATE:
				mLog.logDebug("Trim memory requested: memory on device is moderate.");
				break;
			case TRIM_MEMORY_RUNNING_CRITICAL:
				mLog.logDebug("Trim memory requested: memory on device is very low and critical.");
				break;
			case TRIM_MEMORY_UI_HIDDEN:
				mLog.logDebug("Trim memory requested: app is not showing UI anymore.");
				break;
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId){
	    // A null intent is what Android passes when it restarts a START_STICKY service, so it is
	    // only logged.
	    if(intent !=null) {
	    	incomingIntentRouter(intent);
	    }
	    else
	    {
	    		mLog.logDebug("Got null intent in onStartCommand() ");
	    }
	    // If we get killed, after returning from here, we requested START_STICKY restart mode.
	    return START_STICKY;
	}
	
	public void incomingIntentRouter(Intent intent) {
		
		// A null action is ignored without a log line; an unknown action is logged as a warning.
		String action = intent.getAction();
		if(action != null) {
			if (action.equals("org.torlelor.android.intent.action.START")) {
				start();
			}
			else if (action.equals("org.torlelor.android.intent.action.STOP")) {
				stop();
			}
			else if (action.equals("org.torlelor.android.intent.action.STATUS")) {
				// Passing true forces a broadcast even when the status has not changed, so a
				// STATUS request always gets a reply.
				sendCallbackStatus(getStatus(), true);
			}
			else {
				mLog.logWarn("Unhandled " + action +"action in RobogamService.");
			}
		}
	}
	
	/**
	 * True only for exactly "OFF"; STARTING, ON and STOPPING all give false.
	 */
	public static boolean nextStartingStatus(String mStatus) {
		return mStatus.equals("OFF");
	}
	
	public void start() {
		 // Both actions are only queued and exec returns at once. The overall status does not
		 // change here; it changes when sendStatus later reports the managers' states.
		 if (nextStartingStatus(getStatus())) {
			 if (!getStatus().equals("STARTING")) {
				 exec(new IncomingAction("org.torlelor.android.intent.action.START_ACN"));
				 exec(new IncomingAction("org.torlelor.android.intent.action.START_VPN"));
				 
			 }
		 }
	}
	
	public void stop() {
			// if it's the first time this method gets called , stops managers.
			 if (!nextStartingStatus(getStatus())) {
				 if (!getStatus().equals("STOPPING")) {

					exec(new IncomingAction("org.torlelor.android.intent.action.STOP_VPN"));
					exec(new IncomingAction("org.torlelor.android.intent.action.STOP_ACN"));
				 }
				 else {

					 // at this point we are finally checked and stopped each component individually.
					 if (getStatusAcn().equals("STOPPING") && getStatusVpn().equals("OFF") && getStatusDns().equals("OFF")) {
						 // something is wrong force ACN to this state.
						 if (mAcnManager != null)
							 mAcnManager.setStatusForceToOFF();
						}
				}
			}
	}
	
	/**
	 * Updates the overall status from the status of each manager.
	 * @param stop force to stop services
	 */
	public void sendStatus(boolean stop){

		// possible values for acn, dns, vpn is OFF, ON,STARTING,STOPPING

		String acn_status = getStatusAcn();
		// Priority is any STOPPING, then any STARTING, then ON only when all three are ON, then
		// OFF only when all three are OFF. For example, ACN ON with VPN and DNS OFF matches no
		// branch, so the stored status stays as it was.
		String vpn_status = getStatusVpn();
		String dns_status = getStatusDns();
			if (acn_status.equals("STOPPING") || vpn_status.equals("STOPPING") || dns_status.equals("STOPPING")) {
				sendCallbackStatus("STOPPING");
		}
		else if (acn_status.equals("STARTING") || vpn_status.equals("STARTING") || dns_status.equals("STARTING")){
					sendCallbackStatus("STARTING");
				}
		else if (acn_status.equals("ON") && vpn_status.equals("ON") && dns_status.equals("ON")) {
								sendCallbackStatus("ON");
							}
			else  if (acn_status.equals("OFF") && vpn_status.equals("OFF") && dns_status.equals("OFF")) {
				sendCallbackStatus("OFF");
			}
		// refresh status
			acn_status = getStatusAcn();
			vpn_status = getStatusVpn();
			dns_status = getStatusDns();
			// Stops the managers in the order VPN, DNS, ACN, skipping any manager that is null.
			if (stop) {
				if (mVpnManager != null && !vpn_status.equals("STOPPING"))
						mVpnManager.stop();
				if (mDnsManager != null && !dns_status.equals("STOPPING"))
						mDnsManager.stop();
				if (mAcnManager != null && !acn_status.equals("STOPPING"))
						mAcnManager.stop();
			}
	}
	
	private void sendCallbackStatus(String status) {
		sendCallbackStatus(status, false);
	}
	
	/**
	 * send our status callbacks
	 * @param status: can be STARTING, STOPPING, OFF, ON
	 * @param broadcast: always sends a broadcast, even if the status is unchanged.
	 */
	private void sendCallbackStatus(String status, boolean broadcast) {
		boolean doBroadcast = broadcast;
		// Only a real change stores the status, logs it and updates the notification; the
		// broadcast below also goes out when the caller forced it.
		if (getStatus().equals(status) == false) {
			doBroadcast = true;
			setStatus(status);
				switch(status) {
				  case "STARTING":
					  mLog.logInfo(getString(R.string.status_starting_up_));
					  // Update the status bar and stop button
					  showToolbarNotification(getString(R.string.status_starting_up), 1, R.drawable.ic_stat_notif);
					  break;
				  case "ON":
					  mLog.logInfo(getString(R.string.status_activated_));
					  showToolbarNotification(getString(R.string.status_activated), 1, R.drawable.ic_stat_notif);
					  break;
				  case "OFF":
						mLog.logInfo(getString(R.string.status_disabled_));
						showToolbarNotification(getString(R.string.status_disabled), 1, R.drawable.ic_stat_notif);
						// The OFF text is posted first, then clearNotifications leaves the
						// foreground and cancels everything, so no ongoing notification stays
						// after the service turns off.
						clearNotifications();
					  break;
				  case "STOPPING":
						mLog.logInfo(getString(R.string.status_shutting_down_));
						// Update the status bar and stop button
						showToolbarNotification(getString(R.string.status_shutting_down), 1, R.drawable.ic_stat_notif);
					  break;
				}
				
		}
				
				if (doBroadcast) {
					// The broadcast carries the new stored status in the STATUS extra. It goes
					// through LocalBroadcastManager, so only receivers registered in this app's
					// process get it.
					Intent statusIntent = getActionStatusIntent(getStatus());
					LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);

                    bm.sendBroadcast(statusIntent);
				}	
	}

	public void setPorts(int aSocksPort, int aDnsPort){
		// -1 means the port isn't known yet
		if (aSocksPort == -1 || aDnsPort == -1)
			return;

		// Ports are passed on only while the service is STARTING or ON and both managers exist.
		if (mStatus.equals("STARTING") || mStatus.equals("ON")) {
			if (mVpnManager != null && mDnsManager != null) {
				mDnsManager.setsDnsPort("ACN service",aDnsPort);
				mVpnManager.setsSocksPort("ACN service", new VpnService.Builder(), aSocksPort);
			}
		}
	}

	private void clearNotifications() {

		// Leaving the foreground first lets cancelAll remove the ongoing notification too.
		stopForeground(true);
		if (mNotificationManager != null){
			mNotificationManager.cancelAll();
		}

		mNotificationShowing = false;
	}

	private Intent getActionStatusIntent(final String status) {
		Intent intent = new Intent("org.torlelor.android.intent.action.STATUS");
		intent.putExtra("org.torlelor.android.intent.extra.STATUS", status);
		return intent;
	}

	/**
	 * Shows or updates the ongoing foreground notification.
	 * 
	 * @param  aMsg notification message
	 * @param  flags flags for context
	 * @param  icon status icon
	 */
	@SuppressLint("NewApi")
	public void showToolbarNotification(String aMsg, int flags, int icon) {
		PendingIntent contentIntent;
		String ns = Context.NOTIFICATION_SERVICE;

		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// The builder is created once and reused; later calls change only the text, the icon and
		// the ticker.
		if (mNotifyBuilder == null) {

			mNotificationManager = (NotificationManager) getSystemService(ns);

			mNotifyBuilder = new NotificationCompat.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_stat_notif);

				mNotifyBuilder.setContentIntent(contentIntent);

			mNotifyBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
			mNotifyBuilder.setChannelId("Robogam_channel_1");

			mNotifyBuilder.setOngoing(true);

		}
		mNotifyBuilder.setContentText(aMsg);
		mNotifyBuilder.setSmallIcon(icon);

		// A flag of 1 clears the ticker text; every call in this class passes 1.
		if (flags != 1) {
			mNotifyBuilder.setTicker(aMsg);
		} else
			mNotifyBuilder.setTicker(null);

		mNotification = mNotifyBuilder.build();

		// On Android O and later every update calls startForeground again. Earlier versions call
		// startForeground once and then use notify with the same id 1, which replaces the existing
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForeground(1, mNotification);
		else if (!mNotificationShowing) {
			startForeground(1, mNotification);
			mLog.logInfo("Set background service to FOREGROUND.");
		} else {
			mNotificationManager.notify(1, mNotification);
		}
		mNotificationShowing = true;
	}

	private class IncomingAction implements Runnable {
		
		
		String mAction = null;
		
		private IncomingAction(String action) {
			mAction = action;
		}

		@Override
		public void run() {
			// Each action also needs its managers to be non-null; if one is missing, the action
			// falls through to the warning below.
			if (mAction != null) {
                if(mAcnManager != null && mAction.equals("org.torlelor.android.intent.action.START_ACN")) {
                    mAcnManager.start();
                }
                else if (mVpnManager !=null && mAcnManager !=null && mAction.equals("org.torlelor.android.intent.action.START_VPN")) {
                        // The ACN ports are sent only after the VPN manager's start call returns,
                        // so setPorts finds it in place.
                        mVpnManager.start();
                        mAcnManager.sendPorts();
                    }
                else  if (mAcnManager != null && mAction.equals("org.torlelor.android.intent.action.STOP_ACN")) {
                    mAcnManager.stop();
                }
                else if (mVpnManager != null && mAction.equals("org.torlelor.android.intent.action.STOP_VPN")) {
                    mVpnManager.stop();
                }
				else {
					mLog.logWarn("Unhandled " + mAction +"action in RobogamService.");
				}	
			}
		}
	}
	
	private void exec(Runnable action) {
		mExecutor.execute(action);
	}
}
