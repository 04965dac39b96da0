package com.evdedex.mobile.android.model;

import java.util.HashMap;

/**
 * class that represents the current visit: its id, continue URL, polling interval, the skills the
 * server reported and the once-per-visit funnel flags.
 */
public class LPMobileVisit {

    private String visitID;
    private String continueURL;
    /**
     * Seconds until the next visit request.
     */
    private int nextInterval;
    private HashMap<String, Skill> skills = new HashMap<String, Skill>();
    private boolean invitationFunnelReported = false;
    private boolean hotleadFunnelReported = false;

    public String getVisitID() {
        return visitID;
    }

    public void setVisitID(String visitID) {
        this.visitID = visitID;
    }

    public String getContinueURL() {
        return continueURL;
    }

    public void setContinueURL(String continueURL) {
        this.continueURL = continueURL;
    }

    public int getNextInterval() {
        return nextInterval;
    }

    public void setNextInterval(int nextInterval) {
        this.nextInterval = nextInterval;
    }

    public long getNextIntervalInMilliSeconds() {
        return nextInterval * 1000L;
    }

    public HashMap<String, Skill> getSkills() {
        return skills;
    }

    public void setSkills(HashMap<String, Skill> skills) {
        this.skills = skills;
    }

    /**
     * Drops every skill, so no agent counts as available until the next visit response.
     */
    public void forgetSkills() {
        skills = new HashMap<String, Skill>();
    }

    public boolean isInvitationFunnelReported() {
        return invitationFunnelReported;
    }

    public void setInvitationFunnelReported(boolean invitationFunnelReported) {
        this.invitationFunnelReported = invitationFunnelReported;
    }

    public boolean isHotleadFunnelReported() {
        return hotleadFunnelReported;
    }

    public void setHotleadFunnelReported(boolean hotleadFunnelReported) {
        this.hotleadFunnelReported = hotleadFunnelReported;
    }

    @Override
    public String toString() {
        return "LPMobileVisit{" +
                "visitID='" + visitID + '\'' +
                ", continueURL='" + continueURL + '\'' +
                ", nextInterval=" + nextInterval +
                ", skills=" + skills +
                ", invitationFunnelReported=" + invitationFunnelReported +
                ", hotleadFunnelReported=" + hotleadFunnelReported +
                '}';
    }
}
