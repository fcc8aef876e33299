/*
 * Drives macOS's networksetup tool for one network service named after the program. Every
 * operation builds a networksetup argument list from a proxy type's command word and runs it
 * through run, which returns the tool's output or null. saveSettings captures the -get output for
 * each proxy type in saved, and restoreSettings parses that text back into -set calls, so
 * restoring has no effect until a save has stored something. The setting calls return false when
 * any run failed, but they still run for every type or entry.
 */
package com.pellabex.tether;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.pellabex.tether.NetworkManager.ProxySettings.ProxyType;

/**
 * Proxy settings of the program's own network service (its tether connection), through macOS's
 * networksetup command.
 */
class MacNetworkManager implements NetworkManager {
    private static final String SERVICE = Launcher.APP_NAME;
    /**
     * Hardware port passed to -createnetworkservice when the service is made again.
     */
    private static final String HARDWARE_PORT = "iPhone USB";

    /**
     * The output of networksetup's -get command for each proxy type, as saveSettings found it.
     */
    private final Map<ProxyType, String> saved = new EnumMap<>(ProxyType.class);

    @Override
    public boolean setProxyEnabled(boolean enabled) {
        boolean success = true;
        for (ProxyType type : ProxyType.values()) {
            // The &= keeps going after a failed type, so the remaining types are still switched;
            // the result is false if any run returned null.
            success &= run("-set" + command(type) + "state", SERVICE, enabled ? "on" : "off") != null;
        }
        return success;
    }

    /**
     * Throws IllegalStateException when the network service is missing;
     * reinstallTetherConnection() creates it again.
     */
    @Override
    public boolean setProxySettings(List<ProxySettings> proxySettings) {
        String services = run("-listallnetworkservices");
        // A failed listing returns false without throwing, unlike a listing that lacks the
        // service.
        if (services == null) {
            return false;
        }
        if (services.lines().noneMatch(SERVICE::equals)) {
            throw new IllegalStateException("Missing network service: " + SERVICE);
        }
        boolean success = true;
        for (ProxySettings s : proxySettings) {
            success &= run("-set" + command(s.getType()), SERVICE, s.getIp(), String.valueOf(s.getPort())) != null;
        }
        return success;
    }

    @Override
    public void saveSettings() {
        // Cleared first, so a type whose -get fails now keeps no output from an earlier save.
        saved.clear();
        for (ProxyType type : ProxyType.values()) {
            String settings = run("-get" + command(type), SERVICE);
            if (settings != null) {
                saved.put(type, settings);
            }
        }
    }

    @Override
    public void restoreSettings() {
        saved.forEach((type, settings) -> {
            String server = value(settings, "Server");
            // With no Server line, or an empty value, the address is skipped and only the on/off
            // state is restored.
            if (!server.isEmpty()) {
                run("-set" + command(type), SERVICE, server, value(settings, "Port"));
            }
            // Any Enabled value other than Yes restores the proxy as off.
            run("-set" + command(type) + "state", SERVICE, "Yes".equals(value(settings, "Enabled")) ? "on" : "off");
        });
    }

    static void reinstallTetherConnection() {
        run("-createnetworkservice", SERVICE, HARDWARE_PORT);
    }

    private static String command(ProxyType type) {
        switch (type) {
            case HTTP:
                return "webproxy";
            case HTTPS:
                return "securewebproxy";
            default:
                return "socksfirewallproxy";
        }
    }

    /**
     * The value of a "Key: value" line of networksetup's output, or "" when there is none.
     */
    private static String value(String settings, String key) {
        // Matching the key plus a colon at the line start keeps Enabled from matching a line such
        // as Authenticated Proxy Enabled. For the line "Port: 8080" with key Port, the text after
        // "Port:" trims to "8080".
        return settings.lines()
                .filter(line -> line.startsWith(key + ":"))
                .map(line -> line.substring(key.length() + 1).trim())
                .findFirst().orElse("");
    }

    /**
     * Runs networksetup and returns its output, or null when it failed.
     */
    private static String run(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = "networksetup";
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = process.getInputStream()) {
                // All output is read before waitFor, so the process is not left blocked on a full
                // output pipe.
                is.transferTo(out);
            }
            String output = out.toString(StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                Logger.info("networksetup " + String.join(" ", args) + " failed: " + output);
                return null;
            }
            return output;
        } catch (IOException | InterruptedException e) {
            Logger.err(e);
            return null;
        }
    }
}
