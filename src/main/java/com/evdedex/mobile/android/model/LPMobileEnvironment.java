package com.evdedex.mobile.android.model;

import com.evdedex.mobile.android.Version;

/**
 * class that represents the device and application environment sent with visit and chat intro
 * requests.
 */
public class LPMobileEnvironment {

    private String platform;
    private String appID;
    private String deviceID;
    private String localizedHashStr;
    /**
     * Offset from UTC in seconds, as a string.
     */
    private String tzOffset;
    private boolean accessibilityActive = false;
    private String skillId;
    private final String sdkVersion = Version.get();

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getLocalizedHashStr() {
        return localizedHashStr;
    }

    public void setLocalizedHashStr(String localizedHashStr) {
        this.localizedHashStr = localizedHashStr;
    }

    public String getTzOffset() {
        return tzOffset;
    }

    public void setTzOffset(String tzOffset) {
        this.tzOffset = tzOffset;
    }

    public boolean isAccessibilityActive() {
        return accessibilityActive;
    }

    public void setAccessibilityActive(boolean accessibilityActive) {
        this.accessibilityActive = accessibilityActive;
    }

    public String getSkillId() {
        return skillId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
