package com.evdedex.mobile.android;

/** The visit service's binder interface. */
interface ILPMobileService {
    int getPid();
}
