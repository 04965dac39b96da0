package com.evdedex.mobile.android;

public class Version {
   /**
    * Gets the version.
    *
    * @return the version
    */
   public static String get() {
      // Version string reported by the SDK; it is hardcoded and has to be updated by hand on each
      // release.
      return "1.5.227";
   }
}
