/*
 * Keeps the chat button's text, colours and visibility, plus the welcome text and localized
 * strings, and records whether any of them changed. Each setter compares the new value with the
 * old one before storing it and raises one of two flags: isChanged for the button and welcome
 * settings, isLocalizationChanged for the strings. A caller reads a flag, applies the new values,
 * then clears the flag with the matching reset method. Setting the visibility also pushes a tab
 * mode into StateHandler.
 */
package com.evdedex.mobile.android.model;

import com.evdedex.mobile.android.service.StateHandler;

/**
 * class that represents all application settings.
 */
public class LPMobileAppSettings {

    /**
     * These statics are not final, so the instance fields below take whatever they hold when each
     * object is created.
     */
    public static String DEFAULT_BUTTON_TEXT = "";
    public static String DEFAULT_TEXT_COLCR = "ffffff";
    public static String DEFAULT_BUTTON_TINT = "000000";

    private boolean isChanged = false;
    private boolean isLocalizationChanged = false;
    String buttonText = DEFAULT_BUTTON_TEXT;
    String buttonTextColor = DEFAULT_TEXT_COLCR;
    String buttonTint = DEFAULT_BUTTON_TINT;
    /**
     * Starts at 0 and is not pushed to StateHandler until setButtonVisibility is called.
     */
    private int buttonVisibility;
    String welcomeText;
    LocalizedStrings localizedStrings;

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        if(different(buttonText,this.buttonText)) isChanged = true;
        this.buttonText = buttonText;
    }

    /**
     * Null-aware comparison: two nulls count as equal, a single null counts as different, and
     * otherwise String.equals decides; for example, changing null to "ffffff" flags a change.
     */
    private boolean different(String newValue,String oldValue) {
        boolean result;
        if(newValue!=null && oldValue!=null) result = !newValue.equals(oldValue);
        else if(newValue==null && oldValue==null) result = false;
        else result = true;
        return result;
    }

    private boolean different(int newValue, int oldValue) {
        return newValue!=oldValue;
    }

    private boolean different(boolean newValue,boolean oldValue) {
        return newValue!=oldValue;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        if(different(buttonTextColor,this.buttonTextColor)) isChanged = true;
        this.buttonTextColor = buttonTextColor;

    }

    public String getButtonTint() {
        return buttonTint;
    }

    public void setButtonTint(String buttonTint) {
        if(different(buttonTint,this.buttonTint)) isChanged = true;
        this.buttonTint = buttonTint;
    }

    public int getButtonVisibility() {
        return buttonVisibility;
    }

    /**
     * Updates StateHandler on every call, even when the value is unchanged: 1 maps to ALWAYS, 2
     * and 3 map to IN_SESSION, and any other value, including 0, maps to NEVER.
     */
    public void setButtonVisibility(int buttonVisibility) {
        if(different(buttonVisibility,this.buttonVisibility)) isChanged = true;
        this.buttonVisibility = buttonVisibility;
        switch (buttonVisibility) {
            case 1:
                StateHandler.setTabSetting(StateHandler.TabSetting.ALWAYS);
                break;
            case 2:
            case 3:
                StateHandler.setTabSetting(StateHandler.TabSetting.IN_SESSION);
                break;
            default:
                StateHandler.setTabSetting(StateHandler.TabSetting.NEVER);
                break;
        }
    }

    public String getWelcomeText() {
        return welcomeText;
    }

    public void setWelcomeText(String welcomeText) {
        if(different(welcomeText,this.welcomeText)) isChanged = true;
        this.welcomeText = welcomeText;
    }

    public boolean isChanged() {
        return isChanged;
    }

    /**
     * Clears only isChanged; the localization flag has its own reset method.
     */
    public void resetIsChanged() {
        isChanged = false;
    }

    public LocalizedStrings getLocalizedStrings() {
        return localizedStrings;
    }

    public void setLocalizedStrings(LocalizedStrings localizedStrings) {
        // Compares references rather than contents, so passing a new object with the same strings
        // still flags a change, while passing the same object does not.
        if(localizedStrings!=this.localizedStrings) isLocalizationChanged = true;
        this.localizedStrings = localizedStrings;
    }

    public boolean isLocalizationChanged() {
        return isLocalizationChanged;
    }

    public void resetisLcalizationChanged() {
        isLocalizationChanged = false;
    }

    @Override
    public String toString() {
        return "LPMobileAppSettings{" +
                "isChanged=" + isChanged +
                ", isLocalizationChanged=" + isLocalizationChanged +
                ", buttonText='" + buttonText + '\'' +
                ", buttonTextColor='" + buttonTextColor + '\'' +
                ", buttonTint='" + buttonTint + '\'' +
                ", buttonVisibility=" + buttonVisibility +
                ", welcomeText='" + welcomeText + '\'' +
                '}';
    }

}
