/*
 * Applies system proxy settings on Windows through native calls in the winutil library, loaded
 * when the class initialises. saveSettings keeps the current settings string in savedSettings so
 * that restoreSettings can write it back later. Restoring before any save writes an empty string.
 */
package com.pellabex.tether;

import java.util.List;

public class WindowsNetworkManager implements NetworkManager {

    static {
        System.loadLibrary("winutil");
    }

    private static native boolean setProxyEnabledNative(boolean enabled);

    private static native boolean setProxySettingsNative(String connectionString);

    private static native String getProxySettingsNative();

    String savedSettings;

    @Override
    public boolean setProxyEnabled(boolean enabled) {
        return setProxyEnabledNative(enabled);
    }

    @Override
    public boolean setProxySettings(List<ProxySettings> proxySettings) {
        Logger.info("attempting to update proxy settings...");
        StringBuilder builder = new StringBuilder();
        for (ProxySettings s : proxySettings) {
            builder.append(s.getType());
            builder.append('=');
            builder.append(s.getIp());
            builder.append(':');
            builder.append(s.getPort());
            builder.append(';');
        }
        // Entries are joined as type=ip:port separated by semicolons and the last semicolon is
        // removed, so an empty list throws StringIndexOutOfBoundsException.
        builder.deleteCharAt(builder.length() - 1);
        Logger.info("the connection string: " + builder + "!!!!!!");
        return setProxySettingsNative(builder.toString());
    }

    @Override
    public void saveSettings() {
        savedSettings = getProxySettingsNative();
    }

    @Override
    public void restoreSettings() {
        setProxySettingsNative(savedSettings == null ? "" : savedSettings);
    }
}
