/*
 * Sends queued chat events as JSON POST requests from one background worker thread. addNewEvent
 * puts an event on a shared queue, but only while ChatConnectionHandler reports the chat as OPEN.
 * SendEventPostRequest starts a thread that takes events one at a time and posts each to the base
 * URL plus the event's URL suffix, with the event's cookie. It then calls doOnSuccess or
 * doOnError. shutdown clears the loop flag and interrupts the worker so a blocked take() can end.
 * ChatConnectionHandler also calls the static sendPostRequest directly for its intro request.
 */
package com.evdedex.mobile.android.networking;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatEvent;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;

public class HttpHelper {
    /**
     * Format pattern: String.format fills %s with a chat domain. The result ends in a slash, so
     * suffixes such as "intro/" are appended as they are.
     */
    public static String CHAT_BASE_URL = "https://%s/api/v2/chat/";
    
    /**
     * Shared by callers of addNewEvent and the worker thread. The queue is unbounded, so add never
     * blocks, while take blocks the worker until an event arrives.
     */
    BlockingQueue<ChatEvent> events = new LinkedBlockingQueue<ChatEvent>();
    private Thread clientThread;
    private boolean running = true;


    /**
     * Controls the worker loop. Being atomic makes a write from shutdown on another thread visible
     * to the worker.
     */
    private AtomicBoolean isClientThreadRunning = new AtomicBoolean(false);
    
    /**
     * Each call starts a new thread and overwrites clientThread, so shutdown reaches only the most
     * recently started one.
     */
    public void SendEventPostRequest(final String chatBaseUrl) {

        clientThread = new Thread(new Runnable() {

            @Override
            public void run() {

                isClientThreadRunning.set(true);

                while (isClientThreadRunning.get()) {
                    ChatEvent event = null;

                    try {
                        // Blocks until an event is queued; an interrupt from shutdown wakes the
                        // thread here.
                        event = events.take();
                    } catch (InterruptedException ie) {
                        // The thread ends, and the chat is marked DISCONNECTED, only when the flag
                        // is already false; any other interrupt is logged and the loop waits
                        // again.
                        if (!isClientThreadRunning.get()) {
                            LPMobileLog.d("Exit thread - InterruptedException in SendEventPostRequest thread with "
                                    + "running = " + running);
                            isClientThreadRunning.set(false);
                            ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.DISCONNECTED);
                            break;
                        }
                        LPMobileLog.e(ie);
                        continue;
                    }


                    // Events are sent one at a time in queue order, so a slow request delays every
                    // later event.
                    try {
                        String postBody = event.getPostBody();
                        LPMobileLog.d("<CHAT REQUEST> url: " + event.getUrl() + ", PostBody: " + postBody);
                        HttpResponse response = sendPostRequest(chatBaseUrl, event.getUrl(), postBody,
                                event.getCookieHeader());
                        int status = response.getStatusLine().getStatusCode();
                        // Only status 200 counts as success; any other code, including other 2xx
                        // codes, calls doOnError.
                        if (status != HttpStatus.SC_OK) {
                            LPMobileLog.e("<CHAT RESPONSE - sendChatMessage> ERROR response to event: "
                                            + event.getPostBody() + ", with status code: " + status
                            );
                            event.doOnError();
                        } else {
                            event.doOnSuccess();
                        }
                    } catch (IOException e) {
                        LPMobileLog.e(e);
                        event.doOnError();
                    } catch (JSONException e) {
                        LPMobileLog.e(e);
                        event.doOnError();
                    }
                }
                LPMobileLog.d("Exit SendEventPostRequest thread with running = " + isClientThreadRunning.get());
                isClientThreadRunning.set(false);
            }
        });
        clientThread.start();
    }

    
    public void addNewEvent(ChatEvent event) {
        // A null event, or any chat state other than OPEN, drops the event instead of queuing it.
        if (ChatConnectionHandler.isChatDisconnected() || event == null) {
            LPMobileLog.d("Failed to add new event - connection to server is closed");
            return;
        }
        LPMobileLog.d("Adding packet " + event.getUrl() + "; queued=" + events.size());
        events.add(event);
    }
    
    
    public void shutdown() {
        running = false;
        // The null check lets shutdown be called before SendEventPostRequest has run.
        if (clientThread != null) {
        	clientThread.interrupt();
            isClientThreadRunning.set(false);
        }
    }

    /**
     * Creates a new DefaultHttpClient on each call and forms the URL by plain concatenation.
     * secretToken is sent as the Cookie header when it is non-null. Network failures throw
     * IOException, but non-200 responses are returned to the caller.
     */
    public static HttpResponse sendPostRequest(String chatBaseURL, String uriSuffix, String postBody,
            String secretToken) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
         
        String url = chatBaseURL + uriSuffix;
        HttpPost httppost = new HttpPost(url);

        httppost.addHeader(new BasicHeader("Content-type", "application/json"));
        if (secretToken != null) {
            httppost.addHeader(new BasicHeader("Cookie", secretToken));
        }
        httppost.setEntity(new StringEntity(postBody, "UTF-8"));
         
        LPMobileLog.d("<SEND POST REQUEST> Request URl: " + url + ", Post Body: " + postBody);
        HttpResponse response = httpclient.execute(httppost);
        LPMobileLog.d("<SEND POST REQUEST> Request URl: " + url + ", Response: "
                + response.getStatusLine().getStatusCode());
         
        return response;
    }

   
}
