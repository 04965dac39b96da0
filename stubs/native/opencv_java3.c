/* Stand-in for the native library libopencv_java3.so, which can't be had here: MobileActivity only loads it. */
