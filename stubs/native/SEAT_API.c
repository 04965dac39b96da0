/* Stand-in for the native library libSEAT_API.so, which can't be had here: MobileActivity only loads it. */
