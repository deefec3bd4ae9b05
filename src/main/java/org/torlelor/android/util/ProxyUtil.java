/*
 * Decrypts a Base64, natively encrypted list of SOCKS5 proxies, validates each entry and keeps the
 * usable ones. parsProxyServer is the entry point. It fills the static socksMap, which maps each
 * proxy id to its still-encrypted address, and returns display labels. get_socks_address and
 * get_proxy_key then look up that map in either direction. The map is static but is re-created by
 * the constructor, so building a new ProxyUtil drops entries parsed through any earlier instance.
 * Decryption calls the native Registry.decrypt, so the Registry library must already be loaded.
 */
package org.torlelor.android.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.torlelor.android.C1.R;

public class ProxyUtil {
    private static String                       TAG = "Proxy";
    private static HashMap<String, String>   socksMap;  // proxy id -> encrypted SOCKS5 server

    public ProxyUtil(){
        socksMap = new HashMap<>();
    }

    public String get_socks_address (String id) {
        return (socksMap.get(id));
    }

    /**
     * Reverse lookup by encrypted address; returns "" when there is no match, and with duplicate
     * values the first match in HashMap order wins.
     */
    public String get_proxy_key (String proxyhash) {
        String key = "";
        for (Map.Entry<String, String> entry : socksMap.entrySet()) {
            if (proxyhash.equals(entry.getValue())) {
                key = entry.getKey();
                break;
            }
        }

        return key;
    }

    public ArrayList<String> parsProxyServer(Context context, String encServerData, Boolean isAddNoServer){
        String serverList = null;
        // Input that is not Base64 leaves serverList null, so the method returns an empty list
        // with no header.
        if (CryptoUtil.isBase64(encServerData)) {
            byte[] encrypted_data = Base64.decode(encServerData, Base64.DEFAULT);
            serverList = decrypt_string_proxy(encrypted_data);
        }

        ArrayList<String> convertedArray = new ArrayList<>();
        if (serverList == null) {
            return convertedArray;
        }

        // Element 0 is always a header label, so server labels start at index 1.
        if ( isAddNoServer ) {
            convertedArray.add(context.getString(R.string.no_proxy));
        } else {
            convertedArray.add(context.getString(R.string.servers_list));
        }

        // Entries are comma-separated "id:encryptedAddress" pairs; any entry without exactly one
        // colon is skipped.
        String[] servers = serverList.split(",");
        for (String server : servers) {
            String[] serverData = server.split(":");
            if (serverData.length != 2) {
                continue;
            }

            String id_server = serverData[0];
            String serverSocks5 = serverData[1];

            // An empty id or value stops parsing and returns only the entries collected so far.
            if (id_server.isEmpty() || serverSocks5.isEmpty()) {
                return convertedArray;
            }

            String ip_port = "";
            if (CryptoUtil.isBase64(serverData[1])) {
                byte[] encrypted_data = Base64.decode(serverData[1], Base64.DEFAULT);
                ip_port = decrypt_string_proxy(encrypted_data);
            }
            if (ip_port == null) {
                continue;
            }

            // The value must decrypt to "ip:port"; a value that is not Base64 stays "", splits
            // into one part and is rejected.
            String[] ip_port_p = ip_port.split(":");

            if ( ip_port_p.length == 2 && isValidIPAddress (ip_port_p[0]) && ip_port_p[1].matches("\\d{1,5}") ) {
                // The \d{1,5} check keeps parseInt within int range; accepted ports are 1 to
                // 65535.
                if (Integer.parseInt(ip_port_p[1]) < 65536 && Integer.parseInt(ip_port_p[1]) > 0) {
                    // Stores the encrypted form, not the decrypted ip:port. A repeated id
                    // overwrites its map entry, but its label is still added again.
                    socksMap.put(id_server, serverSocks5);
                    convertedArray.add(context.getString(R.string.proxy_name) + " " + id_server);
                }
            }
        }

        return convertedArray;
    }

    public static String decrypt_string_proxy(byte[] bytes) {
        String res = Registry.decrypt(bytes, bytes.length);
        // The native call reports failure through this exact string, which is mapped to null.
        if ( res.equals("failed decrypt") ) {
            Log.d(TAG, "Failed decrypt code.");
            return null;
        }

        return res;
    }


    public static boolean isValidIPAddress(String ip) {

        String ZERO_TO_255 =
                "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])";

        String regex
                = ZERO_TO_255
                + "\\."
                + ZERO_TO_255
                + "\\."
                + ZERO_TO_255
                + "\\."
                + ZERO_TO_255;

        Pattern p = Pattern.compile(regex);

        if (ip == null) {
            return false;
        }

        Matcher m = p.matcher(ip);

        return m.matches();
    }
}
