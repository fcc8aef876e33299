/*
 * Reads the build version from a system property, defaulting to "0.0" when unset.
 */
package com.pellabex.tether;

class Build {
    static final String VERSION;

    static {
        String version = System.getProperty("com.pellabex.tether.build.VERSION");
        VERSION = version != null ? version : "0.0";
    }
}
