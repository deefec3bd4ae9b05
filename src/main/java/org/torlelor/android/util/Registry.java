/*
 * Keeps process-wide static registration state, gated by a natively encrypted registration code
 * tied to this device's identifier. init must run first: it loads the native registry library and
 * caches the context, TelephonyManager and SharedPreferences that the registration paths read.
 * userRegister and checkUserRegister both lead to registryProcess. It Base64-decodes and decrypts
 * the code, splits it into serial, package id, expiry and unregister dates, and checks them in
 * order against the device ID, PID_SYS and the time stored by setSNTPDate. userUnregister stores
 * an unregister code and clears the state. Codes are kept in preferences under REGISTER_INPUT and
 * UNREGISTER_CODE.
 */
package org.torlelor.android.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import org.torlelor.android.C1.R;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.ui.ui_fragment.RegisterFragment;

public class Registry {
    /**
     * The package-id field of a decrypted code must equal this value exactly.
     */
    private static String PID_SYS = "(@kvlhtchv#'lkhld&)-ENZ-1";
    /**
     * Stays empty until setSNTPDate; while it is empty, getExpireStatus reports expired and
     * getUnregisterStatus reports not passed.
     */
    private static String SNTPTime = "";
    private static String TAG = "Registry";

    private static boolean isInit;
    private static boolean isUserRegistry;
    private static SharedPreferences prefs;

    /**
     * Fields parsed from the last decrypted code; setRegistry counts the user as registered only
     * when all four are non-empty.
     */
    private static String pIdInput = "";
    private static String expireTimeInput = "";
    private static String serialNumberInput = "";

    private static String unregisterTimeInput = "";

    /**
     * Cached device identifier, or one of the failure marker strings from getUniqueID_.
     */
    private static String serialNumberSystem = "";

    private static Context context;
    private static TelephonyManager telephonyManager;
    private static RegisterFragment fragment;


    /**
     * The isInit guard makes repeated calls keep the first context; without init, prefs stays null
     * and resetRegistry or registryProcess would throw.
     */
    public static void init(Context ctx) {
        if (!isInit) {
            System.loadLibrary("registry");
            Log.d(TAG, "Loaded Registry from .../" + System.mapLibraryName("registry"));
            context = ctx;
            telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            prefs = Prefs.getSharedPrefs(context.getApplicationContext());
            isInit = true;
        }
    }

    /**
     * Also removes the UNREGISTER_INPUT preference entry on success.
     */
    private static void setRegistry() {
        if ( serialNumberInput.isEmpty() || pIdInput.isEmpty() || expireTimeInput.isEmpty() || unregisterTimeInput.isEmpty()) {
            resetRegistry();
        } else {
            isUserRegistry = true;
            resetUNRegistry();
        }
    }

    public static boolean getIsUserRegistry() {
        return isUserRegistry;
    }

    public static void setFragment(RegisterFragment f) {
        fragment = f;
    }

    /**
     * Does nothing if already registered, if the code is empty, or if no device ID is available.
     * On success with forceToUpdate, the code is saved so that checkUserRegister can replay it
     * later. On failure, resetRegistry clears the fields and the saved code.
     */
    private static void registryProcess(String registryCode, boolean forceToUpdate) {
        if (getIsUserRegistry()) {
            return;
        }

        String serialNumber = getUniqueID(false);
        if (registryCode == null || registryCode.isEmpty() || serialNumber.isEmpty() ) {
            return;
        }

        if (checkRegistryCode(registryCode, serialNumber, forceToUpdate)) {
            if (forceToUpdate) {
                prefs.edit().putString("REGISTER_INPUT", registryCode).apply();
            }
            setRegistry();
            Log.d(TAG, "User registered.");
        } else {
            resetRegistry();
            Log.d(TAG, "User is not registered.");
        }
    }

    /**
     * Only acts while registered. A forced call saves the non-empty code under UNREGISTER_CODE,
     * then resetRegistry clears the registration and REGISTER_INPUT.
     */
    private static void unregistryProcess(String unregistryCode, boolean forceToUpdate) {
        if ( !getIsUserRegistry() ) {
            return;
        }

        if (unregistryCode == null || unregistryCode.isEmpty()) {
            return;
        }

        if ( forceToUpdate ) {
            prefs.edit().putString("UNREGISTER_CODE", unregistryCode).apply();
        }

        resetRegistry();
    }

    /**
     * A cached value is read again when it is empty or is a failure marker. With withStringFail
     * true, a marker string is returned as is; with false, any failure returns "", and only the
     * empty-serial case is logged.
     */
    public static String getUniqueID(boolean withStringFail) {
        if (isInit) {
            int isFailed = failGetUniqueId(serialNumberSystem);
            if (serialNumberSystem.isEmpty() || isFailed != 0) {
                serialNumberSystem = getUniqueID_();
            }

            isFailed = failGetUniqueId(serialNumberSystem);
            if (!withStringFail && isFailed != 0) {
                if (withStringFail || isFailed == 2) {
                    Log.d(TAG, "Wrong value for serial number in system.");
                }
            } else {
                return serialNumberSystem;
            }
        } else {
            Log.d(TAG, "Wrong value for serial number in system (No init).");
        }

        return "";
    }

    /**
     * Failures come back as resource strings instead of null so that failGetUniqueId can recognise
     * them.
     */
    private static String getUniqueID_() {
        if ( isReadPhoneStatePermissionGranted() ) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return context.getString(R.string.register_no_permission);
            }

            String serialNumberNew = "";
            // On Android 10 and later only ANDROID_ID is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                serialNumberNew =
                        Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
            } else {
                serialNumberNew = android.os.Build.SERIAL;
                if (serialNumberNew.equals(Build.UNKNOWN)) {
                    try {
                        // Reads hidden system properties through reflection, trying gsm.sn1,
                        // ril.serialnumber, ro.serialno and sys.serialnumber in turn; any
                        // exception leaves the value "".
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class);
                        serialNumberNew = (String) get.invoke(c, "gsm.sn1");
                        if (serialNumberNew.isEmpty())
                            serialNumberNew = (String) get.invoke(c, "ril.serialnumber");
                        if (serialNumberNew.isEmpty())
                            serialNumberNew = (String) get.invoke(c, "ro.serialno");
                        if (serialNumberNew.isEmpty())
                            serialNumberNew = (String) get.invoke(c, "sys.serialnumber");
                    } catch (Exception e) {
                        e.printStackTrace();
                        serialNumberNew = "";
                    }

                }

                // Falls back first to ANDROID_ID and then to the telephony device ID.
                if (serialNumberNew.isEmpty()) {
                    if (Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID) != null ) {
                        serialNumberNew = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                    } else if (telephonyManager.getDeviceId() != null) {
                        serialNumberNew = telephonyManager.getDeviceId();
                    }
                }
            }

            if (serialNumberNew.isEmpty()) {
                return context.getString(R.string.register_empty_serial);
            }

            return serialNumberNew;
        }

        return context.getString(R.string.register_no_permission);
    }

    /**
     * The fragment's check is preferred while it is attached; before Android 6 permissions are
     * granted at install time, so the method returns true.
     */
    private static boolean isReadPhoneStatePermissionGranted() {
        if (fragment != null && fragment.getActivity() != null) {
            return fragment.isReadPhoneStatePermissionGranted();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        }

        return true;
    }

    /**
     * Returns 0 for a real ID, 1 for the no-permission marker and 2 for the empty-serial marker;
     * it always returns 0 before init.
     */
    public static int failGetUniqueId(String serialNumber) {
        int isFailed = 0;
        if ( isInit ) {
            if (serialNumber.equals(context.getString(R.string.register_no_permission))) {
                isFailed = 1;
            } else if (serialNumber.equals(context.getString(R.string.register_empty_serial))) {
                isFailed = 2;
            }
        }

        return isFailed;
    }

    /**
     * Replays the stored code with forceToUpdate false, so the unregister deadline is not checked
     * again.
     */
    public static boolean checkUserRegister() {
        if (isInit) {
            if (!getIsUserRegistry()) {
                String code = prefs.getString("REGISTER_INPUT", "");
                registryProcess(code, false);
            }
        }

        return getIsUserRegistry();
    }

    /**
     * Returns true only when the user is not registered and a non-empty UNREGISTER_CODE is stored.
     */
    public static boolean checkUserUnregister() {
        boolean unregistry = false;
        if (isInit) {
            if (!getIsUserRegistry()) {
                String code = prefs.getString("UNREGISTER_CODE", "");
                unregistryProcess(code, false);
                if (!getIsUserRegistry()) {
                    if (code != null && !code.isEmpty()) {
                        unregistry = true;
                    }
                }
            }
        }

        return unregistry;
    }

    public static void resetRegistry() {
        prefs.edit().remove("REGISTER_INPUT").apply();
        isUserRegistry = false;
        pIdInput = "";
        expireTimeInput = "";
        serialNumberInput = "";
        unregisterTimeInput = "";
    }

    public static void resetUNRegistry() {
        prefs.edit().remove("UNREGISTER_INPUT").apply();
    }

    public static String getUnregisterCode() {
        String code = "";
        if (isInit) {
            code = prefs.getString("UNREGISTER_CODE", "");
            if (code != null && !code.isEmpty()) {
                return code;
            }

            Log.d(TAG, "Wrong value for unregister code.");
        } else {
            Log.d(TAG, "Wrong value for unregister code (No init).");
        }

        return "";
    }

    /**
     * Saves the code only if every check passes, because registryProcess is called with
     * forceToUpdate true.
     */
    public static boolean userRegister(String registryCode) {
        if (!getIsUserRegistry()) {
            registryProcess(registryCode, true);
        }

        return getIsUserRegistry();
    }

    public static boolean userUnregister(String unregisterCode) {
        if (getIsUserRegistry()) {
            unregistryProcess(unregisterCode, true);
            return !getIsUserRegistry();
        }

        return false;
    }

    public static String getRegistryExpDate() {
        String expDate = "";
        if (isInit) {
            expDate = expireTimeInput;
        }

        return expDate;
    }

    public static String getUnregisterDate() {
        String unRegDate = "";
        if (isInit) {
            unRegDate = unregisterTimeInput;
        }

        return unRegDate;
    }

    /**
     * Checks run in order and stop at the first failure: Base64 format, decryption and parsing,
     * package id, device serial, expiry date and unregister date.
     */
    private static Boolean checkRegistryCode(String registryCode, String serialNumber, boolean forceToUpdate) {
        Boolean isRegistred = false;

        if (CryptoUtil.isBase64(registryCode)) {
            byte[] encrypted_data = Base64.decode(registryCode, Base64.DEFAULT);
            if (decrypt_string(encrypted_data)) {
                if (checkPId()) {
                    if (checkSerialNumber(serialNumber)) {
                        if (checkExpireTime()) {
                            if (checkUnregisterTime(forceToUpdate)) {
                                isRegistred = true;
                            }
                        }
                    }
                }
            }
        }

        return isRegistred;
    }

    /*
     * A native method that is implemented by the 'registry' native library,
     * which is packaged with this application.
     */
    public static native String decrypt(byte[] bytes, int length);

    public static native byte[] hash(byte[] bytes, int length);

    /**
     * The decrypted text needs at least four space-separated fields, and extra fields are ignored.
     * Dates pass through checkTime, so an unparseable date becomes "" and fails a later check.
     */
    private static boolean decrypt_string(byte[] bytes) {
        String res = decrypt(bytes, bytes.length);
        if ( res.equals("failed decrypt") ) {
            Log.d(TAG, "Failed decrypt code.");
            return false;
        }

        String[] content = res.split(" ");
        if (content.length > 3) {
            serialNumberInput = content[0];
            pIdInput = content[1];
            expireTimeInput = content[2];
            expireTimeInput = checkTime(expireTimeInput);

            unregisterTimeInput = content[3];
            unregisterTimeInput = checkTime(unregisterTimeInput);
        } else {
            Log.d(TAG, "Failed parse code.");
            return false;
        }

        return true;
    }

    private static Boolean checkPId() {
        Boolean isPIdRight = false;

        if ( pIdInput.equals( PID_SYS ) ) {
            isPIdRight = true;
        } else {
            Log.d(TAG, "Wrong value for package id in input.");
        }

        return isPIdRight;
    }

    private static Boolean checkSerialNumber(String serialNumber) {
        Boolean isSerialNumberRight = false;
        if ( serialNumberInput.equals( serialNumber ) ) {
            isSerialNumberRight = true;
        } else {
            Log.d(TAG, "Wrong value for serial number in input(" + serialNumber + ").");
        }

        return isSerialNumberRight;
    }

    /**
     * Keeps at most AppUtils.DATE_LEN characters, and returns "" when AppUtils.parseDate rejects
     * the result.
     */
    private static String checkTime(String time) {
        String timeProsessed = time;

        if (time.length() > AppUtils.DATE_LEN) {
            timeProsessed = time.substring(0, AppUtils.DATE_LEN);
        }

        if ( AppUtils.parseDate(timeProsessed) == null ) {
            timeProsessed = "";
        }

        return timeProsessed;

    }

    /**
     * Fails when the expiry date is empty or getExpireStatus reports it has passed, which also
     * happens when no SNTP time has been set.
     */
    private static Boolean checkExpireTime() {
        Boolean isTimeRight = true;
        if (expireTimeInput.isEmpty()) {
            isTimeRight = false;
        } else {
            if (getExpireStatus()) {
                isTimeRight = false;
            }
        }

        if (!isTimeRight) {
            Log.d(TAG, "Wrong expire time in input(" + expireTimeInput + ").");
        }

        return isTimeRight;
    }

    /**
     * The deadline is checked only when a code is entered, not when a stored code is replayed.
     */
    private static Boolean checkUnregisterTime(boolean forceToUpdate) {
        Boolean isTimeRight = true;
        if (unregisterTimeInput.isEmpty()) {
            Log.d(TAG, "Wrong format for unregister time in input(" + unregisterTimeInput + ").");
            isTimeRight = false;
        } else {
            if ( forceToUpdate ) {
                if (getUnregisterStatus()) {
                    Log.d(TAG, "Expire unregister time in input(" + unregisterTimeInput + ").");
                    isTimeRight = false;
                }
            }
        }

        return isTimeRight;
    }

    public static void setSNTPDate(String time) {
        SNTPTime = checkTime(time);
    }

    public static String getSNTPDate() {
        return SNTPTime;
    }

    public static boolean getExpireStatus() {
        return compareDates(getSNTPDate(), true, expireTimeInput, false);
    }

    public static boolean getUnregisterStatus() {
        return compareDates(getSNTPDate(), false, unregisterTimeInput, false);
    }

    /**
     * Returns b2 if date2 is empty and b if date1 is empty; otherwise it returns whether date1 is
     * strictly after date2 by String.compareTo. That order matches real dates only when both
     * strings share a fixed-width, year-first layout.
     */
    private static boolean compareDates(String date1, boolean b, String date2, boolean b2) {
        if ( date2 == null || date2.isEmpty() ) {
            return b2;
        } else if ( date1 == null || date1.isEmpty() ) {
            return b;
        } else {
            int cmp = date1.compareTo(date2);
            if ( cmp > 0 ) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static long diffUnregisterDate() {
        return AppUtils.diffBetweenDates(getUnregisterDate(), getSNTPDate());
    }
}
