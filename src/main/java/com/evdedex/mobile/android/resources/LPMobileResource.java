package com.evdedex.mobile.android.resources;

/**
 * Anchor class for the SDK's bundled resources (Localizable.strings, lp_header.png,
 * LIOFullLogo.png), which sit in this package and are read with
 * LPMobileResource.class.getResourceAsStream(name).
 */
public class LPMobileResource {
}
