/*
 * Platform checks on os.name, which is lowercased and read once when the class loads; a missing
 * property makes both checks false.
 */
package com.pellabex.tether;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The operating system, read from the os.name property.
 */
class OS {
    private static final String NAME = System.getProperty("os.name", "").toLowerCase();

    static boolean isWindows() {
        return NAME.startsWith("windows");
    }

    static boolean isMacOS() {
        return NAME.startsWith("mac");
    }

    static String getComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // A local host name that cannot be resolved yields "unknown" instead of an exception.
            Logger.err(e);
            return "unknown";
        }
    }
}
