/*
 * Holds one process-wide run-mode value, compared against four integer constants. Any code can
 * read or change it through static methods.
 */
package net.brilazo.yottaguard.utils;

public class RunMode {

    /**
     * These constants are mutable statics, so reassigning one changes what the matching is* check
     * compares against.
     */
    public static int TEST = 1;
    public static int DEVELOPMENT = 2;
    public static int STAGING = 3;
    public static int PRODUCTION = 4;

    /**
     * Starts at 0, so every is* check returns false until the constructor or setMode runs.
     */
    private static int mode;

    /**
     * Making any instance resets the shared static mode to PRODUCTION.
     */
    public RunMode() {
        mode = PRODUCTION;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        RunMode.mode = mode;
    }

    public static boolean isProduction() {
        return mode == PRODUCTION;
    }

    public static boolean isDevelopment() {
        return mode == DEVELOPMENT;
    }

    public static boolean isStaging() {
        return mode == STAGING;
    }

    public static boolean isTest() {
        return mode == TEST;
    }
}
