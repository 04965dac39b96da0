package com.evdedex.mobile.android.networking.chat;

/**
 * The chat server's answer to the intro request: where to open the event stream and post
 * requests, the engagement id, and the cookie to send back with every later request.
 */
public class IntroChatResponse {

    private String sseURL;
    private String postURL;
    private String mediaURL;
    private String type;
    private String engagementId;
    private String cookieHeader;

    public String getSseURL() {
        return sseURL;
    }

    public void setSseURL(String sseURL) {
        this.sseURL = sseURL;
    }

    public void setPostURL(String postURL) {
        this.postURL = postURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEngagementId() {
        return engagementId;
    }

    public void setEngagementId(String engagementId) {
        this.engagementId = engagementId;
    }

    public String getCookieHeader() {
        return cookieHeader;
    }

    public void setCookieHeader(String cookieHeader) {
        this.cookieHeader = cookieHeader;
    }

    @Override
    public String toString() {
        return "IntroChatResponse{" +
                "sseURL='" + sseURL + '\'' +
                ", postURL='" + postURL + '\'' +
                ", mediaURL='" + mediaURL + '\'' +
                ", type='" + type + '\'' +
                ", engagementId='" + engagementId + '\'' +
                ", cookieHeader='" + cookieHeader + '\'' +
                '}';
    }
}
