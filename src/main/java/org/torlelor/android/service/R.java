package org.torlelor.android.service;

public final class R {
	/**
	 * String ids read by the service. Names ending in an underscore are written to the log, and the
	 * matching names without it become the notification text, as with status_activated_ and
	 * status_activated.
	 */
	public static final class string {
		public static final int acn_process_couldn_t_start_;
		public static final int acn_process_found_existing;
		public static final int acn_process_started_;
		public static final int acn_process_unable_to_start;
		public static final int acn_process_updating_settings;
		public static final int app_description;
		public static final int app_name;
		public static final int dns_process_unable_to_start;
		public static final int kbps;
		public static final int mbps;
		public static final int pdnsd_conf;
		public static final int status_acn_activated_;
		public static final int status_acn_disabled_;
		public static final int status_acn_shutting_down_;
		public static final int status_acn_starting_up_;
		public static final int status_activated;
		public static final int status_activated_;
		public static final int status_disabled;
		public static final int status_disabled_;
		public static final int status_dns_activated_;
		public static final int status_dns_disabled_;
		public static final int status_dns_shutting_down_;
		public static final int status_dns_starting_up_;
		public static final int status_ready_starting_up_;
		public static final int status_shutting_down;
		public static final int status_shutting_down_;
		public static final int status_starting_up;
		public static final int status_starting_up_;
		public static final int status_vpn_activated_;
		public static final int status_vpn_disabled_;
		public static final int status_vpn_shutting_down_;
		public static final int status_vpn_starting_up_;
		public static final int vpn_process_unable_to_start;
		static {
			acn_process_couldn_t_start_ = 2131689512;
			acn_process_found_existing = 2131689513;
			acn_process_started_ = 2131689514;
			acn_process_unable_to_start = 2131689515;
			acn_process_updating_settings = 2131689516;
			// app_name titles both the notification channel and the notification; app_description
			// describes the channel.
			app_description = 2131689520;
			app_name = 2131689523;
			dns_process_unable_to_start = 2131689561;
			kbps = 2131689580;
			mbps = 2131689611;
			pdnsd_conf = 2131689640;
			status_acn_activated_ = 2131689696;
			status_acn_disabled_ = 2131689698;
			status_acn_shutting_down_ = 2131689700;
			status_acn_starting_up_ = 2131689702;
			status_activated = 2131689703;
			status_activated_ = 2131689704;
			status_disabled = 2131689706;
			status_disabled_ = 2131689707;
			status_dns_activated_ = 2131689708;
			status_dns_disabled_ = 2131689709;
			status_dns_shutting_down_ = 2131689710;
			status_dns_starting_up_ = 2131689711;
			// Logged once from onCreate, before any manager exists.
			status_ready_starting_up_ = 2131689713;
			status_shutting_down = 2131689714;
			status_shutting_down_ = 2131689715;
			status_starting_up = 2131689716;
			status_starting_up_ = 2131689717;
			status_vpn_activated_ = 2131689718;
			status_vpn_disabled_ = 2131689719;
			status_vpn_shutting_down_ = 2131689720;
			status_vpn_starting_up_ = 2131689721;
			vpn_process_unable_to_start = 2131689742;
		}
	}

	/**
	 * Notification icon ids; ic_stat_notif doubles as the builder's default icon.
	 */
	public static final class drawable {
		public static final int ic_stat_acn_transfer;
		public static final int ic_stat_notif;
		public static final int ic_stat_notifyerr;
		static {
			ic_stat_acn_transfer = 2131165587;
			ic_stat_notif = 2131165589;
			ic_stat_notifyerr = 2131165590;
		}
	}
}
