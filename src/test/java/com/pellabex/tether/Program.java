package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pellabex.systemtrayfx.MenuFX;
import com.pellabex.systemtrayfx.MenuItemFX;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import stubs.Phone;
import stubs.Usbmuxd;

/**
 * The program joined as Launcher joins it (without the tutorial), with the phone and usbmuxd
 * stand-ins, a web server on WEB_PORT and, where DNS is needed, unbound.
 */
class Program implements AutoCloseable {
    static final int WEB_PORT = 8000;
    static final String MAP = "1.1.1.1:853=127.0.0.1:8853";

    final Phone phone;
    final Usbmuxd usbmuxd;
    final Settings settings;
    final ProxyConnector connector;
    final UIMenuBar menuBar;
    /**
     * The title of every notice the connector shows, and "abort" for abort notices; a
     * CopyOnWriteArrayList lets tests read it while entries are added.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    private final HttpServer web;
    private Process unbound;

    /**
     * iPhone: the phone is attached through usbmuxd; else usbmuxd has no phone and the phone is
     * reached through the USB stand-in library as an Android phone.
     */
    Program(Path home, boolean iPhone, boolean dns) throws Exception {
        // Set first, before any Settings object is built in here.
        System.setProperty("user.home", home.toString());
        if (dns) {
            // Runs unbound in the foreground with the config in stubs/unbound.conf, its output
            // going to this process's console.
            unbound = new ProcessBuilder("unbound", "-d", "-c", "stubs/unbound.conf").inheritIO().start();
        }
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", WEB_PORT), 0);
        // Every path answers 200 with "hello from web"; the proxy tests look for this text at the
        // end of replies.
        web.createContext("/", exchange -> {
            byte[] body = "hello from web".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        phone = new Phone(0, "Test Phone", "18d1", "127.0.0.1:5353", MAP).start();
        // For an iPhone usbmuxd is pointed at the phone's port; otherwise at port 1, so usbmuxd
        // offers no phone.
        usbmuxd = new Usbmuxd(Usbmuxd.DEFAULT_SOCKET, "127.0.0.1:" + (iPhone ? phone.port() : 1)).start();
        if (!iPhone) {
            System.setProperty("stubs.usb.phone", "127.0.0.1:" + phone.port());
        }

        settings = new Settings();
        // The native library is loaded before the connector is built.
        System.loadLibrary("usbchannel");
        connector = new ProxyConnector(new MacNetworkManager(), settings);
        menuBar = new UIMenuBar(connector, new DeviceListener(settings), new VersionUpdater(), null, settings);
        connector.setMessager(new Messager() {
            @Override
            public void showMessage(String title, String message) {
                messages.add(title);
            }

            @Override
            public void showErrorMessage(String title, String message) {
                messages.add(title);
            }

            @Override
            public void showAbortMessage(String message) {
                messages.add("abort");
            }

            @Override
            public void showErrorDialog(String title, String message) {
                messages.add(title);
            }
        });
        // When the connector drops a device, its menu entry goes too.
        connector.setRemovalListener(menuBar::removeDevice);
        connector.start();
    }

    /**
     * From now on System.exit only records its status in the returned value (and throws).
     */
    @SuppressWarnings("removal")
    static AtomicInteger trapExit() {
        // Integer.MIN_VALUE marks that no exit has happened yet.
        AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status.set(code);
                // Throwing keeps the JVM running after the status is recorded.
                throw new SecurityException("exit " + code);
            }
        });
        return status;
    }

    @SuppressWarnings("unchecked")
    DevicePipe pipe() throws ReflectiveOperationException {
        // The first pipe in the connector's private Rotator.
        return ((Rotator<DevicePipe>) field(connector, "pipes")).get(0);
    }

    MenuFX menu() throws ReflectiveOperationException {
        return (MenuFX) field(menuBar, "popup");
    }

    /**
     * What the tray library does when the user clicks the item.
     */
    static void click(MenuItemFX item) throws ReflectiveOperationException {
        Method onAction = MenuItemFX.class.getDeclaredMethod("onAction");
        onAction.setAccessible(true);
        onAction.invoke(item);
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class's own fields, not inherited ones, and
        // throws NoSuchFieldException otherwise.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The proxy settings of the program's network service, as networksetup prints them.
     */
    static String proxy(String kind) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("networksetup", "-get" + kind + "proxy", Launcher.APP_NAME)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out.lines().limit(3).map(l -> l.substring(l.indexOf(':') + 1).trim())
                .reduce((a, b) -> a + " " + b).orElse("");
    }

    /**
     * Starts networksetup's stand-in afresh: no proxies set.
     */
    static void resetProxySettings() throws IOException {
        Files.deleteIfExists(Path.of("target/networksetup-state"));
    }

    static String webProxy() {
        try {
            return proxy("web");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 30 seconds; the condition is checked before the deadline on
        // every round, and running past the deadline fails the test with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to end of stream, so it blocks until the other side closes or a read timeout
        // fires.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        connector.stop();
        usbmuxd.close();
        phone.close();
        web.stop(0);
        if (unbound != null) {
            unbound.destroy();
        }
    }
}
