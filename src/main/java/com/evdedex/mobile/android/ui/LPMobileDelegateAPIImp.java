/*
 * Takes the delegate callbacks declared by LPMobileDelegateBase and logs each one under the tag
 * LPMobileDelegateAPI. Only onAgentAvailabilityChanged changes state, by storing the flag in the
 * inherited agentAvailable field. It answers false when asked about a custom action for unanswered
 * chats, and that action's body is empty.
 */
package com.evdedex.mobile.android.ui;

import android.util.Log;

import com.evdedex.mobile.android.service.LPMobileDelegateBase;

public class LPMobileDelegateAPIImp extends LPMobileDelegateBase {

	/**
	 * @see com.evdedex.mobile.android.service.LPMobileDelegateBase#onAgentAvailabilityChanged(boolean
	 *      agentAvailable)
	 */
	@Override
	public void onAgentAvailabilityChanged(boolean agentAvailable) {
		Log.i("LPMobileDelegateAPI", "Called onAgentAvailabilityChanged with value: " + agentAvailable);
		// Writes the inherited field, so any reader of agentAvailable through the base class sees
		// the latest value.
		this.agentAvailable = agentAvailable;
	}

	/**
	 * @see com.evdedex.mobile.android.service.LPMobileDelegateBase#onHideChatButton()
	 */
	@Override
	public void onHideChatButton() {
		Log.i("LPMobileDelegateAPI", "Called onHideChatButton");
	}

	/**
	 * @see com.evdedex.mobile.android.service.LPMobileDelegateBase#onShowChatButton()
	 */
	@Override
	public void onShowChatButton() {
		Log.i("LPMobileDelegateAPI", "Called onShowChatButton");
	}

	/**
	 * @see com.evdedex.mobile.android.service.LPMobileDelegateBase#onEndChat(boolean byVisitor)
	 */
	@Override
	public void onEndChat(boolean byVisitor) {
		// Logs "visitor" when byVisitor is true and "agent" otherwise.
		Log.i("LPMobileDelegateAPI", "Called onEndChat - end chat by: " + ((true == byVisitor) ? "visitor" : "agent"));

	}

	/**
	 * Returns false on every call; the matching custom action below has an empty body.
	 */
	@Override
	public boolean shouldUseCustomActionForChatNotAnswered() {
		return false;
	}

	@Override
	public void customActionForChatNotAnswered() {		
	}
}
