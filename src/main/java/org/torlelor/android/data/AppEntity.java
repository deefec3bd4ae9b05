package org.torlelor.android.data;

/**
 * An installed app that may go through the VPN. The username is PackageManager's name for its
 * uid, which is what the VPN's "pref_unselected_apps" list holds.
 */
public class AppEntity {
    private final String name;
    private final String packageName;
    private final String username;
    private boolean anonymized;

    public AppEntity(String name, String packageName, String username, boolean anonymized) {
        this.name = name;
        this.packageName = packageName;
        this.username = username;
        this.anonymized = anonymized;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAnonymized() {
        return anonymized;
    }

    public void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }
}
