/*
 * STAND-IN launcher: starts the Phone stand-in (the phone app) and the Usbmuxd stand-in (Apple's
 * usbmuxd) together in one JVM, plus the settings helpers both use.
 *
 * Arguments: any of Phone's (--port --name --vendor --dns --map) and Usbmuxd's (--socket --phone);
 * --phone defaults to 127.0.0.1:<the phone's port>. Standard input takes Phone's
 * "config <type> [value]" lines.
 *
 * Run:  java -cp target/test-classes stubs.StandIns --port 7100 --dns 127.0.0.1:5353
 */
package stubs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StandIns {
    public static void main(String[] args) throws Exception {
        Set<String> keys = new HashSet<>(Phone.KEYS);
        keys.addAll(Usbmuxd.KEYS);
        Map<String, String> settings = parseArgs(args, keys);
        Phone phone = Phone.fromSettings(settings).start();
        settings.putIfAbsent("phone", System.getProperty("stubs.usbmuxd.phone", "127.0.0.1:" + phone.port()));
        Usbmuxd usbmuxd = Usbmuxd.fromSettings(settings).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            usbmuxd.close();
            phone.close();
        }));
        Phone.commandLoop(System.in, phone);
        Thread.currentThread().join();
    }

    /** "--key value" pairs; a key outside allowed is an error. */
    static Map<String, String> parseArgs(String[] args, Set<String> allowed) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            String k = args[i].startsWith("--") ? args[i].substring(2) : "";
            if (!allowed.contains(k) || i + 1 >= args.length) {
                throw new IllegalArgumentException("expected --key value with key in " + allowed + ", got " + args[i]);
            }
            m.put(k, args[i + 1]);
        }
        return m;
    }

    /** The argument, else the system property prefix + key, else the default. */
    static String setting(Map<String, String> args, String prefix, String key, String def) {
        String v = args.get(key);
        return v != null ? v : System.getProperty(prefix + key, def);
    }
}
