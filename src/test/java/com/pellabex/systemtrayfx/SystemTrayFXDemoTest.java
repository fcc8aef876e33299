/*
 * Runs the tray library's main class in a child JVM, using this test's java binary, class path and
 * native library path. The test passes if, after three seconds, the child is still alive and its
 * stderr file is empty.
 */
package com.pellabex.systemtrayfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 17: the library's demo runs its tray, changing the item and icon without errors.
 */
class SystemTrayFXDemoTest {

    @Test
    void demoRunsItsTrayWithoutErrors(@TempDir Path dir) throws Exception {
        // Skipped, not failed, when there is no DISPLAY variable.
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        File errors = dir.resolve("errors.txt").toFile();
        Process demo = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), SystemTrayFX.class.getName())
                .redirectError(errors).start();
        try {
            Thread.sleep(3000);
            assertTrue(demo.isAlive());
            assertEquals("", Files.readString(errors.toPath(), StandardCharsets.UTF_8));
        } finally {
            // Destroyed in finally, so the child JVM does not outlive a failed assertion.
            demo.destroy();
        }
    }
}
