package com.evdedex.mobile.android.networking.chat;

import com.evdedex.mobile.android.LPMobileLog;

import org.json.JSONException;

/**
 * One chat request queued on HttpHelper: the subclass names the path under the chat base URL,
 * the event carries the POST body and the secret token sent as the Cookie header, and is told
 * whether the request succeeded.
 */
public abstract class ChatEvent {

    private final String postBody;
    private final String secretToken;

    /**
     * An event whose body is an empty JSON object, unless the subclass overrides getPostBody.
     */
    public ChatEvent(String secretToken) {
        this("{}", secretToken);
    }

    public ChatEvent(String postBody, String secretToken) {
        this.postBody = postBody;
        this.secretToken = secretToken;
    }

    /**
     * @return the request path, relative to the chat base URL
     */
    public abstract String getUrl();

    public String getPostBody() throws JSONException {
        return postBody;
    }

    public String getCookieHeader() {
        return secretToken;
    }

    public void doOnSuccess() {
        LPMobileLog.d("<CHAT EVENT> " + getClass().getName() + " - request succeeded");
    }

    public void doOnError() {
        LPMobileLog.e("<CHAT EVENT> " + getClass().getName() + " - request failed");
    }
}
