package org.torlelor.android.service.acn;

import android.content.Context;

import org.torlelor.android.service.R;
import org.torlelor.android.service.util.CustomLog;
import org.torlelor.android.util.AppUtils;
import org.torlelor.jacnctl.EventHandler;

/**
 * Turns the control port's events into AcnManager's callbacks: BW into bandwidth (with running
 * totals) and the transfer notification, STREAM into stream updates, the rest into the ACN log.
 */
public class AcnEventHandler implements EventHandler {
    private final AcnManager mManager;
    private final CustomLog mLog;
    private final Context mContext;
    private long totalRead;
    private long totalWritten;

    public AcnEventHandler(AcnManager manager, CustomLog log, Context context) {
        mManager = manager;
        mLog = log;
        mContext = context;
    }

    @Override
    public void bandwidthUsed(long read, long written) {
        totalRead += read;
        totalWritten += written;
        mManager.sendCallbackBandwidth(written, read, totalWritten, totalRead);
        if (read > 0 || written > 0) {
            mManager.showToolbarNotificationBW(AppUtils.formatSpeed(mContext, read) + " ↓ / "
                    + AppUtils.formatSpeed(mContext, written) + " ↑", 1, R.drawable.ic_stat_acn_transfer);
        }
    }

    @Override
    public void streamStatus(String status, String streamID, String circID, String target) {
        mManager.sendCallbackStream(streamID, circID, status, target);
    }

    /**
     * DEBUG goes to the debug log and INFO, NOTICE and client status to the info log; warnings and
     * errors only reach the ACN log screen.
     */
    @Override
    public void message(String type, String msg) {
        int level = type.equals("DEBUG") ? 0 : (type.equals("WARN") || type.equals("ERR") ? 2 : 1);
        mLog.logAcn(level, "[" + type + "] " + msg);
    }
}
