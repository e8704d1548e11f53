package com.torsavio.ssb;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Holds the app's C2D_MESSAGE permission name; this package and the other two Manifest classes
     * share the same string.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.torsavio.ssb.permission.C2D_MESSAGE";
    }
}
