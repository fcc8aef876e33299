/*
 * Declares native Windows helpers from the winutil library, loaded when the class initialises.
 */
package com.pellabex.tether;

public class WindowsUtil {

    static {
        System.loadLibrary("winutil");
    }

    public static native boolean shellExecute(String file, String params);

    public static native boolean launchProcess(String cmd, String args);

    public static native boolean isAlreadyRunning();
}
