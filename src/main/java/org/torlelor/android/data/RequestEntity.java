/*
 * Holds one shared record per stream id in a static, insertion-ordered map. setRequest creates or
 * updates a record, and resetRequest empties the map. getRequests returns a new list in first-seen
 * order, but its records are the same objects that later updates change.
 */
package org.torlelor.android.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stream the ACN reported: one entry per stream id, updated as its state changes.
 */
public class RequestEntity {
    private static final Map<String, RequestEntity> requests = new LinkedHashMap<>();
    private final String id;
    private String address;
    private String state;
    private String date;
    private String circ;

    private RequestEntity(String id) {
        this.id = id;
    }

    public static synchronized void setRequest(String id, String circ, String status, String target) {
        if (id == null) {
            return;
        }
        RequestEntity request = requests.get(id);
        if (request == null) {
            request = new RequestEntity(id);
            requests.put(id, request);
        }
        // A later update with no target keeps the address from an earlier one.
        if (target != null) {
            request.address = target;
        }
        // Circuit and state are replaced even when they are null.
        request.circ = circ;
        request.state = status;
        // Time of the latest update, in the device's default time zone.
        request.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static synchronized void resetRequest() {
        requests.clear();
    }

    static synchronized List<RequestEntity> getRequests() {
        return new ArrayList<>(requests.values());
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getState() {
        return state;
    }

    public String getDate() {
        return date;
    }

    public String getCirc() {
        return circ;
    }
}
