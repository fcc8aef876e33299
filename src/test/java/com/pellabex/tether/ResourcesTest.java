/*
 * Loads the program's resources the way the code does and checks them: images, PDF icons, the
 * hardware id list, the canned HTTP rejections, and the settings and tutorial views built from
 * FXML on the JavaFX thread. Every test that touches a view goes through fx, which starts JavaFX
 * once and skips the test when there is no display. The settings tests write into the temporary
 * home, so a fresh Settings can read back what a view saved. Both system properties are set before
 * any test runs, because Launcher reads the pro flag only once, when the class is first
 * initialized.
 */
package com.pellabex.tether;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The resources in src/main/resources (and hardware_ids.txt in the working directory) as the code
 * loads them. This class runs in its own JVM: user.home and the pro flag are set before Settings
 * and Launcher are first loaded.
 */
class ResourcesTest {

    /**
     * Static, so all tests share it; JUnit fills it before the BeforeAll method runs, which is
     * what lets its path become user.home.
     */
    @TempDir
    static Path home;

    /**
     * JavaFX may be started only once per JVM, so after the first startup this flag makes later
     * calls to fx skip it.
     */
    private static boolean fxStarted;

    @BeforeAll
    static void beforeSettingsAndLauncherLoad() {
        System.setProperty("user.home", home.toString());
        System.setProperty("com.pellabex.tether.build.PRO", "true");
    }

    @Test
    void imagesAndHardwareIdsAreReadable() throws Exception {
        // Each name must resolve and decode; ImageIO.read returns null when no installed reader
        // knows the format, so a file that is present but not an image still fails.
        for (String name : List.of("tether.png", "tray-icon.png", "tray-icon-update.png",
                "connected-notification.png", "disconnected-notification.png",
                "success-notification.png", "problem-notification.png",
                "menubar-win.png", "menubar-mac.jpg")) {
            URL url = ResourceUtil.getResource(name);
            assertNotNull(url, name);
            assertNotNull(ImageIO.read(url), name);
        }
        for (String name : List.of("tray-icon.pdf", "tray-icon-update.pdf")) {
            // ISO_8859_1 maps each byte to exactly one char, so the first five chars are the
            // file's first five bytes.
            assertTrue(new String(ResourceUtil.getBytes(name), ISO_8859_1).startsWith("%PDF-"), name);
        }
        // The update icon blinks against the default one, so the two must differ.
        assertFalse(Arrays.equals(ResourceUtil.getBytes("tray-icon.png"), ResourceUtil.getBytes("tray-icon-update.png")));

        // UsbChannel.init reads this file from the working directory.
        List<String> ids = Files.readAllLines(Path.of(System.getProperty("user.dir"), "hardware_ids.txt"))
                .stream().filter(line -> !line.isBlank() && !line.startsWith("#")).toList();
        assertFalse(ids.isEmpty());
        // After blank lines and comment lines are dropped, each line must be exactly four
        // lowercase hex digits; an uppercase or padded id fails.
        ids.forEach(id -> assertTrue(id.matches("[0-9a-f]{4}"), id));
    }

    @Test
    void rejectingResponsesHaveContentLengthOfTheirBody() {
        byte[] page = body(RejectingHttpResponse.FORBIDDEN_RESP, "HTTP/1.1 403 ");
        assertTrue(new String(page, ISO_8859_1).contains("HTTPS only"));
        // The image response answers 200 rather than 403, and its body must begin with the two
        // bytes that start a JPEG.
        byte[] image = body(RejectingHttpResponse.FORBIDDEN_RESP_IMG, "HTTP/1.1 200 ");
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(image, 2), "JPEG start");
    }

    @Test
    void settingsShowStoredSubscription() throws Exception {
        Settings settings = new Settings();
        settings.setSubscriptionInfo("{\"email\":\"someone@mail.example\",\"active\":true,\"amount\":\"4.99\","
                + "\"license_count\":2,\"last_payment\":\"2024-05-01\"}");
        // The view is loaded and filled on the JavaFX thread; its labels are read here only after
        // fx has returned.
        Parent root = fx(() -> loadSettings(settings));
        assertEquals("someone@mail.example", text(root, "#emailAddress"));
        assertEquals("Active", text(root, "#subscriptionStatus"));
        assertEquals("I am billed $4.99 monthly for 2 license(s).\nI was last billed on 2024-05-01.",
                text(root, "#billingText"));
    }

    @Test
    void settingsKeepLabelsSetBeforeABadSubscriptionField() throws Exception {
        Settings settings = new Settings();
        // This JSON has no amount field, so the billing label stays empty while the address and
        // the Inactive status are still filled in.
        settings.setSubscriptionInfo("{\"email\":\"other@mail.example\",\"active\":false,"
                + "\"license_count\":1,\"last_payment\":\"2024-06-01\"}");
        Parent root = fx(() -> loadSettings(settings));
        assertEquals("other@mail.example", text(root, "#emailAddress"));
        assertEquals("Inactive", text(root, "#subscriptionStatus"));
        assertEquals("", text(root, "#billingText"));
    }

    @Test
    void choosingDnsProviderSavesItsValue() throws Exception {
        Settings settings = new Settings();
        Parent root = fx(() -> loadSettings(settings));
        @SuppressWarnings("unchecked")
        ChoiceBox<String> providers = (ChoiceBox<String>) root.lookup("#dnsProviders");
        // Selecting on the JavaFX thread runs whatever the controller hooked to the selection, as
        // a click would.
        fx(() -> { providers.getSelectionModel().select("dns.google"); return null; });
        // A new Settings reads the value back, so the choice was stored and not only kept in the
        // instance.
        assertEquals("dns.google", new Settings().getDnsProvider());
        fx(() -> { providers.getSelectionModel().select("cloudflare-dns.com"); return null; });
        // The value saved need not be the text shown in the box: this entry stores a different
        // string than it displays.
        assertEquals("1.1.1.1", new Settings().getDnsProvider());
    }

    @Test
    void proTutorialBuildsItsPagesAndSavesDoNotShowAgain() throws Exception {
        Settings settings = new Settings();
        // No other test turns the splash dialog off, so it starts enabled in this home.
        assertTrue(settings.showSplashDialog());
        // The tutorial's root is found among all open windows as the one containing the node with
        // id pagination.
        Parent root = fx(() -> {
            Tutorial.show(settings, false);
            return Window.getWindows().stream()
                    .map(window -> window.getScene().getRoot())
                    .filter(node -> node.lookup("#pagination") != null)
                    .findFirst().orElse(null);
        });
        assertTrue(Launcher.IS_PRO);
        // Tutorial.show sets this only after every page has loaded.
        assertTrue(Tutorial.isShowing());
        assertNotNull(root);
        Pagination pagination = (Pagination) root.lookup("#pagination");
        assertTrue(pagination.getPageCount() >= 2);
        for (int i = 0; i < pagination.getPageCount(); i++) {
            int index = i;
            // The page factory is called directly on the JavaFX thread for each index, and each
            // page it builds must show at least one non-empty label.
            Node page = fx(() -> pagination.getPageFactory().call(index));
            assertTrue(page.lookupAll(".label").stream().anyMatch(l -> !((Label) l).getText().isEmpty()), "page " + i);
        }

        CheckBox dontShowAgain = (CheckBox) root.lookup("#dontShowAgain");
        assertEquals("Do not show this message again", dontShowAgain.getText());
        // Firing the box must turn the flag off both in this instance and in a fresh Settings
        // reading the stored value.
        fx(() -> { dontShowAgain.fire(); return null; });
        assertFalse(settings.showSplashDialog());
        assertFalse(new Settings().showSplashDialog());

        // The close button is found by its text among all buttons under the root; orElseThrow
        // fails the test if none matches.
        Button close = (Button) root.lookupAll(".button").stream()
                .filter(b -> "Close".equals(((Button) b).getText())).findFirst().orElseThrow();
        fx(() -> { close.fire(); return null; });
        assertFalse(Tutorial.isShowing());
    }

    private static Parent loadSettings(Settings settings) throws Exception {
        // The loader is given no controller, so getController returns the one the FXML names, and
        // only after load.
        FXMLLoader loader = new FXMLLoader(ResourceUtil.getResource("settings.fxml"));
        Parent root = loader.load();
        ((SettingsController) loader.getController()).setSettings(settings, null, null);
        return root;
    }

    private static String text(Parent root, String selector) {
        // A selector that matches nothing or a non-Label throws here, which fails the test.
        return ((Label) root.lookup(selector)).getText();
    }

    /** The body after the header, checked against the status line and the Content-Length. */
    private static byte[] body(byte[] response, String statusStart) {
        String text = new String(response, ISO_8859_1);
        // The header ends at the first blank line and the body starts four bytes after it: for a
        // 120-char header, end is 120 and the body begins at byte 124.
        int end = text.indexOf("\r\n\r\n");
        assertTrue(end > 0);
        List<String> head = List.of(text.substring(0, end).split("\r\n"));
        assertTrue(head.get(0).startsWith(statusStart), head.get(0));
        // orElseThrow fails the test when the header carries no Content-Length line.
        String length = head.stream().filter(line -> line.startsWith("Content-Length: ")).findFirst().orElseThrow();
        byte[] body = Arrays.copyOfRange(response, end + 4, response.length);
        // A header saying Content-Length: 512 needs exactly 512 bytes after the header; extra
        // bytes or a short body fail.
        assertEquals(Integer.parseInt(length.substring("Content-Length: ".length())), body.length);
        return body;
    }

    /** Runs work on the JavaFX thread, starting JavaFX once; skipped without a display. */
    private static <T> T fx(Callable<T> work) throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && !display.isEmpty(), "JavaFX needs a display");
        if (!fxStarted) {
            CountDownLatch started = new CountDownLatch(1);
            // startup runs the runnable on the JavaFX thread once the toolkit is up; the latch
            // makes this thread wait for it at most ten seconds.
            Platform.startup(started::countDown);
            assertTrue(started.await(10, TimeUnit.SECONDS));
            // Otherwise closing the tutorial's last window would end JavaFX, and later work handed
            // to runLater would never run.
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
        // The result or failure of the work crosses back to the test thread through the future;
        // get gives up after ten seconds with a TimeoutException.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // An Exception from the work is rethrown unwrapped; an Error, such as a failed
            // assertion, stays wrapped in the ExecutionException.
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw e;
        }
    }
}
