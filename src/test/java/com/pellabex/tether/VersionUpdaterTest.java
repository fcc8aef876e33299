package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.Bucket;

/**
 * VersionUpdater against the stand-in of the update bucket on port 443, which stubs/hosts makes
 * www.googleapis.com. The build is not pro and its channel is the default, Release, so on Linux
 * the updater lists the prefix osx/Tether-installer. Installers are written to java.io.tmpdir,
 * which points into the test's temp directory.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class VersionUpdaterTest {

    @TempDir
    Path dir;

    private Path osx;
    private Path downloads;
    private Bucket bucket;
    private final VersionUpdater updater = new VersionUpdater();

    @BeforeEach
    void startBucket() throws Exception {
        osx = Files.createDirectories(dir.resolve("bucket/osx"));
        downloads = Files.createDirectories(dir.resolve("tmp"));
        System.setProperty("java.io.tmpdir", downloads.toString());
        bucket = new Bucket(dir.resolve("bucket"), 443);
        bucket.start();
    }

    @AfterEach
    void stopBucket() {
        bucket.stop();
    }

    /** Puts osx/Tether-installer-VERSION.dmg in the bucket, with its metadata in the sidecar. */
    private Path installer(String version, String branch, boolean critical) throws IOException {
        Path file = osx.resolve("Tether-installer-" + version + ".dmg");
        Files.writeString(file.resolveSibling(file.getFileName() + ".properties"),
                "Version=" + version + "\nBranch=" + branch + "\nCritical=" + critical + "\n");
        byte[] bytes = new byte[200_000];
        new Random(version.hashCode()).nextBytes(bytes);
        return Files.write(file, bytes);
    }

    @Test
    void downloadsTheLatestInstaller() throws Exception {
        Path file = installer("1.2", "Release", true);
        List<Integer> progress = new ArrayList<>();

        VersionUpdater.Version latest = updater.getLatestVersion(false);
        assertEquals("1.2", latest.getVersion());
        assertTrue(updater.downloadVersion(latest, false, progress::add));

        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(downloads.resolve(file.getFileName())));
        assertFalse(progress.isEmpty());
        assertTrue(progress.stream().allMatch(percent -> percent >= 0 && percent <= 100), progress::toString);
    }

    @Test
    void choosesTheNewestCriticalReleaseWithAPlainFileName() throws Exception {
        installer("1.9", "Release", true);
        installer("1.10", "Release", true); // above 1.9
        installer("1.11", "Release", false);
        installer("1.12", "Beta", true);
        installer("1.13\\x", "Release", true); // newest, but a backslash in the object name
        assertEquals("1.10", updater.getLatestVersion(false).getVersion());

        Files.delete(osx.resolve("Tether-installer-1.9.dmg"));
        Files.delete(osx.resolve("Tether-installer-1.10.dmg"));
        assertThrows(IOException.class, () -> updater.getLatestVersion(false));

        JSONObject dotDot = new JSONObject("{\"name\":\"osx/../x\",\"mediaLink\":\"https://www.googleapis.com/x\","
                + "\"md5Hash\":\"\",\"metadata\":{\"Version\":\"9\",\"Branch\":\"Release\",\"Critical\":\"true\"}}");
        assertThrows(IllegalStateException.class, () -> new VersionUpdater.Version(dotDot));
    }

    @Test
    void keepsOnlyInstallersWhoseMd5Matches() throws Exception {
        Path file = installer("1.2", "Release", true);
        byte[] bytes = Files.readAllBytes(file);
        VersionUpdater.Version latest = updater.getLatestVersion(false);

        Files.write(file, new byte[] {1, 2, 3}); // the bytes no longer match the listed md5Hash
        assertFalse(updater.downloadVersion(latest, false, null));

        Files.write(file, bytes); // the wrong file in java.io.tmpdir is downloaded again
        assertTrue(updater.downloadVersion(latest, false, null));
        assertArrayEquals(bytes, Files.readAllBytes(downloads.resolve(file.getFileName())));

        bucket.stop(); // the right file is kept without asking the bucket
        assertTrue(updater.downloadVersion(latest, false, null));
    }
}
