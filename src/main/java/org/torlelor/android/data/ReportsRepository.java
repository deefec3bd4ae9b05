package org.torlelor.android.data;

import org.torlelor.android.util.RxBus;

/**
 * Keeps both log streams from the first startListening on, so the report pages show the lines
 * sent while they were not open.
 */
public class ReportsRepository {
    private static ReportsRepository instance;
    public final StringBuffer logs = new StringBuffer();
    public final StringBuffer acnLogs = new StringBuffer();
    private boolean listening;

    public static synchronized ReportsRepository getInstance() {
        if (instance == null) {
            instance = new ReportsRepository();
        }
        return instance;
    }

    public synchronized void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        RxBus.getInstance().getLog().subscribe(log -> logs.append(log), Throwable::printStackTrace);
        RxBus.getInstance().getLogACN().subscribe(log -> acnLogs.append(log), Throwable::printStackTrace);
    }
}
