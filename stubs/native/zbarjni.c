/* Stand-in for the native library libzbarjni.so, which can't be had here: MobileActivity only loads it. */
