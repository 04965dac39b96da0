package com.cydetia.safeguardindia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cydetia.safeguardindia.permission.C2D_MESSAGE";
    }
}
