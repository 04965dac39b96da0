/* Stand-in for the native library libiconv.so, which can't be had here: MobileActivity only loads it. */
