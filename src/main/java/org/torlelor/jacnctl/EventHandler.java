package org.torlelor.jacnctl;

/**
 * Receives the asynchronous events an AcnControlConnection subscribed to.
 */
public interface EventHandler {
    /**
     * BW: bytes read and written in the last second.
     */
    void bandwidthUsed(long read, long written);

    /**
     * STREAM: a stream changed state, e.g. NEW, SUCCEEDED, FAILED or CLOSED.
     */
    void streamStatus(String status, String streamID, String circID, String target);

    /**
     * Any other event, such as a NOTICE, WARN or STATUS_CLIENT line.
     */
    void message(String type, String msg);
}
