/*
 * Writes messages to Android logcat under a fixed tag and also broadcasts each one inside the app
 * through LocalBroadcastManager, so in-app receivers can show them. General messages use the
 * action "log" and ACN messages use "log_acn", with the text carried in an extra whose key is that
 * same action string.
 */
package org.torlelor.android.service.util;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CustomLog {

    private VpnService service;
    private String tag;

    public CustomLog(VpnService service, String tag) {
        this.tag = tag;
        this.service = service;
    }

    public void logDebug(String message) {
        // Null, empty or whitespace-only messages are dropped entirely, neither logged nor
        // broadcast.
        if (message != null && message.trim().length() > 0) {
            Log.d(tag, message);
            sendCallbackLogMessage(message);
        }
    }

    public void logInfo(String message) {
        if (message != null && message.trim().length() > 0) {
            Log.i(tag, message);
            sendCallbackLogMessage(message);
        }
    }

    public void logWarn(String message) {
        if (message != null && message.trim().length() > 0) {
            Log.w(tag, message);
            sendCallbackLogMessage(message);
        }
    }

    public void logError(String message) {
        if (message != null && message.trim().length() > 0) {
            Log.e(tag, message);
            sendCallbackLogMessage(message);
        }
    }

    public void logAcn(int level, String message) {
        if (message != null && message.trim().length() > 0) {
            // Level 0 goes to debug and 1 to info; any other level skips logcat but is still
            // broadcast.
            switch (level) {
                case 0:
                    Log.d(tag, message);
                    break;
                case 1:
                    Log.i(tag, message);
                    break;
            }
            sendCallbackLogACNMessage(message);
        }
    }

    private void sendCallbackLogMessage(String message) {
        sendCallbackLogMessage("log", message);
    }

    private void sendCallbackLogACNMessage(String message) {
        sendCallbackLogMessage("log_acn", message);
    }

    private void sendCallbackLogMessage(String action, String message) {
        final Intent logIntent = new Intent(action);
        logIntent.putExtra(action, message);
        // The VpnService serves as the context for finding the app's broadcast manager.
        LocalBroadcastManager.getInstance(service).sendBroadcast(logIntent);
    }

}
