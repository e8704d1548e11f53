package com.google.nativelib.googlesignin;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Holds the same C2D_MESSAGE permission string as the other Manifest classes.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.torsavio.ssb.permission.C2D_MESSAGE";
    }
}
