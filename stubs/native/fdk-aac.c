/* Stand-in for the native library libfdk-aac.so, which can't be had here: MobileActivity only loads it. */
