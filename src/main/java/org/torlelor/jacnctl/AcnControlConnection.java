/*
 * Both streams use ISO-8859-1, so each byte maps to one char. A reader thread sorts the incoming
 * lines: "650 " events go straight to the handler on that thread, and other lines gather into a
 * reply that is queued when its last line arrives. Commands run one at a time, each taking the
 * next queued reply. When the connection ends, a CLOSED reply wakes any waiter, which then throws.
 */
package org.torlelor.jacnctl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Client of the ACN daemon's control port. Commands are lines; a reply is lines "250-..." ending
 * with "250 ..." (or an error code), and "650 ..." lines are events. launchThread must run before
 * any command, since its thread reads the replies.
 */
public class AcnControlConnection {
    /**
     * Its code 000 is not 250, so a command waiting on it throws IOException("Connection closed").
     */
    private static final List<String> CLOSED = Collections.singletonList("000 Connection closed");
    private final BufferedReader reader;
    private final Writer writer;
    private final LinkedBlockingQueue<List<String>> replies = new LinkedBlockingQueue<>();
    private volatile EventHandler eventHandler;
    private volatile boolean authenticated;

    public AcnControlConnection(Socket socket) throws IOException {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
    }

    public void launchThread(boolean daemon) {
        Thread thread = new Thread(this::readReplies, "AcnControlConnection");
        thread.setDaemon(daemon);
        thread.start();
    }

    private void readReplies() {
        List<String> reply = new ArrayList<>();
        try {
            while (true) {
                String line;
                try {
                    line = reader.readLine();
                } catch (SocketTimeoutException e) {
                    // A read timeout, if the socket has one, does not end the connection; reading
                    // resumes.
                    continue;
                }
                if (line == null) {
                    break;
                }
                if (line.startsWith("650 ")) {
                    dispatchEvent(line.substring(4));
                    continue;
                }
                reply.add(line);
                // "250-version=x" continues a reply while "250 OK" ends it; a line shorter than
                // four chars also ends it.
                if (line.length() < 4 || line.charAt(3) == ' ') {
                    replies.add(reply);
                    reply = new ArrayList<>();
                }
            }
        } catch (IOException e) {
            // The connection is gone; a waiting command gets CLOSED below.
        }
        // Reached on end of stream or on a read error.
        authenticated = false;
        replies.add(CLOSED);
    }

    private void dispatchEvent(String event) {
        // Read once, so a concurrent setEventHandler can't change it mid-dispatch; events that
        // arrive before a handler is set are dropped.
        EventHandler handler = eventHandler;
        if (handler == null) {
            return;
        }
        // "BW 1024 2048" gives bandwidthUsed(1024, 2048), and "STREAM 12 SUCCEEDED 5 host:443"
        // gives streamStatus(SUCCEEDED, 12, 5, host:443).
        String[] parts = event.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        String[] fields = rest.split(" ");
        try {
            if (parts[0].equals("BW") && fields.length >= 2) {
                handler.bandwidthUsed(Long.parseLong(fields[0]), Long.parseLong(fields[1]));
            } else if (parts[0].equals("STREAM") && fields.length >= 4) {
                handler.streamStatus(fields[1], fields[0], fields[2], fields[3]);
            } else {
                handler.message(parts[0], rest);
            }
        } catch (NumberFormatException e) {
            // A BW event with a non-numeric count is logged as a message instead.
            handler.message(parts[0], rest);
        }
    }

    /**
     * Synchronized so only one command at a time waits on the queue, which pairs each command with
     * the next reply.
     */
    private synchronized List<String> sendAndWaitForReply(String command) throws IOException {
        writer.write(command + "\r\n");
        writer.flush();
        List<String> reply;
        try {
            reply = replies.take();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while waiting for a reply to " + command);
        }
        String last = reply.get(reply.size() - 1);
        if (!last.startsWith("250")) {
            // Throws with the text after the code, for example "552 Unrecognized key" gives
            // "Unrecognized key".
            throw new IOException(last.length() > 4 ? last.substring(4) : last);
        }
        return reply;
    }

    public void authenticate(byte[] cookie) throws IOException {
        StringBuilder hex = new StringBuilder();
        for (byte b : cookie) {
            // Masking avoids sign extension, since byte 0xFF would otherwise format as ffffffff;
            // bytes {0x0a, 0xff} give "0aff".
            hex.append(String.format("%02x", b & 0xFF));
        }
        sendAndWaitForReply("AUTHENTICATE " + hex);
        authenticated = true;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * The value of one key, e.g. "\"127.0.0.1:8050\"" for net/listeners/socks.
     */
    public String getInfo(String key) throws IOException {
        for (String line : sendAndWaitForReply("GETINFO " + key)) {
            if (line.startsWith("250-" + key + "=")) {
                // Skips the 4 chars of "250-", the key, and the 1 char of "=", so any quotes
                // around the value stay.
                return line.substring(key.length() + 5);
            }
        }
        throw new IOException("No value for " + key);
    }

    public void setEventHandler(EventHandler handler) {
        eventHandler = handler;
    }

    public void setEvents(List<String> events) throws IOException {
        sendAndWaitForReply("SETEVENTS " + String.join(" ", events));
    }

    public void signal(String signal) throws IOException {
        sendAndWaitForReply("SIGNAL " + signal);
    }
}
