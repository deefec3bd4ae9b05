/*
 * Runs under Robolectric and checks three things: Registry refuses registration codes, getUniqueID
 * depends on the phone-state permission, and ProxyUtil gives no servers or key for lists that fail
 * to decode. The third test also covers ProxyUtil's IPv4 address check. Each test first installs
 * the test host through TestHost.install and passes the returned Application to Registry.init
 * before it uses Registry or ProxyUtil.
 */
package org.torlelor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torlelor.android.C1.R;
import org.torlelor.android.TestHost;
import org.torlelor.android.service.util.Prefs;

/**
 * The licence stays in force: the decoder refuses every code, and so do the proxy lists it guards.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistryTest {

    @Test
    public void everyCodeIsRefusedAndNothingIsStored() throws Exception {
        Application app = TestHost.install();
        Registry.init(app);
        // Both a string that is not base64 and a well-formed base64 one are refused. The
        // REGISTER_INPUT preference is still empty afterwards, so a refused code is not stored.
        assertFalse(Registry.userRegister("not base64 !"));
        assertFalse(Registry.userRegister("MTIzNCBwa2cgMjA5OS0wMS0wMSAyMDk5LTAxLTAx"));
        assertFalse(Registry.checkUserRegister());
        assertEquals("", Prefs.getSharedPrefs(app).getString("REGISTER_INPUT", ""));
        // The value stored includes a time, but getSNTPDate is expected to give back only the date
        // part.
        Registry.setSNTPDate("2026-12-17 10:00");
        assertEquals("2026-12-17", Registry.getSNTPDate());
        assertFalse(Registry.userUnregister("ABC - DEF - GHI - JKL"));
    }

    @Test
    public void deviceIdNeedsThePhonePermission() throws Exception {
        Application app = TestHost.install();
        Registry.init(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d41402abc4b2a76");
        // Without READ_PHONE_STATE, getUniqueID(false) gives an empty string, while
        // getUniqueID(true) gives the no-permission message, which failGetUniqueId maps to 1.
        assertEquals("", Registry.getUniqueID(false));
        String failure = Registry.getUniqueID(true);
        assertEquals(app.getString(R.string.register_no_permission), failure);
        assertEquals(1, Registry.failGetUniqueId(failure));
        // Once the permission is granted, the ANDROID_ID set above comes back unchanged.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("5d41402abc4b2a76", Registry.getUniqueID(false));
    }

    @Test
    public void proxyListsThatDoNotDecryptGiveNoServers() throws Exception {
        Application app = TestHost.install();
        Registry.init(app);
        ProxyUtil proxies = new ProxyUtil();
        // A list that is not base64 and a base64 list that does not decrypt both give an empty
        // list, with the flag true and false respectively.
        assertEquals(new ArrayList<String>(), proxies.parsProxyServer(app, "not base64 !", true));
        assertEquals(new ArrayList<String>(), proxies.parsProxyServer(app, "c2VydmVycw==", false));
        assertEquals("", proxies.get_proxy_key("c29ja3M="));
        // A part with a leading zero, as in 010, is accepted, while a part above 255 or an address
        // with only three parts is rejected.
        assertTrue(ProxyUtil.isValidIPAddress("010.0.0.255"));
        assertFalse(ProxyUtil.isValidIPAddress("256.1.1.1"));
        assertFalse(ProxyUtil.isValidIPAddress("1.1.1"));
    }
}
