/*
 * Holds the client side of one chat session: the list of lines shown so far, the connection
 * handler that sends requests, and the window callback that receives UI events. Incoming events
 * (agent lines, cursor commands, a leave-message request, an agent ending the chat, connection
 * failures) are passed to the callback when one is registered. Some of them also move the chat
 * lifecycle in StateHandler. Most outgoing sends need registerConnectionHandler to have been
 * called, plus the handler's event handler and intro-chat response, whose cookie header goes with
 * each request. endChatService, sendLeaveMessage and sendEmailChatRequest check none of this, so
 * they need those pieces already in place.
 */
package com.evdedex.mobile.android.service.chat;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.chat.ChatWindowManage;
import com.evdedex.mobile.android.ui.chat.Image;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
    private String sessionID = null;
    private Image image;
    /**
     * Lock for the image field only. setImage and getImage are the only methods that take it.
     */
    private Object imageMutex = new Object();
    private String textInProgress;
    private boolean isScreenSharingOn = false;
    private long nextScreenshotSendTime;
    private ChatWindowManage callback;
    /**
     * Stays null until registerConnectionHandler is called. The send methods test it before use.
     */
    ChatConnectionHandler chatConnectionHandler = null;
    /**
     * Lines enter only through addLineToChatHistory, which drops entries equal to one already
     * present. endChatService empties the list. getChatHistory returns this same list, not a copy.
     */
    private List<ChatEntry> chatHistory = new ArrayList<ChatEntry>();
    private String chatDomain = null;

    public ChatManager(String chatDomain) {
        this.chatDomain = chatDomain;
    }

    public void registerWindowManager(ChatWindowManage support) {

        callback = support;
    }

    public void registerConnectionHandler(ChatConnectionHandler chatConnectionHandler) {
        this.chatConnectionHandler = chatConnectionHandler;
    }

    public void chatConnected() {

        LPMobileLog.i("<CHAT SERVICE> Agent accept chat Session");
        StateHandler.setInChat();
    }

    /**
     * waitTime is unboxed, so null throws NullPointerException. The sleep blocks the calling
     * thread for waitTime milliseconds, and zero or a negative value skips it. An interrupt is
     * only logged, and the reconnect is still attempted. With no handler registered, the call just
     * sleeps.
     */
    public void chatReconnect(Integer waitTime) {
        LPMobileLog.d("In ChatReconnected going to sleep for " + waitTime);
        if (waitTime > 0) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                LPMobileLog.d("In ChatReconnected sleep - interaction");
            }
        }
        LPMobileLog.d("In ChatReconnected end sleep - try to reconnect");
        if (chatConnectionHandler != null) {
            chatConnectionHandler.reconnect();
        }
    }

    public void sendScreenshot(Image subImage) {
    }

    /**
     * The callback sees an agent line only if it was new. A line equal to an earlier entry, judged
     * by ChatEntry.equals, is neither stored nor shown again.
     */
    public void receiveChatMessage(String message, String nick, String pvt) {
        ChatEntry chatEntry = new ChatEntry(message, nick, pvt);
        boolean lineAdded = addLineToChatHistory(chatEntry);

        if (lineAdded && callback != null) {
            callback.addNewAgentLine(chatEntry);
        }
    }


    /**
     * Returns true once the line has been passed to the event handler. If the handler, its event
     * handler or the intro response is missing, nothing is stored or sent and false is returned.
     */
    public boolean sendChatMessage(String text) {
        ChatEntry chatEntry = new ChatEntry(text, ChatEntry.FROM_USER_MSG);
        boolean sent = false;

        if (chatConnectionHandler != null && chatConnectionHandler.getChatEventHandler() != null && chatConnectionHandler.getIntroChatResponse() != null) {
            addLineToChatHistory(chatEntry);
            chatConnectionHandler.getChatEventHandler().sendLine(chatEntry, chatConnectionHandler.getIntroChatResponse().getCookieHeader());

            // First visitor line (agent lines such as a greeting may come before it): now waiting
            // for an agent to accept
            int visitorLines = 0;
            // The line was added just above, so the count includes it. Example: history holds an
            // agent greeting and this first visitor line, so the count is 1 and
            // CHAT_CONNECTION_ESTABLISH moves to WAITING_AGENT_ACCEPT. On the next visitor line
            // the count is 2 and the state is left alone. A line dropped as a duplicate is still
            // sent but not counted again.
            for (ChatEntry entry : chatHistory) {
                if (entry.isFromUser()) visitorLines++;
            }
            if (visitorLines == 1 && StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.CHAT_CONNECTION_ESTABLISH) {
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.WAITING_AGENT_ACCEPT);
            }

            sent = true;
        } else {
            LPMobileLog.e("In sendChatMessage, Failed to send message '" + text + "', because chat connection is not initialized");
        }

        return sent;
    }

    /**
     * The parameter hides the callback field. With no handler or intro response, the chat is
     * reported as ended at once through callback.handle(true), and a null callback is skipped.
     */
    public void sendLogout(LPMobileEndChatCallback callback) {
        if (chatConnectionHandler != null && chatConnectionHandler.getIntroChatResponse() != null) {
            chatConnectionHandler.getChatEventHandler().sendLogout(chatConnectionHandler.getIntroChatResponse().getCookieHeader(),
                    chatConnectionHandler.getIntroChatResponse().getEngagementId(), callback);
        } else {
            if (callback != null)
                callback.handle(true);
        }
    }

    /**
     * @param chatEntry
     * @return true if the line did not dupe or false otherwise
     */
    private boolean addLineToChatHistory(ChatEntry chatEntry) {
        boolean added = false;

        // contains compares with ChatEntry.equals and scans the whole list on each new line.
        if (!chatHistory.contains(chatEntry)) {
            chatHistory.add(chatEntry);
            added = true;
        }

        return added;
    }

    /**
     * History is cleared before the end request is sent. This line needs a registered connection
     * handler.
     */
    public void endChatService() {
        LPMobileLog.i("<CHAT SERVICE> End chat session");
        chatHistory.clear();
        chatConnectionHandler.endChatRequest();
    }

    public void sendStopTyping() {
        if (chatConnectionHandler != null && chatConnectionHandler.getChatEventHandler() != null && chatConnectionHandler.getIntroChatResponse() != null)
            chatConnectionHandler.getChatEventHandler().sendTypeStop(chatConnectionHandler.getIntroChatResponse().getCookieHeader());
    }

    public void sendStartTyping() {
        if (chatConnectionHandler != null && chatConnectionHandler.getChatEventHandler() != null && chatConnectionHandler.getIntroChatResponse() != null)
            chatConnectionHandler.getChatEventHandler().sendTypeStart(chatConnectionHandler.getIntroChatResponse().getCookieHeader());
    }

    // Service reference receives the sharing mode
    public void screenSharingMode() {
        // Send start visitor animation
        if (callback != null) {
            // The window manager's screen-sharing animation is used without a null check.
            callback.getScreenSharingAnimation().screenSharingMode();
        }
    }

    // Receives the start cursor command from the agent
    public void receiveCursorStart() {
        LPMobileLog.d("got cursor start");
        if (callback != null)
            callback.getScreenSharingAnimation().cursorStart();
    }

    public void receiveCursorStop() {
        LPMobileLog.d("got cursor stop");
        if (callback != null)
            callback.getScreenSharingAnimation().cursorStop();
    }

    /**
     * Coordinates go to the animation unchanged. The same holds for receiveCursorClick.
     */
    public void receiveCursorMove(int x, int y) {
        LPMobileLog.d("got cursor move " + x + "," + y);
        if (callback != null)
            callback.getScreenSharingAnimation().cursorMove(x, y);
    }

    public void receiveCursorClick(int x, int y) {
        LPMobileLog.d("got cursor click " + x + "," + y);

        if (callback != null)
            callback.getScreenSharingAnimation().cursorClick(x, y);

    }

    public void simulateNetworkActivity(String hostname) {
    }

    /**
     * With a window registered, the state becomes POST_CHAT_SURVEY and the window is told to show
     * the leave-message screen. Without one, the chat state goes back to NOT_IN_CHAT.
     */
    public void receiveLeaveMessage() {
        LPMobileLog.d("got show leave message offline survey screen");

        if (callback != null) {
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.POST_CHAT_SURVEY);
            callback.onLeaveMessageEvent();
        } else {
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
        }
    }

    public void sendLeaveMessage(String email, String message) {
        // Needs a registered handler with an event handler and an intro response, the same as
        // sendEmailChatRequest.
        chatConnectionHandler.getChatEventHandler().sendLeaveMessage(email, message, chatConnectionHandler.getIntroChatResponse().getCookieHeader());
    }

    //getters and setters

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setImage(Image image) {
        synchronized (imageMutex) {
            this.image = image;
        }
    }

    public Image getImage() {
        synchronized (imageMutex) {
            return image;
        }
    }

    public void setTextInProgress(String text) {
        this.textInProgress = text;
    }

    public String getTextInProgress() {
        return textInProgress;
    }

    public boolean isScreenSharingOn() {
        return isScreenSharingOn;
    }

    public void setScreenSharing(boolean isScreenSharingOn) {
        this.isScreenSharingOn = isScreenSharingOn;
    }


    public void setNextScreenshotSendTime(long nextScreenshotSendTime) {

        this.nextScreenshotSendTime = nextScreenshotSendTime;
    }

    public long getNextScreenshotShareTime() {
        return nextScreenshotSendTime;
    }

    public List<ChatEntry> getChatHistory() {
        return chatHistory;
    }

    public void metaNetworkActivity(int call, int result) {
        if (callback != null)
            callback.metaNetworkActivity(call, result);

    }

    public void showAdvisory(String text) {
        if (callback != null)
            callback.showAdvisory(text);

    }

    public void showAgentTypingStarted() {
        if (callback != null)
            callback.showAgentTypingStarted();

    }

    /**
     * StateHandler is updated first, so onSessionEnd already sees CHAT_ENDED and isInActiveChat()
     * false. After that, the draft text is emptied, the history is cleared and the end request is
     * sent through endChatService, which needs a registered handler. Last, any delegate gets
     * onEndChat(false), which is logged as an end by the agent.
     */
    public void agentEndChat() {
        StateHandler.setEndChat();

        if (callback != null) {
            callback.onSessionEnd();
        }

        textInProgress = "";
        this.endChatService();

        LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
        if (delegateAPI != null) {
            LPMobileLog.d("<Delegate Method> set onEndChat - by agent");
            delegateAPI.onEndChat(false);
        }
    }

    public void networkUnavailable() {
        if (callback != null)
            callback.onNetworkDisconnect();

    }

    /**
     * The handler is told of the failure and then asked to end the chat, and only after that is
     * the window notified. Without a handler, only the window hears of it.
     */
    public void chatConnectionFailed() {
        LPMobileLog.e("Notify by the server that the sse chat connection was failed");
        if (chatConnectionHandler != null) {
            chatConnectionHandler.chatConnectionFailed();
            chatConnectionHandler.endChatRequest();
        }
        if (callback != null)
            callback.onChatConnectionFailed();

    }

    public ChatWindowManage getCallback() {
        return callback;
    }

    public void sendEmailChatRequest(String emailAddress) {
        chatConnectionHandler.getChatEventHandler().sendChatHistory(emailAddress, chatConnectionHandler.getIntroChatResponse().getCookieHeader());
    }

    public String getChatDomain() {
        return chatDomain;
    }

}
