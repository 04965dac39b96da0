package com.evdedex.mobile.android.networking.chat;

/**
 * Receiver of a server-sent event stream: told when the stream connects, given each complete
 * event, and given any error raised while handling one.
 */
public interface EventSourceHandler {

    void onConnect();

    void onMessage(SSEInputEvent event) throws Exception;

    void onError(Throwable t);
}
