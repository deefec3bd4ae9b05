/*
 * Decodes a comma-separated list of name:address proxy entries, decrypts each address, and keeps
 * the names whose decrypted form is a dotted IPv4 address with a port from 1 to 65535.
 * parsProxyServer fills the shared map from name to the still-encrypted address, which
 * get_socks_address later returns; the returned list starts with a header label followed by one
 * display label per accepted entry.
 */
package org.torlelor.android.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.torlelor.android.C1.R;

public class SocksProxyUtil {
    /**
     * Static, so all instances share it, yet each constructor call replaces it with an empty map
     * and drops entries parsed earlier.
     */
    private static HashMap<String, String> socksMap;
    private static String TAG = "Proxy";

    public SocksProxyUtil() {
        socksMap = new HashMap<>();
    }

    public String get_socks_address(String name) {
        return socksMap.get(name);
    }

    public ArrayList<String> parsProxyServer(Context context, String proxyList, Boolean showNoProxy) {
        String socksListDecode = null;
        if (CryptoUtil.isBase64(proxyList)) {
            socksListDecode = decrypt_string_proxy(Base64.decode(proxyList, Base64.DEFAULT));
        }
        ArrayList<String> socksArray = new ArrayList<>();
        // A list that is not Base64 or fails to decrypt yields an empty list, without even the
        // header label.
        if (socksListDecode == null)
            return socksArray;
        if (showNoProxy)
            socksArray.add(context.getString(R.string.no_proxy));
        else {
            socksArray.add(context.getString(R.string.servers_list));
        }
        String[] proxyArray = socksListDecode.split(",");

        for (String proxyEntry : proxyArray) {
            String[] proxyIpPort = proxyEntry.split(":");

            if (proxyIpPort.length != 2) {
                continue;
            }
            String proxyName = proxyIpPort[0];
            // Encrypted address, stored as is in the map
            String encryptedAddress = proxyIpPort[1];
            // An empty name or address ends parsing of all remaining entries, not only this one.
            if (proxyIpPort[0].isEmpty() || proxyIpPort[1].isEmpty()) {
                break;
            }

            String proxyAddress;
            if (CryptoUtil.isBase64(proxyIpPort[1])) {
                proxyAddress = decrypt_string_proxy(Base64.decode(proxyIpPort[1], Base64.DEFAULT));
            } else {
                // An empty string splits into one part, so this entry is skipped by the length
                // check below.
                proxyAddress = "";
            }
            if (proxyAddress == null) {
                continue;
            }

            proxyIpPort = proxyAddress.split(":");
            if (proxyIpPort.length != 2) {
                continue;
            }
            if ( isValidIPAddress(proxyIpPort[0]) && proxyIpPort[1].matches("\\d{1,5}") && Integer.parseInt(proxyIpPort[1]) < 65536 && Integer.parseInt(proxyIpPort[1]) > 0 ) {
                socksMap.put(proxyName, encryptedAddress);
                socksArray.add(context.getString(R.string.proxy_name) + " " +  proxyName);
            }

        }
        return socksArray;
    }

    public static String decrypt_string_proxy(byte[] toDecrypt)
    {
        String decryptStr = Registry.decrypt(toDecrypt, toDecrypt.length);
        // The decryptor reports failure with this text rather than null.
        if (decryptStr.equals("failed decrypt"))
        {
            Log.d(TAG, "Failed decrypt code.");
            return null;
        }

        return decryptStr;
    }

    public static boolean isValidIPAddress(String ip) {
        // Each octet matches 0-99 in one or two digits, 000-199 in three, 200-249 or 250-255, so
        // "256" fails.
        String zeroTo255 = "(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])";
        String regex = zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255;

        Pattern p = Pattern.compile(regex);
        if(ip == null) {
            return false;
        }
        Matcher m = p.matcher(ip);
        return m.matches();
    }
}
