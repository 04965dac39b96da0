package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatEventHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.ChatAlertActivity;

import java.util.List;

/**
 * Utility that manage the support session UI
 *
 */
public class ChatWindowManage
{
    private RelativeLayout supportUIWrapper;
    private Activity activity;
    private Context context;
    private ChatManager chatManager;
    private View activeSupportView;
    private RelativeLayout layout;
    private volatile boolean isTyping;
    private ScreenSharingAnimation screenSharingAnimation;

    /**
     * Creates instance of the window manager
     * 
     * @param activity UI activity reference
     * @param chatManager chat manager reference
     */
    public ChatWindowManage(Activity activity, ChatManager chatManager)
    {
        // Keeps the activity for dialogs, finish() and addContentView; the application context is
        // used only when constructing the chat view.
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.chatManager = chatManager;
        // Registers this instance with the chat manager while it is still being constructed, so
        // the manager may call back before the caller has the reference.
        chatManager.registerWindowManager(this);
    }
    
    /**
     * 	Shows the support UI
     */
    private void showSupportUI() 
    {   
        LPMobileLog.d("ChatWindowManage show support UI; wrapper=" + supportUIWrapper);
        
        // When offline, no chat view is built or raised. The user gets the start-failed alert
        // instead, and dismissing it tears the UI down through removeSupportUI.
        if( NetworkConnectionHandler.getInstance().isOnline() )
        { 		    	 	        	
            StateHandler.setAutoRestartChatActivity(true);
            // A non-null wrapper means the view was already built on an earlier call, for example
            // from onResume. It is brought forward and resized rather than added a second time.
            if ( supportUIWrapper != null ) 
            {
                supportUIWrapper.bringToFront();
                ((MainChatWindow)activeSupportView).resizeChatScreen();
            }
            else 
            {		        	
                // The chat view is an anonymous subclass so that its send, typing, hide and end
                // actions go through this manager and its chat manager.
                MainChatWindow supportUI = new MainChatWindow(this, activity, context) 
                {	        		
                    @Override
                    protected void endSession()
                    {
                        endSession(null);
                    }
                    
                    /**
                     * 	Handles the end session logic.
                     * 	This method is inherited from MainChatWindow.
                     */
                    @Override
                    protected void endSession(LPMobileEndChatCallback callback)
                    {

                        LPMobileLog.d("In MainChatWindow - Start end chat session process");
                        // The logout is sent before the pending text is cleared and the service is
                        // ended, so the callback is handed over while the service is still
                        // running.
                        chatManager.sendLogout(callback);
                        chatManager.setTextInProgress("");
                        chatManager.endChatService();
                        // Ends by finishing the activity, so nothing placed after this call in the
                        // same flow can rely on the chat window still being there.
                        removeSupportUI();

                        LPMobileLog.d("In MainChatWindow - End chat session process");
                    }
                    
                    @Override
                    public void hideChat() 
                    {
                        LPMobileLog.d("In MainChatWindow - hide chat");
                        removeSupportUI();
                        // An empty history means no message was ever exchanged. Unless the chat
                        // has already ended, hiding drops the connection and resets the lifecycle,
                        // rather than keeping an idle session open in the background.
                        if (getChatHistory().size() == 0  && StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.CHAT_ENDED) 
                        {
                            LPMobileLog.d("On hideChat - chat history is empty, close chat connection");
                            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
                            chatManager.endChatService();
                        }
                    }
                    
                    /**
                     * 	Handles the UI user request to send a message.
                     * 	This method is inherited from MainChatWindow.
                     */
                    @Override
                    protected boolean sendText(String text) 
                    {		
                        return sendVisitorText(text);
                    } 
                    
                    /**
                     * 	Handles the UI user is typing event.
                     * 	This method is inherited from MainChatWindow.
                     */
                    @Override
                    protected void visitorTyping() 
                    {	                   	          
                        sendVisitorTyping();
                    }	
                    
                    /**
                     * 	Handles the UI user request to send a leave message.
                     * 	This method is inherited from MainChatWindow.
                     */
                    @Override
                    protected void sendLeaveMessage(String email, String msg)
                    {	                   
                        LPMobileLog.d("In MainChatWindow - send leave message to offline operator with email: " + email + ", msg: " + msg);
                        chatManager.sendLeaveMessage(email, msg);
                    }

                    @Override
                    protected void sendEmailChatRequest(String email) 
                    {
                        LPMobileLog.d("In MainChatWindow - send transcript request with email: " + email);
                        chatManager.sendEmailChatRequest(email);
                    }
                };  
                // Only the view's padding is cleared here. The wrapper sizes it to fill itself.
                supportUI.setPadding(0, 0, 0, 0);
                			
                Display display = activity.getWindowManager().getDefaultDisplay();


                supportUIWrapper = new RelativeLayout(activity);	                			       
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                supportUIWrapper.addView(supportUI, params);
                // Layout transitions are turned off on both the wrapper and the chat view, so
                // layout changes are applied at once and not animated.
                supportUIWrapper.setLayoutTransition(null);
                supportUI.setLayoutTransition(null);
                activeSupportView = supportUI;
                LPMobileLog.d("Showing supportUI wrapper");
                // The wrapper's width is fixed to the display width at creation time and the
                // height fills the parent. Later size changes are handled by resizeChatScreen when
                // the existing wrapper is reused.
                LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                        display.getWidth(),ViewGroup.LayoutParams.MATCH_PARENT);
                activity.addContentView(supportUIWrapper, wrapperParams);
            }		        	    	
        }
        else
        {
            // Marked as an overlay before the alert appears, so the rest of the app treats the
            // dialog as an active chat overlay.
            StateHandler.setOverlayActivityUp(true);
            popupInfoDialogChatConnectionFailed(LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatStartFailedAlertBodyStr"), LocalizedStringsHandler.getStringMsg("ChatAlertView.NetworkDisconnectAlertTitleStr"));
        }
    }  
    
    /**
     * 	Removes the support UI window.
     */
    protected void removeSupportUI() {
        // The wrapper is hidden, not removed from its parent, and then the reference is dropped.
        // After this, isChatWindowShow returns false and the next showSupportUI builds a fresh
        // view.
        if (supportUIWrapper != null) {
            ViewGroup parent = (ViewGroup)supportUIWrapper.getParent();
            if (parent != null) {
                supportUIWrapper.setVisibility(View.INVISIBLE);
            }
            supportUIWrapper = null;
        }
        LPMobileLog.i("<CHAT SERVICE> Close chat window UI - chat history contains " + chatManager.getChatHistory().size() + " messages");

        // Resetting these flags stops the chat activity from being restarted automatically after
        // it finishes below. The activity is finished even when there was no wrapper.
        StateHandler.setOverlayActivityUp(false);
        StateHandler.setChatWindowActivity(StateHandler.ActivityState.DESTROY);
        StateHandler.setAutoRestartChatActivity(false);
        activity.finish(); 	    
    }

    /**
     * 	Handles the user request to send a message back to the agent.
     * 	@param text text to be Sent.
     */
    protected boolean sendVisitorText(String text)
    {
        boolean sent = false;
        // The input box is cleared and a local user entry is added only when the chat manager
        // accepts the message. On false, the typed text stays so it can be sent again.
        if( chatManager.sendChatMessage( text ) )
        {
            // A successful send also ends the typing indicator, so the agent does not keep seeing
            // "typing" after the message arrives.
            chatManager.sendStopTyping();
            isTyping = false;

            if(activeSupportView instanceof MainChatWindow)
            {
                ((MainChatWindow)activeSupportView).clearSendText();
                ChatEntry chatEntry = new ChatEntry(text , ChatEntry.FROM_USER_MSG);
                ((MainChatWindow)activeSupportView).addChatEntry(chatEntry);
            }
            sent = true;
        }
        return sent;
    }

    /**
     * 	Handles the user is typing event.
     */
    protected void sendVisitorTyping()
    {	
        chatManager.sendStartTyping();            	              
        isTyping = true;	                
    }


    /**
     * Starts the chat session. 
     */
    public void beginSession() 
    {
        LPMobileLog.d("ChatWindowManage: Begin Session");
        showSupportUI();		    	
    }
    
    /**
     * onResume (live activity resume).
     */
    public void onResume() 
    {
        showSupportUI();
    }
    
    /**
     * Handles the chat session end request without alerting the client.
     * This method is used by the application logic in case of visitor logout action.
     * @param callback object that communicate chat service response 
     */
    public void endChatSessionNoAlert(LPMobileEndChatCallback callback)
    {	    			
        LPMobileLog.d("End chat session Without alert to the client");
        // Ending without an alert needs a built chat view and a live network. Otherwise the
        // callback gets false at once, and the callback must not be null.
        if(activeSupportView != null && activeSupportView instanceof MainChatWindow && NetworkConnectionHandler.getInstance().isOnline())
        {
            ((MainChatWindow)activeSupportView).endSession(callback);
        }
        else
        {
            LPMobileLog.d("Failed to end chat session without alert - chat was not initialized");
            callback.handle(false);
        }
    }
 
 
    /**
     * Sets the socket state UI indication.
     * @param state socket state
     */    
    public void setSocketState(int state)
    {
        // OPEN re-enables sending, FAILED means the connection failed
        if( state == ChatConnectionHandler.OPEN && activeSupportView instanceof MainChatWindow )
        {
            ((MainChatWindow)activeSupportView).enableSendButton();
        }
        // Codes other than OPEN and FAILED are ignored here.
        if(state == ChatConnectionHandler.FAILED)
        {
            onChatConnectionFailed();
        }
    }

    /**
     * Add new message when agent text was received. 
     * @param chatEntry
     */    
    public void addNewAgentLine(ChatEntry chatEntry)
    {
        if(activeSupportView instanceof MainChatWindow)
        {
            ((MainChatWindow)activeSupportView).addChatEntry(chatEntry);
        }
        // The entry is added to the view before the notification routing, so the history stays
        // current even when the window is not shown.
        ChatService chatService = ChatServiceFactory.getInstance().getChatService(activity);
        if (ApplicationLifecycleHandler.isApplicationDestroyed())
        {
            LPMobileLog.d("Add new chat line from " + chatEntry.getFrom() + " - " +chatEntry.getText() + " (Application in destroyed)");
            chatService.createNewMsgNotification();
        }
        else if (ApplicationLifecycleHandler.isAppForeground() && chatService.getChatMainActivity().activityState.get() < ChatMainActivity.STATE_UP)
        {
            LPMobileLog.d("Add new chat line from " + chatEntry.getFrom() + " - " +chatEntry.getText() + " (chat is suspended)");
            StateHandler.setOverlayActivityUp(true);
            chatService.resumeChatSession();
        }
        else if (ApplicationLifecycleHandler.isAppForeground())
        {
            LPMobileLog.d("Add new chat line from " + chatEntry.getFrom() + " - " +chatEntry.getText() + " (chat is up)");
        }
        else if (!ApplicationLifecycleHandler.isAppForeground())
        {
            LPMobileLog.d("Add new chat line from " + chatEntry.getFrom() + " - " +chatEntry.getText() + " (Application in background)");
            chatService.createNewMsgNotification();
        }
        else
        {
            LPMobileLog.d("Add new chat line from " + chatEntry.getFrom() + " - " +chatEntry.getText() + " (Application destroyed - Do Nothing)");
        }
    }
    
    /**
     * 	Handles the leave message event.
     */   
    public void onLeaveMessageEvent() {
        if(activeSupportView instanceof MainChatWindow)
        {
            VisitService.getTabOverlayHandler().handleTab();
            ((MainChatWindow)activeSupportView).showLeaveMessageView(getLastChatLine());
        }	    	
    }
    
    /**
     * Returns the text of the most recent entry, or an empty string when the history is null or
     * empty.
     */
    private String getLastChatLine()
    {
        String msg = "";
        List<ChatEntry> chatHistory = getChatHistory();
        if(chatHistory != null && chatHistory.size() >= 1)
        {
            msg = chatHistory.get(chatHistory.size() - 1).getText();
        }
        return msg;
    }
 
    /**
     * Handles the chat session end <b>INTERNAL</b> event.
     * 	This event could be triggered by the server.
     */
    public void onSessionEnd() 
    {
        LPMobileLog.d("Handle onSessionEnd - close chat if up before popup");
        ChatService chatService = ChatServiceFactory.getInstance().getChatService(activity);
        // In the foreground, the chat UI is closed and an alert activity is started. In the
        // background, a notification is posted instead. Once the application is destroyed, nothing
        // is shown.
        if (ApplicationLifecycleHandler.isAppForeground())
        {
            LPMobileLog.i("Handle onSessionEnd popup - chat window suspended");
            closeChatUIBeforeAlert();
            startChatAlertActivity();
        }
        else if (!ApplicationLifecycleHandler.isAppForeground() && !ApplicationLifecycleHandler.isApplicationDestroyed())
        {
            LPMobileLog.i("Handle onSessionEnd popup - Application in background, show notification)");
            closeChatUIBeforeAlert();
            chatService.createEndChatNotification();
        }
        else
        {
            LPMobileLog.i("Handle onSessionEnd popup - Application destroyed - Do Nothing");
        }
    }
    
    /**
     * Handles the network disconnect event.
     * 	This event could be triggered by the connectivity manager.
     */
    public void onNetworkDisconnect() {
        // The lifecycle is set before the branches, so every path records the disconnect. Only the
        // destroyed path then resets it to NOT_IN_CHAT.
        StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NETWORK_DISCONNECTED);
        if (ApplicationLifecycleHandler.isAppForeground())
        {
            LPMobileLog.d("Handle onNetworkDisconnect popup");
            closeChatUIBeforeAlert();
            startChatAlertActivity();
        }
        else if (!ApplicationLifecycleHandler.isAppForeground() && !ApplicationLifecycleHandler.isApplicationDestroyed())
        {
            LPMobileLog.d("Handle onNetworkDisconnect popup - Application in background, show notification)");           
            if (isChatWindowShow())
                activity.finish();               
            ChatServiceFactory.getInstance().getChatService(activity).createNetworkDisconnectNotification();
        }
        else{
            LPMobileLog.d("Handle onNetworkDisconnect - chat window destroy - Do Nothing");
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
        }
    }
    
    /**
     * Handles the chat connection failed event.
     */
    public void onChatConnectionFailed() 
    {
        StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
        // The in-window dialog is used only when the chat view is visible and the app is in the
        // foreground. Other live cases fall back to the separate alert activity.
        if ( isChatWindowShow() && ApplicationLifecycleHandler.isAppForeground()) 
        {
            StateHandler.setOverlayActivityUp(true);
            LPMobileLog.d("Handle onChatConnectionFailed popup - chat window up"); 
            popupInfoDialogChatConnectionFailed(LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatStartFailedAlertBodyStr"), LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatErrorAlertTitleStr")); 
        }
        else if(ApplicationLifecycleHandler.isApplicationDestroyed())
        {
            LPMobileLog.d("Handle onChatConnectionFailed popup - chat window destroy"); 
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
        }
        else
        {
            LPMobileLog.d("Handle onChatConnectionFailed popup - chat window suspended");
            StateHandler.setOverlayActivityUp(true);
            startChatAlertActivity();
        }	    	
    }
    
    /**
     * The view is hidden on the UI thread, but finish() is called right away without waiting for
     * that to run. Both hideChat and the caller then finish the activity.
     */
    private void closeChatUIBeforeAlert()
    {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(activeSupportView != null)
                {
                    ((MainChatWindow)activeSupportView).hideChat();
                }
            }
        });
        activity.finish();
    }
    
    /**
     * Retrieves the chat history.
     * @return the chat history entry list 
     */
    public List<ChatEntry> getChatHistory()
    {
        return chatManager.getChatHistory();
    }	    
    
    /**
     * Sets the pending text message.
     * 	This text message will presented in the text box when running the chat UI.
     *  @param text pending message
     */
    public void setTextInProgress(String text)
    {
        chatManager.setTextInProgress(text);
    }
    
    /**
     * Retrieves the pending text message. 
     * 	This text message will be presented in the text box when running the chat UI.
     *  @return pending message
     */
    public String getTextInProgress()
    {
        return chatManager.getTextInProgress();
    }	
    
    /**
     * 	Shows the advisory message.
     * 	@param text advisory message text.
     */        
    public void showAdvisory(String text) 
    {
        if(activeSupportView instanceof MainChatWindow)
        {
            ((MainChatWindow)activeSupportView).showNotification(text);
        }
    }			    

    
    /**
     * 	Shows the agent typing message.
     */     
    public void showAgentTypingStarted()
    {    	    		
        if(activeSupportView instanceof MainChatWindow && ApplicationLifecycleHandler.isAppForeground())
        {
            ((MainChatWindow)activeSupportView).showNotification(LocalizedStringsHandler.getStringMsg("ChatView.AgentTypingNotificationStr"));
        }	    		
    }
    
    /**
     * Start ChatAlertActivity
     */
    public void startChatAlertActivity() 
    {
        Intent intent = new Intent(activity.getApplicationContext(), ChatAlertActivity.class); 
        intent.setAction(Intent.ACTION_MAIN);
        // SINGLE_TOP with CLEAR_TOP reuses an existing alert activity rather than stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Overlay and pending-alert flags are set before the launch, so state checks made while
        // the alert starts already see it.
        StateHandler.setOverlayActivityUp(true);
        StateHandler.setChatAlertPending(true);
        VisitService.getTabOverlayHandler().handleTab();
        activity.startActivity(intent);
    }
    
    /**
     * 	Show metapage notification.
     * 	@param call - the triggered meta page number.
     * 	@param result - the operation result.
     */    
    public void metaNetworkActivity(int call, int result) {
        // Only the leave-message result produces a popup. Other calls are ignored.
        switch(call) {
        case ChatEventHandler.NET_LEAVE_MESSAGE:
            showNetworkResult(result, LocalizedStringsHandler.getStringMsg("LeaveMessageView.SuccessAlertTitleStr"), LocalizedStringsHandler.getStringMsg("LeaveMessageView.SuccessAlertBodyStr"), LocalizedStringsHandler.getStringMsg("LeaveMessageView.FailedToSendStr"));
            break;
        }
    }
    
    /**
     * 	Show network result pop-up message.
     * 	@param result the result type.
     * 	@param title - the message title.
     * 	@param successMessage - the message to show in case of success.
     * 	@param failMessage - the message to show in case of failure.
     */    
    private void showNetworkResult(int result, String title, String successMessage, String failMessage) 
    {
        // SUCCESS shows the success text and FAILURE shows the failure text. Any other result,
        // or a null text, shows nothing.
        switch(result) {
        case ChatEventHandler.SUCCESS:
            if (successMessage != null) {
                popupInfoDialog(title, successMessage);
            }
            break;
        case ChatEventHandler.FAILURE:
            if (failMessage != null) {
                popupInfoDialog(title, failMessage);
            }
            break;
        }
    }

    /**
     * 	Opens an information pop-up dialog.
     * 	@param title the dialog's title.
     * 	@param text the dialog's message text.
     */    
    private void popupInfoDialog(final String title, final String text) 
    {
        activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setMessage(text)
                    .setTitle(title)
                    .setPositiveButton(LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"), 
                            new DialogInterface.OnClickListener() {
                        // Both the button and the dismiss listener end the session and finish the
                        // activity; after a click the dismiss that follows finds the activity
                        // finishing and does nothing.
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            ((MainChatWindow)activeSupportView).endSession();
                            activity.finish();
                        }
                    });
                AlertDialog alertDialog = dialog.show();					
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) 
                    {
                        if (!activity.isFinishing()) {
                            ((MainChatWindow)activeSupportView).endSession();
                            activity.finish();
                        }
                    }
                });
            }					
        });
    }
    
    /**
     * 	Opens an information pop-up dialog.
     * 	@param text the dialog's message text.
     * 	@param header the dialog's title.
     */    
    public void popupInfoDialogChatConnectionFailed(final String text, final String header)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(text);
                dialog.setTitle(header);
                dialog.setNeutralButton(LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"), new DialogInterface.OnClickListener() {
                    // The click and the dismiss each call removeSupportUI. After a click, the
                    // following dismiss runs it again, with the wrapper already null.
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        LPMobileLog.d("Network disconnect popup dialog - onClick");
                        removeSupportUI();
                    }
                });
                AlertDialog alertDialog = dialog.show();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) 
                    {
                        LPMobileLog.d("Network disconnect popup dialog - onDismiss");
                        removeSupportUI();									
                    }
                });
            }
        });	    	
    }	

	public boolean isChatWindowShow() 
	{ 		        
        // True only while the wrapper exists and is visible. Because removeSupportUI sets the
        // reference to null, a hidden window also reads as false.
		return supportUIWrapper != null && supportUIWrapper.getVisibility() == View.VISIBLE;
	}
	
    public void onBackKeyPressed()
    {
        // Back is handled only while the chat window is visible, and it hides the chat rather than
        // ending the session.
        if(isChatWindowShow())
        {
            if(activeSupportView instanceof MainChatWindow)
            {
                ((MainChatWindow)activeSupportView).hideChat();
            }
        }
    }
    public ScreenSharingAnimation getScreenSharingAnimation() {
        return screenSharingAnimation;
    }
}
