/*
 * Builds the list of installed apps the VPN may carry, each holding a label, the name Android
 * gives its uid, and its package name. getAnonymousApps keeps enabled apps that request the
 * INTERNET permission and are not the calling app. It drops any whose uid name is in a
 * pipe-separated exclusion list read from the preferences, then sorts the rest by label without
 * regard to case.
 */
package org.torlelor.android.service.vpn;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class AnonymousApp implements Comparable {

	private String username;
	private String name;
	private String packageName;
	
	
	public static ArrayList<AnonymousApp> getAnonymousApps(Context con, SharedPreferences sPrefs) {
		
		String[] app_names;
		
		// An empty or missing preference yields no tokens, so the array is empty and no app is
		// excluded.
		String unselected_apps = sPrefs.getString("pref_unselected_apps","");
		
		StringTokenizer st = new StringTokenizer(unselected_apps,"|");
		app_names = new String[st.countTokens()];
		
		int i = 0;
		while(st.hasMoreTokens()) {
			app_names[i++] = st.nextToken();
		}
		// binarySearch below needs a sorted array; for "b|a" the array becomes {"a", "b"}.
		Arrays.sort(app_names);
		
		PackageManager pm = con.getPackageManager();
		
		List<ApplicationInfo> installed_packages = pm.getInstalledApplications(0);

		ArrayList<AnonymousApp> selected_apps = new ArrayList<>();

		for(ApplicationInfo ai : installed_packages) {
			if (ai.enabled) {
				AnonymousApp aApp = new AnonymousApp();

				// A failure to read the permissions is printed and leaves this false, so the app
				// is dropped at the permission check below.
				boolean hasInternetPermission = false;
				try {
					PackageInfo packageInfo = pm.getPackageInfo(ai.packageName, PackageManager.GET_PERMISSIONS);
					if (packageInfo != null) {
						String[] requestedPermissions = packageInfo.requestedPermissions;
						if (requestedPermissions != null) {
							for (String permInfo : requestedPermissions) {
								if (permInfo.equals(Manifest.permission.INTERNET)) {
									hasInternetPermission = true;
									break;
								}
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				// An app whose label cannot be read is skipped, so every app in the result has a
				// name to sort by.
				try {
					aApp.setName(pm.getApplicationLabel(ai).toString());
				} catch (Exception e) { continue; }

				if (hasInternetPermission == false) continue;
				if (ai.packageName.equals(con.getPackageName())) continue; //skip our app
				
				aApp.setUsername(pm.getNameForUid(ai.uid));
				aApp.setPackageName(ai.packageName);

				// A negative result means the uid name is not in the exclusion list, so the app is
				// kept.
				if ((Arrays.binarySearch(app_names, aApp.getUsername())) < 0)
					selected_apps.add(aApp);
			}
		}

		Collections.sort(selected_apps);
		
		return selected_apps;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public int compareTo(Object obj) {
		// Orders by label, ignoring case, since toString returns the name.
		return this.toString().compareToIgnoreCase(obj.toString());
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
