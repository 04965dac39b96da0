/* Stand-in for the native library libSEP2P_AppSDK.so, which can't be had here: MobileActivity only loads it. */
