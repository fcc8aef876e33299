/*
 * Checks the pro build with no licence. The property that marks the pro build is set in a static
 * initializer, before the test method touches Launcher, and the test asserts that Launcher.IS_PRO
 * took it. With the phone connected, it waits for a JavaFX window titled License Code and then
 * checks that the system web proxy is not enabled and that both local proxies refuse traffic.
 */
package com.pellabex.tether;

import static com.pellabex.tether.Program.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 12: without a licence the pro edition's proxies stay locked and the License Code window
 * opens.
 */
class ProLicenceTest {
    static {
        System.setProperty("com.pellabex.tether.build.PRO", "true");
    }

    @Test
    void withoutLicenceProxiesStayLockedAndLicenceIsAskedFor(@TempDir Path home) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        assertTrue(Launcher.IS_PRO);
        Platform.startup(() -> {
        });
        Program.resetProxySettings();
        try (Program program = new Program(home, true, false)) {
            await(() -> program.connector.pipeCount() == 1);
            await(() -> licenceWindowShows());
            assertFalse(Program.webProxy().startsWith("Yes"));

            try (Socket s = new Socket("127.0.0.1", ProxyConnector.PROXY_PORT)) {
                s.getOutputStream().write(new byte[]{5, 1, 0});
                // A SOCKS5 greeting is answered by closing the connection, so the first read is
                // end of stream.
                assertEquals(-1, s.getInputStream().read());
            }
            try (Socket s = new Socket("127.0.0.1", ProxyConnector.HTTP_PROXY_PORT)) {
                s.getOutputStream().write("CONNECT web.test:8000 HTTP/1.1\r\n\r\n".getBytes());
                // readAll runs until the proxy closes the connection; the reply must hold no 200.
                assertFalse(Program.readAll(s.getInputStream()).contains("200"));
            }
        }
    }

    static boolean licenceWindowShows() {
        CompletableFuture<Boolean> shows = new CompletableFuture<>();
        // The window list is read on the JavaFX thread and handed back through the future, with a
        // 5-second bound; any failure is rethrown unchecked so this can serve as an await
        // condition.
        Platform.runLater(() -> shows.complete(Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && "License Code".equals(((Stage) w).getTitle()))));
        try {
            return shows.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
