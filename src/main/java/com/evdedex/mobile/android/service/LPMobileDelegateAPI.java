package com.evdedex.mobile.android.service;

/**
 * Enables delegates for specific EvdeDex Mobile functionalities
 *
 */
public interface LPMobileDelegateAPI {
	
	/**
	 * Enables publisher specific logic when the agent is available
	 * 
	 * @param available: true when the agent is available, and false otherwise.
	 */
	public void onAgentAvailabilityChanged(boolean available);
	
	/**
	 * Enables publisher specific logic when hiding the chat button 
	 */
	public void onHideChatButton();
	
	/**
	 * Enables publisher specific logic when showing the chat button 
	 */
	public void onShowChatButton();
	
	/**
	 * Called when chat ended
	 * 
	 * @param endedByVisitor: true when chat was ended by client, false when it was ended by the operator
	 */
	public void onEndChat(boolean endedByVisitor);

    /**
	 * Some publishers might want to override the default behavior when chat is not received (e.g. show proactive chat bubble)
	
	 * @return true if default behavior will be override for this chat request (LPMobileDelegateAPI.customActionForChatNotAnswered() 
	 * will be called in this case)
	 */
	public boolean shouldUseCustomActionForChatNotAnswered();

    /**
	 * Custom action to take when chat is not answered
	 */
	public void customActionForChatNotAnswered();

}
