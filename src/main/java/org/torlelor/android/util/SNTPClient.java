package org.torlelor.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Asks an NTP server for the date. The server is a setting, so a run can point it elsewhere.
 */
public class SNTPClient {
    public static String ntpServer = "pool.ntp.org";
    public static int ntpPort = 123;
    private static final int TIMEOUT_MS = 5000;
    // Seconds from 1900-01-01 (NTP's epoch) to 1970-01-01.
    private static final long NTP_TO_UNIX = 2208988800L;

    public interface Listener {
        void onTimeReceived(String rawDate);

        void onError(Exception ex);
    }

    /**
     * Answers on the main thread with the server's date as yyyy-MM-dd in the given zone.
     */
    public static void getDate(Context context, TimeZone timeZone, Listener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                long millis = requestTime();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                format.setTimeZone(timeZone);
                String date = format.format(new Date(millis));
                main.post(() -> listener.onTimeReceived(date));
            } catch (Exception e) {
                main.post(() -> listener.onError(e));
            }
        }).start();
    }

    private static long requestTime() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[48];
            // Leap indicator 0, version 3, mode 3 (client).
            buffer[0] = 0x1B;
            InetAddress address = InetAddress.getByName(ntpServer);
            socket.send(new DatagramPacket(buffer, buffer.length, address, ntpPort));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            if (response.getLength() < 48 || (buffer[0] & 0x07) != 4) {
                throw new Exception("Invalid answer from NTP server " + ntpServer + ".");
            }
            // The transmit timestamp: seconds at byte 40, then the fraction.
            long seconds = readUnsigned(buffer, 40);
            long fraction = readUnsigned(buffer, 44);
            if (seconds == 0) {
                throw new Exception("NTP server " + ntpServer + " sent no time.");
            }
            return (seconds - NTP_TO_UNIX) * 1000 + fraction * 1000 / 0x100000000L;
        }
    }

    private static long readUnsigned(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (buffer[offset + i] & 0xFF);
        }
        return value;
    }
}
