package com.torsavio.ssb.resources;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Shares the C2D_MESSAGE permission string with the other generated Manifest classes.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.torsavio.ssb.permission.C2D_MESSAGE";
    }
}
