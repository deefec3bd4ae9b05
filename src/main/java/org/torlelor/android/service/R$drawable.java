package org.torlelor.android.service;

/**
 * Notification icon ids; ic_stat_notif doubles as the builder's default icon.
 */
public final class R$drawable {
	public static final int ic_stat_acn_transfer;
	public static final int ic_stat_notif;
	public static final int ic_stat_notifyerr;
	static {
		ic_stat_acn_transfer = 2131165587;
		ic_stat_notif = 2131165589;
		ic_stat_notifyerr = 2131165590;
	}
}
