/*
 * Holds a skill's two flags, whether it is the default and whether it is enabled, with value
 * equality over both.
 */
package com.evdedex.mobile.android.model;

/**
 * class that represents a single skill
 */
public class Skill {

    boolean isDefault=false;
    boolean isEnabled=false;

    public Skill(boolean isDefaulte, boolean isEnabled) {
        this.isDefault = isDefaulte;
        this.isEnabled = isEnabled;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Two skills are equal when both flags match, whatever their identity.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) result = true;
        else if (!(o instanceof Skill)) result = false;
        else {
            Skill skill = (Skill) o;
            if(this.isDefault != skill.isDefault) result = false;
            else result = this.isEnabled == skill.isEnabled;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Maps the flag pairs to four distinct values: neither set gives 0, enabled only gives 1,
        // default only gives 31, and both give 32.
        int result = (this.isDefault ? 1 : 0);
        result = 31 * result + (this.isEnabled ? 1 : 0);
        return result;
    }

}
