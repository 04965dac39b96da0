/*
 * Gives every delegate callback an empty body and returns false from
 * shouldUseCustomActionForChatNotAnswered, so subclasses override only the events they need.
 */
package com.evdedex.mobile.android.service;

import com.evdedex.mobile.android.service.visit.VisitService;

/**
 * Evdedex Mobile base class for delegates (used for publisher specific logic)
 *
 */
public class LPMobileDelegateBase implements LPMobileDelegateAPI {
	
	protected boolean  agentAvailable;

	protected LPMobileDelegateBase() {
		 // Snapshot taken once at construction; onAgentAvailabilityChanged does not refresh it
		 // here.
		 this.agentAvailable = VisitService.isAgentAvailable();
	}

	@Override
	public void onAgentAvailabilityChanged(boolean available) {
		
	}

	@Override
	public void onHideChatButton() {
		
	}

	@Override
	public void onShowChatButton() {
		
	}
	
	public boolean isAgentAvailable(){
		return agentAvailable;
	}

	@Override
	public void onEndChat(boolean endedByVisitor) {
	}

    @Override
    public boolean shouldUseCustomActionForChatNotAnswered() {
        return false;
    }

    @Override
    public void customActionForChatNotAnswered() {
    }
}
