/*
 * Keeps a chat session's server-sent event stream and its outgoing requests in one place. A
 * background thread reads the stream line by line and hands each line to a ChatEventStreamParser.
 * onMessage turns each event into a connection-state change or a ChatManager call. Every outgoing
 * action is a ChatEvent given to HttpHelper.addNewEvent, and most build their URL from the
 * engagement id in the ChatConnectionHandler's intro response. The reader thread, its running flag
 * and ChatConnectionHandler's static connection state are shared between readDataFromStream, the
 * reader's cleanup and close.
 */
package com.evdedex.mobile.android.networking.chat;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.visit.VisitService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatEventHandler implements EventSourceHandler {

    /**
     * Request kinds passed as the first argument of chatManager.metaNetworkActivity; only
     * NET_LEAVE_MESSAGE is used in this class.
     */
    public final static int      NET_BETA_EMAIL    = 1;
    public final static int      NET_LEAVE_MESSAGE = 2;
    public final static int      NET_CHAT_HISTORY  = 3;

    /**
     * Result codes passed as the second argument of metaNetworkActivity. FAILURE has the same
     * value as NET_LEAVE_MESSAGE, so the two can only be told apart by argument position.
     */
    public final static int      FAILURE           = 2;
    public final static int      SUCCESS           = 1;

    private HttpHelper           httpHelper        = new HttpHelper();
    /**
     * Receives every raw line the reader thread reads; it is built with this handler and the
     * connection handler.
     */
    private final ChatEventStreamParser messageDispatcher;
    /**
     * Volatile so that a reader thread's finally block, comparing itself with this field, sees a
     * thread assigned by a later readDataFromStream call made on another thread.
     */
    private volatile Thread      readServerMessage;
    /**
     * Raised inside the reader thread only after the BufferedReader exists, not when the thread
     * starts, and cleared by the current reader's cleanup or by close.
     */
    private AtomicBoolean		isReadServerMessageRunning	= new AtomicBoolean ( false ); // indicate if the thread is running

    private ChatManager          chatManager;
    ChatConnectionHandler chatConnectionHandler;



    public ChatEventHandler(final ChatManager chatManager, final ChatConnectionHandler chatConnectionHandler) {

        this.chatManager = chatManager;
        this.chatConnectionHandler = chatConnectionHandler;
        messageDispatcher = new ChatEventStreamParser(this, chatConnectionHandler);
    }

    /**
     * Starts one reader thread on the SSE client's input stream unless the running flag says one
     * is active. Each line read goes to messageDispatcher until the state becomes CLOSED, the
     * stream ends or reading fails. The thread's finally block then marks the connection
     * DISCONNECTED and closes the reader.
     */
    public void  readDataFromStream(){

        if (!isReadServerMessageRunning.get()) // if we don't have running read data thread we create one
        {
            readServerMessage = new Thread(new Runnable() {
                public void run() {

                    InputStream         in;
                    BufferedReader      reader = null;
                    String              line;

                    try {
                        in = chatConnectionHandler.getSseClient().getInputStream();

                        // InputStreamReader without a charset decodes with the platform default
                        // charset.
                        reader = new BufferedReader(new InputStreamReader(in));
                        isReadServerMessageRunning.set(true);
                        // The state is tested before each readLine, so no further line is
                        // dispatched once the state is CLOSED. A readLine that is already blocked
                        // returns only on data, end of stream or an exception.
                        while ((ChatConnectionHandler.getChatConnectionState() != ChatConnectionHandler.CLOSED ) && (line = reader.readLine()) != null){

                            LPMobileLog.d("<CHAT EVENT HANDLER> Receive new event from the server: " + line );
                            // Lines are passed on unparsed; blank lines and SSE field syntax are
                            // left to the parser.
                            messageDispatcher.line(line);
                        }

                    } catch (IOException e) {

                        // Read and dispatch failures are only logged; the thread then ends through
                        // the finally block below.
                        LPMobileLog.e(e);
                    } catch (Exception e) {
                        LPMobileLog.e(e);
                    }
                    finally
                    {
                        LPMobileLog.d("<CHAT EVENT HANDLER> Closing connection of read data from stream thread - chatConnectionHandler.getChatConnectionState() is: " + ChatConnectionHandler.getChatConnectionState());
                        // The state change and flag reset happen only if the reader was built;
                        // otherwise the flag was never raised. A reader that close() left behind
                        // changes neither once a newer reader has started.
                        if (reader != null)
                        {
                            try {
                                // DISCONNECTED is set before closing, even when the loop ended
                                // because of CLOSED.
                                if (readServerMessage == Thread.currentThread()) {
                                    ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.DISCONNECTED);
                                    isReadServerMessageRunning.set(false);
                                }
                                reader.close();
                            } catch (IOException e) {
                                // ignored while closing
                            }
                        }
                    }
                }
            });
            // The flag is still false until the new thread builds its reader, so it does not yet
            // block another start.
            readServerMessage.start();
        }


    }

    //This is the method that is being called whenever a chat connection starts
    public void onConnect() {
        // The chat domain fills the placeholder in CHAT_BASE_URL to give the endpoint for the
        // event POST.
        String chatBaseURL = String.format(HttpHelper.CHAT_BASE_URL, chatManager.getChatDomain());
        httpHelper.SendEventPostRequest(chatBaseURL);
    }

    //This is the method that is being called whenever a new message comes from the server on an open subscription channel
    public void onMessage(SSEInputEvent message) throws Exception {
        // The last event id is stored before the data is parsed, so it is recorded even when the
        // data is not valid JSON and the JSONObject constructor throws to the caller.
        LPMobileLog.d( "Handle " + message);
        chatConnectionHandler.setLastEventId(message.lastEventId);
        JSONObject reply = new JSONObject(message.data);
        // optString gives an empty string when type is missing, which reaches the final else and
        // is only logged.
        String type = reply.optString("type");
        if ("reintroed".equals(type)) {
            boolean success = reply.optBoolean("success");
            if (success){
                LPMobileLog.i("<CHAT SERVICE> Chat connection establish - Set chat connection to OPEN");
                ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.OPEN);
                // The intro response's cookie header is passed on as the secret token for the
                // capabilities request.
                sendCapabilities(chatConnectionHandler.getIntroChatResponse().getCookieHeader());
            }
            else {

                // optInt gives 0 when retry_after is missing, so a missing value reconnects with
                // 0; only a negative value such as -1 ends the chat.
                int     retryAfter = reply.optInt("retry_after");
                if( retryAfter > -1){

                    chatManager.chatReconnect(retryAfter);
                }
                else{
                    chatManager.agentEndChat();
                }
            }
        } else if ("advisory".equals(type)) {

            String action = reply.optString("action");
            if ("queued".equals(action)) {
                // not handled
            } else if ("connected".equals(action)) {
                chatManager.chatConnected();
            } else if ("cursor_start".equals(action)) {
                // not handled
            } else if ("typing_start".equals(action)) {
                chatManager.showAgentTypingStarted();
            } else if ("cursor_stop".equals(action)) {
                // not handled
            } else if ("engagement_started".equals(action)) {
                LPMobileLog.i("Got event of chat started from the server");
            } else if ("notification".equals(action)) {
                if (reply.has("data")) {
                    // A data value that is not a JSON object makes this cast throw, which leaves
                    // onMessage.
                    JSONObject data = (JSONObject) reply.get("data");
                    if (data.has("message")) {
                        chatManager.showAdvisory(data.getString("message"));
                    }
                }
            } else {
                LPMobileLog.d( "Unhandled network traffic: " + type);
            }

        } else if ("permission".equals(type)) {
            // Screenshot permissions are dropped silently; other assets are only logged.
            if (!"screenshot".equals(reply.optString("asset"))) {
                LPMobileLog.d( "Unhandled network traffic: " + type);
            }
        } else if ("line".equals(type)) {
            String source = reply.optString("source");
            // Lines from any source other than agent are dropped.
            if ("agent".equals(source)) {
                chatManager.receiveChatMessage(reply.optString("text"), reply.optString("sender_name"),reply.optString("line_id"));
            }
        } else if ("screen_cursor".equals(type) || "screen_click".equals(type)) {
            // We dont handle these events
        } else if ("engagement_info".equals(type)) {
            // getString throws if engagement_id is absent, unlike the opt lookups used elsewhere.
            chatManager.setSessionID(reply.getString("engagement_id"));
        } else if ("outro".equals(type)) {
            chatManager.agentEndChat();

        } else if ("dispatch_error".equals(type)) {
            chatManager.chatConnectionFailed();
        } else if ("survey".equals(type)) {

            String offline = reply.optString("offline");
            // optString never returns null here, so this is in effect a non-empty test: any value,
            // even "false", counts as offline.
            if(offline != null && !offline.isEmpty()){
                LPMobileVisit visit = VisitService.getCurrentVisit();
                if(visit != null ){
                    visit.forgetSkills();
                    VisitService.updateTabState();
                }
                chatManager.receiveLeaveMessage();
            }
            // Logged for every survey event, whether or not the offline branch ran.
            LPMobileLog.d("survey type request:");

        } else {
            LPMobileLog.d( "Unhandled network traffic: " + type);
        }
    }

    public void onError(Throwable t) {
        LPMobileLog.e(t);
    }

    /**
     * Sends the end-of-chat request to outro with the engagement id passed in, not the one in the
     * intro response. After the base success or error handling, the callback, when given, receives
     * true or false.
     */
    public void sendLogout(String secretToken, final String engagementId, final LPMobileEndChatCallback callback){

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return  "outro/" +engagementId;
            }

            @Override
            public void doOnSuccess(){
                super.doOnSuccess();
                if(callback != null)
                    callback.handle(true);
            }

            @Override
            public void doOnError(){
                super.doOnError();
                if(callback != null)
                    callback.handle(false);
            }
        });


    }
    public void sendLine(ChatEntry chatEntry, String secretToken) {

        try
        {
            // The body is built here, once, before the event is handed to HttpHelper; if building
            // fails nothing is sent and the error is only logged.
            String postBody = JsonGenerator.generateChatLineRequest(chatEntry.getText());
            httpHelper.addNewEvent(new ChatEvent(postBody, secretToken) {
                @Override
                public String getUrl() {
                    // The engagement id is read when getUrl is called, not when sendLine runs.
                    return "line/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
                }
            });
        }
        catch (JSONException e)
        {
            LPMobileLog.e(e);
        }


    }

    /**
     * Posts a fixed typing_start action to the advisory endpoint; sendTypeStop, sendChatUp and
     * sendChatDown differ only in the action string.
     */
    public void sendTypeStart(String secretToken) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "advisory/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                return "{\"action\":\"typing_start\"}";
            }

        });
    }

    public void sendTypeStop(String secretToken) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "advisory/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                return "{\"action\":\"typing_stop\"}";
            }

        });
    }

    public void sendChatUp(String secretToken){
        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "advisory/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                return  "{\"action\":\"chat_up\"}";
            }

        });
    }
    public void sendChatDown(String secretToken){

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "advisory/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                return  "{\"action\":\"chat_down\"}";
            }

        });
    }

    /**
     * Requests the chat history for the engagement. The body lists the one address, for example
     * {"email_addresses":["a@b"]}, and is null when the email is null or empty.
     */
    public void sendChatHistory(final String email, String secretToken){

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "chat_history/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                if(email != null && !email.isEmpty()){
                    return  new JSONObject().put("email_addresses", new JSONArray().put(email)).toString();
                }
                return null;
            }

        });
    }


    /**
     * Posts feedback to the engagement. The outcome is reported through metaNetworkActivity with
     * NET_LEAVE_MESSAGE, and these overrides do not call the base success or error hooks.
     */
    public void sendLeaveMessage(final String email, final String message, String secretToken){

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "feedback/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                String postBody = null;
                try
                {
                    JSONObject betaJson = new JSONObject();
                    betaJson.put("type", "feedback");
                    // A null email leaves email_address out of the body rather than sending a null
                    // value.
                    if(email != null){
                        betaJson.put("email_address", email);
                    }
                    betaJson.put("message", message);
                    postBody = betaJson.toString();
                }
                catch (JSONException e)
                {
                    LPMobileLog.e(e);
                    // Failure is reported while the body is built, and getPostBody then returns
                    // null.
                    chatManager.metaNetworkActivity(NET_LEAVE_MESSAGE, FAILURE);
                }

                return postBody;
            }

            @Override
            public void doOnSuccess(){
                chatManager.metaNetworkActivity(NET_LEAVE_MESSAGE, SUCCESS);
            }

            @Override
            public void doOnError(){
                chatManager.metaNetworkActivity(NET_LEAVE_MESSAGE, FAILURE);
            }

        });
    }

    /**
     * Sent from onMessage once a reintroed event reports success; outcomes are only logged after
     * the base hooks run.
     */
    public void sendCapabilities(String secretToken) {

        httpHelper.addNewEvent(new ChatEvent(secretToken) {
            @Override
            public String getUrl() {
                return "capabilities/" + chatConnectionHandler.getIntroChatResponse().getEngagementId();
            }

            @Override
            public String getPostBody() throws JSONException {
                return JsonGenerator.generateCapabilitiesRequest();
            }

            @Override
            public void doOnSuccess(){
                super.doOnSuccess();
                LPMobileLog.d("doOnSuccess sendCapabilities");
            }

            @Override
            public void doOnError(){
                super.doOnError();
                LPMobileLog.d("doOnError sendCapabilities");
            }
        });


    }


    /**
     * Shuts down the HttpHelper first, then releases the reader without touching the connection
     * state. If no newer reader has started, the old thread still matches readServerMessage when
     * it ends, so it sets DISCONNECTED and clears the flag itself.
     */
    public void close(){

        httpHelper.shutdown();
        if (readServerMessage != null){

            // Interrupting a thread does not unblock a stream read. The reader exits on CLOSED,
            // end of stream or an I/O error.
            readServerMessage.interrupt();
            // The flag is cleared at once, so a later readDataFromStream may start a new reader
            // before the old one has finished; the old one then leaves the state and flag alone.
            isReadServerMessageRunning.set(false);
        }
    }
}
