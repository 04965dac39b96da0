package com.evdedex.mobile.android.networking.chat;

/**
 * One event read from the server-sent event stream: its data (data lines joined with "\n") and
 * the last event id seen when it was dispatched.
 */
public class SSEInputEvent {

    public final String data;
    public final String lastEventId;

    public SSEInputEvent(String data, String lastEventId) {
        this.data = data;
        this.lastEventId = lastEventId;
    }

    @Override
    public String toString() {
        return "SSEInputEvent{" +
                "data='" + data + '\'' +
                ", lastEventId='" + lastEventId + '\'' +
                '}';
    }
}
