/* Stand-in for the native library libSDL2.so, which can't be had here: MobileActivity only loads it. */
