/*
 * Opens and keeps up a chat's server-sent-events connection. createChatConnection first POSTs an
 * intro request to the chat domain, which yields an IntroChatResponse with the SSE URL, engagement
 * id and cookie. It then opens an HTTPS POST to that URL with Last-Event-Id and the cookie, and
 * hands reading to ChatEventHandler. The connection state is a static int shared by all instances.
 * HttpHelper checks it through isChatDisconnected, and setChatConnectionState also pushes it to
 * the chat window. reconnect reuses the stored intro response. close stops reconnect-on-close, and
 * endChatRequest drops the intro response and closes on a background thread.
 */
package com.evdedex.mobile.android.networking.chat;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.json.JsonParser;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.networking.ConnectionHandler;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.BasicManagedEntity;
import org.json.JSONException;

public class ChatConnectionHandler implements ConnectionHandler  {
	/**
	 * Built in the constructor with this handler; it receives onConnect and reads the opened
	 * stream.
	 */
	private final ChatEventHandler chatEventHandler;
	/**
	 * The current SSE connection, or null when none is held; createChatConnection does nothing
	 * while it is set.
	 */
	private HttpsURLConnection sseClient;
	
    /**
     * Ensures that only one reconnect runs at a time.
     */
    private AtomicBoolean reconnecting = new AtomicBoolean(Boolean.FALSE);
    /**
     * Cleared by close(), which stops clientClosed from reconnecting.
     */
    private boolean reconnectOnClose = true;
    public static final long DEFAULT_RECONNECTION_TIME_MILLIS = 2000L;
    private long reconnectionTimeMillis = DEFAULT_RECONNECTION_TIME_MILLIS;
    /**
     * Static, so the id is shared across handler instances; it is "0" until setLastEventId is
     * called.
     */
    private static String lastEventId = "0";
    public static final String SECRET_TOKEN_COOKIE_HEADER_NAME = "Cookie";

    public static final int CONNECTING = 0;
    public static final int OPEN       = 1;
    public static final int CLOSED     = 2;
    public static final int DISCONNECTED = 3;
    public static final int FAILED     = 4;
    /**
     * A static int starts at 0, which is CONNECTING, so isChatDisconnected is true until the state
     * becomes OPEN.
     */
    private static int chatConnectionState;

    private ChatManager chatManager;
    private IntroChatResponse introChatResponse;
	
	/**
	 * Time in milliseconds of the last chatConnected call; it is set to -1 after a failure.
	 */
	long connectedAt;
		
	public ChatConnectionHandler(final ChatManager chatManager) {
	    this.chatManager = chatManager;
        chatEventHandler = new ChatEventHandler(this.chatManager, this);
        this.chatManager.registerConnectionHandler(this);
	}
	
	
	public void createChatConnection(final LPMobileEnvironment mobileEnvironment,
            final Map<String, Object> contextMap, String linesId) {
	    boolean result = false;
	    if(sseClient == null) {
	        // A new chat reconnects on close again, after an earlier chat's close() turned it off.
	        reconnectOnClose = true;
	        //send intro request 
	        if (NetworkConnectionHandler.getInstance().isOnline()) {
	            // The intro request is sent only when no response is held; endChatRequest clears
	            // the response so that the next chat fetches a new one.
	            if (introChatResponse==null) {
	                introChatResponse = sendIntroRequest(mobileEnvironment, contextMap, linesId);
	            }
	            //send SSE connect request
	            result = openSseChatConnection();
	        }
	        if (result) {
	            chatConnected();
	        }
	        else {
	            chatConnectionFailed();
                  }
	    }
	}
	
    /**
     * Returns null on a non-200 status, an exception, an empty body or a non-BasicManagedEntity
     * body. The last two cases do not mark failure here, but openSseChatConnection then returns
     * false on the null response.
     */
    private IntroChatResponse sendIntroRequest(final LPMobileEnvironment mobileEnvironment,
                    final Map<String, Object> contextMap, String linesId) {
       
        IntroChatResponse introChatResponse = null;
        
        try {
            
            String postBody = JsonGenerator.generateVisitRequest(mobileEnvironment, contextMap, linesId);
            HttpResponse response = HttpHelper.sendPostRequest(String.format(HttpHelper.CHAT_BASE_URL, chatManager.getChatDomain()),
                    "intro/", postBody, null);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                
                LPMobileLog.e("<CHAT RESPONSE - sendIntroRequest> Failed HTTP; status:" + response.getStatusLine());
                chatConnectionFailed();
            } else {
                if (response.getEntity() instanceof BasicManagedEntity) {
                    BasicManagedEntity entity = (BasicManagedEntity) response.getEntity();
                    StringBuffer content = getBodyContent(entity);
                    
                    if (content.length() > 0) {
                        introChatResponse = JsonParser.parseIntroResponse(content.toString());

                        // Only the first set-cookie value is kept; it is later sent as the Cookie
                        // header on the SSE POST.
                        Header[] cookieHeaders = response.getHeaders("set-cookie");
                        if (cookieHeaders != null && cookieHeaders.length > 0) {
                            introChatResponse.setCookieHeader(cookieHeaders[0].getValue());
                        }
                        
                        LPMobileLog.d("<CHAT RESPONSE - sendIntroRequest> intro Response is: " + introChatResponse.toString());
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        } catch (JSONException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        } catch (ClientProtocolException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        } catch (IOException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        }
        return introChatResponse;
    }
    
    private boolean openSseChatConnection() {
        boolean result = false;
        if (introChatResponse==null) {
            return result;
        }
        //send SSE connect request
        String clientURL = introChatResponse.getSseURL() + introChatResponse.getEngagementId();
        LPMobileLog.d("<CHAT REQUEST - sendIntroRequest> SSE connect request - URI: " + clientURL);
        
        // An earlier connection is released before it is replaced, so that a failure below leaves
        // none behind.
        if (sseClient != null) {
            sseClient.disconnect();
            sseClient = null;
        }
        try {
            URL urlObj = new URL(clientURL);
            sseClient = (HttpsURLConnection) urlObj.openConnection();
            // Sends the stored event id so the stream can resume after the last event received.
            sseClient.setRequestProperty("Last-Event-Id", getLastEventId());

        } catch (IOException e) {
            chatConnectionFailed();
            LPMobileLog.e(e);
        }
        if(sseClient != null) {
            //send POST request to open connection
            result = sseConnectToServer();
        }
        return result;
    }
	
    public void chatConnected() {
        // Records the connect time, then lets the event handler react.
        connectedAt = System.currentTimeMillis();
        chatEventHandler.onConnect();
     }

    public void chatConnectionFailed() {
        LPMobileLog.d("Failed to open chat connection to server");
        connectedAt = -1;
            // The field is set to DISCONNECTED and then overwritten with FAILED by the setter, so
            // FAILED is the final state and the only one pushed to the chat window.
            chatConnectionState = DISCONNECTED;
            ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.FAILED);
    }
	
	
	public static boolean isChatDisconnected() {
		// True for every state except OPEN, including CONNECTING.
		return chatConnectionState != OPEN;
	}
	
	
	/**
	 * Reads the body as UTF-8 text.
	 */
	private static StringBuffer getBodyContent(BasicManagedEntity basicManagedEntity) throws IOException {
		Reader iStream = new InputStreamReader(basicManagedEntity.getContent(), "UTF-8");
		int c;
		StringBuffer content = new StringBuffer();
		
		// Reads one character at a time until read returns -1; an empty body gives a buffer of
		// length 0.
		c = iStream.read();
		while (c != -1) {
			content.append((char)c);
			c = iStream.read();
		}
		return content;
	}

	private boolean sseConnectToServer() {
		boolean result = false;
		// The state is CONNECTING while the POST is sent. After a successful send, reading starts
		// and true is returned.
		chatConnectionState = CONNECTING;

		LPMobileLog.d("EventSource connect - SSE Connecting to URL: " + sseClient.getURL());
		
		if (sendSSEPostRequest()) {
		    chatEventHandler.readDataFromStream();
		    result = true;
	}
	    else {
            LPMobileLog.e("Failed to initiate chat, Failed to open connection to the server");
            // The failed connection is dropped, so a later createChatConnection tries again.
            sseClient.disconnect();
            sseClient = null;
            chatConnectionFailed();
	    }
		return result;
	}

	/**
	 * With no connection, clientClosed may start a reconnect and false is returned. Otherwise the
	 * request is configured as a POST with output enabled, and an empty body is written. The
	 * result is true once the write and flush succeed.
	 */
	private boolean sendSSEPostRequest() {
		boolean result = false;
	    DataOutputStream writer = null;
		try {
			if (sseClient == null) {
	            clientClosed();
				return false;
			}

			sseClient.setRequestMethod("POST");
			
            String cookieHeader = introChatResponse.getCookieHeader();
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                sseClient.setRequestProperty(SECRET_TOKEN_COOKIE_HEADER_NAME, cookieHeader);
            }
			
			sseClient.setUseCaches(false);
			sseClient.setDoInput(true);
			sseClient.setDoOutput(true);

			// getOutputStream opens the connection, so an unreachable server raises IOException
			// here.
			writer = new DataOutputStream(sseClient.getOutputStream());

			String postData = "";

			writer.writeBytes(postData);
			writer.flush();
			result = true;
		} catch (ProtocolException e) {
			LPMobileLog.e(e);
		} catch (IOException e) {
		    LPMobileLog.e(e);
		}
		finally {
	        if (writer != null) {
	            try {
	                LPMobileLog.d("End open SSE stream to the server - success = " + result);
	                writer.close();
	            } catch (IOException e) {
	                // ignore     
	            }
	        }
		}
		return result;
	}
	

	public void clientClosed() {
		LPMobileLog.d("SSE client to the server was not initialized or close  - try to reconnect the the server");
	    if(reconnectOnClose) {
	        reconnect();
	    }
	}
	

    /**
     * Close reader and http client
     */
    public void close() {
        // The flag is cleared before closing, so any clientClosed that the close triggers does not
        // reconnect.
        reconnectOnClose = false;
        chatEventHandler.close();
        if (sseClient != null) {
            sseClient.disconnect();
            sseClient = null; 
        }
    }

    /**
     * Reopen the SSE connection unless a reconnect is already running or the network is offline
     */
    public void reconnect() {
        // Checked and set in one step, so of two threads arriving together only one goes on.
        if ((!NetworkConnectionHandler.getInstance().isOnline()) || !reconnecting.compareAndSet(false, true)) {
            return;
        }
        // The finally block resets the guard even if opening throws, so later reconnects are not
        // blocked.
        try {
            //send SSE connect request
            boolean result = openSseChatConnection();

            if (result) {
                chatConnected();
            }
            else {
                chatConnectionFailed();
            }
        } finally {
            reconnecting.set(false);
        }
    }
    
	/**
	 * Drop the intro response and close the chat connection on a background thread
	 */
	public void endChatRequest() {
		// The intro response is cleared at once on the caller's thread. The close, and then the
		// CLOSED state, happen afterwards on the new thread.
		introChatResponse = null;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				close();
				chatConnectionState = CLOSED;
			}
		});
		thread.start();
	}

    @Override
    public void setReconnectionTimeMillis(long reconnectionTimeMillis) {
        this.reconnectionTimeMillis = reconnectionTimeMillis;
    }
    
    @Override
    public void setLastEventId(String lastEventId) {
        // Writes the static field, so the id is shared by every instance.
        ChatConnectionHandler.lastEventId = lastEventId;
    }


    public String getLastEventId() {
        return lastEventId;
    }


    public ChatEventHandler getChatEventHandler() {
        return chatEventHandler;
    }


    public HttpsURLConnection getSseClient() {
        return sseClient;
    }


    public static int getChatConnectionState() {
        return chatConnectionState;
    }


    /**
     * Updates the shared state and, when a chat service and its window manager exist, sets the
     * window's socket state to the same value.
     */
    public static void setChatConnectionState(int chatConnectionState) {
        ChatConnectionHandler.chatConnectionState = chatConnectionState;
        
        ChatService chatService = ChatServiceFactory.getInstance().getChatService(null);
       if(chatService != null && chatService.getChatWindowManage() != null) {
           chatService.getChatWindowManage().setSocketState(ChatConnectionHandler.chatConnectionState);
       }
        
    }

    public IntroChatResponse getIntroChatResponse() {
        return introChatResponse;
    }
}
