package com.evdedex.mobile.android.networking;

/**
 * Receives the connection settings that the server-sent event stream carries: the reconnection
 * time (retry field) and the last event id (id field).
 */
public interface ConnectionHandler {

    void setReconnectionTimeMillis(long reconnectionTimeMillis);

    void setLastEventId(String lastEventId);
}
