package org.torlelor.android.data;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The apps the VPN can route, the same set AnonymousApp considers: enabled, asking for INTERNET,
 * with a readable label, other than this app. The apps not chosen are stored as their usernames
 * joined by "|" under "pref_unselected_apps" in "anonym_apps", where VpnManager reads them.
 */
public class AppEntityRepository {
    private static AppEntityRepository instance;
    private final Context context;
    private final BehaviorSubject<List<AppEntity>> allApps = BehaviorSubject.create();
    private final BehaviorSubject<List<AppEntity>> anonymizedApps = BehaviorSubject.create();
    private List<AppEntity> apps = new ArrayList<>();

    private AppEntityRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppEntityRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AppEntityRepository(context);
        }
        return instance;
    }

    /**
     * Emits the list again after every storeAnonymousApp.
     */
    public Observable<List<AppEntity>> getAllApps() {
        return allApps;
    }

    /**
     * Delivers on the main thread, since its subscribers update views.
     */
    public Observable<List<AppEntity>> getAnonymizedApps() {
        return anonymizedApps.observeOn(AndroidSchedulers.mainThread());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("anonym_apps", Context.MODE_PRIVATE);
    }

    /**
     * Reads the installed apps again; each is chosen unless its username is stored as unselected.
     */
    public synchronized void reloadApps() {
        Set<String> unselected = new HashSet<>(Arrays.asList(prefs().getString("pref_unselected_apps", "").split("\\|")));
        PackageManager pm = context.getPackageManager();
        List<AppEntity> list = new ArrayList<>();
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (!ai.enabled || ai.packageName.equals(context.getPackageName()) || !asksInternet(pm, ai.packageName)) {
                continue;
            }
            String username = pm.getNameForUid(ai.uid);
            try {
                list.add(new AppEntity(pm.getApplicationLabel(ai).toString(), ai.packageName, username, !unselected.contains(username)));
            } catch (Exception e) {
                // An app whose label cannot be read is left out, as the VPN does.
            }
        }
        Collections.sort(list, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        apps = list;
    }

    private static boolean asksInternet(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public synchronized void updateApp(AppEntity entity, boolean anonymized) {
        for (AppEntity app : apps) {
            if (app.getUsername().equals(entity.getUsername())) {
                app.setAnonymized(anonymized);
            }
        }
        storeAnonymousApp();
    }

    public synchronized void updateAllApp(boolean anonymized) {
        for (AppEntity app : apps) {
            app.setAnonymized(anonymized);
        }
        storeAnonymousApp();
    }

    /**
     * Writes the usernames of the apps not chosen and emits both lists.
     */
    public synchronized void storeAnonymousApp() {
        Set<String> unselected = new HashSet<>();
        List<AppEntity> anonymized = new ArrayList<>();
        for (AppEntity app : apps) {
            if (app.isAnonymized()) {
                anonymized.add(app);
            } else {
                unselected.add(app.getUsername());
            }
        }
        prefs().edit().putString("pref_unselected_apps", String.join("|", unselected)).commit();
        allApps.onNext(new ArrayList<>(apps));
        anonymizedApps.onNext(anonymized);
    }
}
