/*
 * Finds, downloads and launches installer updates published in a Google Cloud Storage bucket.
 * getLatestVersion lists objects under a platform- and edition-specific prefix and turns each into
 * a Version. It keeps those on the configured build channel that count as critical and returns the
 * highest version. downloadVersion saves that installer under the system temp directory, reusing
 * an existing file whose MD5 matches the listing, and launchInstaller runs the file at the same
 * path, so both must receive the same Version. Proxied requests go through a local SOCKS proxy on
 * ProxyConnector.PROXY_PORT.
 */
package com.pellabex.tether;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

class VersionUpdater {

    private static final String STORAGE_URL = "https://www.googleapis.com/storage/v1/b/tether-app/o";
    /**
     * Read once when the class loads; it defaults to "Release" and is compared with each item's
     * Branch metadata, ignoring case.
     */
    private static final String CHANNEL =
            System.getProperty("com.pellabex.tether.build.CHANNELxxx", "Release");

    VersionUpdater() {
        Logger.info(
                "The build channel "
                        + CHANNEL
                        + "    from props: "
                        + System.getProperty("com.pellabex.tether.build.CHANNEL"));
    }

    /**
     * Builds the listing query: on Windows without IS_PRO it yields maxResults=100&prefix=windows/
     * followed by APP_NAME and -installer. Every non-Windows system uses the osx prefixes, and the
     * listing is capped at 100 objects.
     */
    private String getParams() {
        StringBuilder builder = new StringBuilder("maxResults=100&prefix=");
        if (OS.isWindows()) {
            builder.append(Launcher.IS_PRO ? "windows-pro/" : "windows/");
        } else {
            builder.append(Launcher.IS_PRO ? "osx-pro/" : "osx/");
        }
        builder.append(Launcher.APP_NAME);
        builder.append("-installer");
        return builder.toString();
    }

    /**
     * Calls on one instance run one at a time. An HTTP error status surfaces as IOException from
     * getInputStream, and the connection is disconnected afterwards either way.
     */
    synchronized Version getLatestVersion(final boolean useProxy) throws IOException {
        String params = getParams();
        URL url = new URL(STORAGE_URL + "?" + params);
        HttpURLConnection connection;
        if (useProxy) {
            Logger.info("Version updater, using proxy");
            connection =
                    (HttpURLConnection)
                            url.openConnection(
                                    new Proxy(
                                            Proxy.Type.SOCKS,
                                            new InetSocketAddress(
                                                    "127.0.0.1", ProxyConnector.PROXY_PORT)));
        } else {
            Logger.info("Version updater, not using proxy");
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setDoInput(true);
        try (InputStream is = connection.getInputStream()) {
            return getLatestVersion(is);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole body byte by byte, mapping each byte to one char, which keeps ASCII JSON
     * intact. Items that fail to parse as a Version are logged and skipped rather than aborting
     * the listing. If none survive the channel and critical filters, an IOException is thrown.
     */
    private Version getLatestVersion(final InputStream is) throws IOException {
        StringBuilder buf = new StringBuilder();
        int c;
        while ((c = is.read()) >= 0) {
            buf.append((char) c);
        }
        String json = buf.toString();
        List<Version> versionList = new ArrayList<>();
        JSONObject response = new JSONObject(json);
        JSONArray array = response.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            try {
                Version version = new Version(array.getJSONObject(i));
                if (version.matchesBuildChannel() && version.isCritical()) {
                    versionList.add(version);
                }
            } catch (Exception e) {
                Logger.err(e);
            }
        }
        if (versionList.size() == 0) {
            throw new IOException("No versions!!!!");
        }
        Collections.sort(versionList);
        return versionList.get(0);
    }

    /**
     * The file name comes from the validated installer name, so the path stays directly inside
     * java.io.tmpdir.
     */
    private File getTempFile(Version version) {
        return new File(System.getProperty("java.io.tmpdir"), version.getName());
    }

    /**
     * Returns true when the temp file holds an installer whose MD5 matches the listing,
     * downloading it first unless an existing file already matches. Returns false on a non-200
     * status or when the downloaded bytes do not match. A mismatched file is left in place, and
     * the next call downloads again because its hash check fails. status, when not null, receives
     * the percentage done.
     */
    boolean downloadVersion(Version version, boolean useProxy, Consumer<Integer> status)
            throws IOException {
        File installerFile = getTempFile(version);
        Logger.info("installer path " + installerFile.getAbsolutePath());
        if (installerFile.exists()) {
            Logger.info("installer file exists, validating md5");
            if (checkMD5(version, installerFile)) {
                Logger.info("md5 hashes match, skipping download");
                return true;
            } else {
                Logger.info("md5 hashes do not match, initiating new download");
            }
        } else {
            if (!installerFile.createNewFile()) {
                throw new IOException("Can't create installer file");
            }
        }
        final URL url = new URL(version.getUrl());
        final HttpURLConnection connection;
        if (useProxy) {
            connection =
                    (HttpURLConnection)
                            url.openConnection(
                                    new Proxy(
                                            Proxy.Type.SOCKS,
                                            new InetSocketAddress(
                                                    "127.0.0.1", ProxyConnector.PROXY_PORT)));
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setDoInput(true);
        connection.connect();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return false;
        }
        try (InputStream is = connection.getInputStream();
             OutputStream os = new FileOutputStream(installerFile)) {
            long length, read = 0;
            int len;
            long lastUpdate = 0;
            byte[] buf = new byte[1024];
            // Content-Length must be present; a missing header makes parseLong throw
            // NumberFormatException.
            length = Long.parseLong(connection.getHeaderField("Content-Length"));
            MessageDigest md5Digest = getMd5Digest();
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
                md5Digest.update(buf, 0, len);
                read += len;
                long now = System.currentTimeMillis();
                if (null != status) {
                    // lastUpdate starts at 0, so the first chunk reports at once and later reports
                    // come at most every 500 ms. Example: 512000 of 2048000 bytes read gives 25.
                    if (now - lastUpdate > 500) {
                        lastUpdate = now;
                        int percent = (int) (read * 100 / length);
                        status.accept(percent);
                    }
                }
            }
            if (version.compareMd5(md5Digest.digest())) {
                return true;
            } else {
                Logger.info("md5 mismatch");
                return false;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Starts the installer from the temp path. On Windows it goes through the native launchProcess
     * and throws if that reports failure. On macOS it runs open, waits for it and throws if the
     * exit code is non-zero. On any other system it does nothing.
     */
    void launchInstaller(Version version) {
        String path = getTempFile(version).getPath();
        if (OS.isWindows()) {
            if (WindowsUtil.launchProcess(path, "FetchConnect-intstaller.exe InAppUpdate")) {
                return;
            } else {
                throw new RuntimeException("Can't create process");
            }
        } else if (OS.isMacOS()) {
            Logger.info("The installer path: " + path);
            try {
                Process process =
                        new ProcessBuilder().redirectErrorStream(true).command("open", path).start();
                int result = process.waitFor();
                if (0 != result) {
                    throw new RuntimeException("Could not install update!");
                } else {
                    Logger.info("ret: " + result);
                }
            } catch (IOException | InterruptedException ie) {
                Logger.err(ie);
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers up the stack can still see it.
                if (ie instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new RuntimeException("Could not install update!", ie);
            }
        }
    }

    private boolean checkMD5(Version version, File file) throws IOException {
        byte[] buf = new byte[1024];
        MessageDigest md5Digest = getMd5Digest();
        try (InputStream is = new FileInputStream(file)) {
            int len;
            while ((len = is.read(buf)) > 0) {
                md5Digest.update(buf, 0, len);
            }
        }
        return version.compareMd5(md5Digest.digest());
    }

    /**
     * Every Java SE platform must provide MD5, so the catch is not expected to run; it becomes
     * unchecked so callers need no handling.
     */
    private MessageDigest getMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.err(e);
            throw new RuntimeException(e);
        }
    }

    static class Version implements Comparable<Version> {

        private final String version;
        private final String name;
        private final String url;
        private final String md5;
        private final String branch;
        private final boolean critical;

        Version(JSONObject object) {
            // Keeps the second /-separated segment, so windows/App-installer.exe gives
            // App-installer.exe. A name without / throws ArrayIndexOutOfBoundsException, which the
            // listing loop skips. The checks reject anything that is not a plain file name,
            // keeping getTempFile inside the temp directory.
            this.name = object.getString("name").split("/")[1];
            if (name.isEmpty()
                    || ".".equals(name)
                    || "..".equals(name)
                    || name.indexOf('\\') >= 0
                    || !name.equals(new File(name).getName())) {
                throw new IllegalStateException("invalid installer name: " + name);
            }
            if (!object.has("metadata")) {
                throw new IllegalStateException("missing metadata");
            }
            JSONObject metaDataObject = object.getJSONObject("metadata");
            this.version = metaDataObject.getString("Version");
            // A missing Branch counts as alpha, and a missing Critical counts as not critical.
            this.branch = metaDataObject.has("Branch") ? metaDataObject.getString("Branch") : "alpha";
            this.critical =
                    metaDataObject.has("Critical")
                            && "true".equalsIgnoreCase(metaDataObject.getString("Critical"));
            this.url = object.getString("mediaLink");
            this.md5 = object.getString("md5Hash");
            if (url == null || version == null || name == null || md5 == null) {
                throw new IllegalStateException("some null data:,\n" + object.toString(2));
            }
        }

        String getVersion() {
            return version;
        }

        String getUrl() {
            return url;
        }

        String getName() {
            return name;
        }

        String getMd5() {
            return md5;
        }

        /**
         * Alpha builds always count as critical. With the default Release channel, an item passes
         * the listing filter only if its Branch is release in any case and Critical is true.
         */
        boolean isCritical() {
            return critical || "alpha".equalsIgnoreCase(this.branch);
        }

        boolean matchesBuildChannel() {
            return CHANNEL.equalsIgnoreCase(this.branch);
        }

        /**
         * Cloud Storage reports md5Hash as Base64 of the raw MD5 digest, so the computed digest is
         * Base64 encoded before comparing.
         */
        boolean compareMd5(byte[] digest) {
            byte[] encoded = Base64.getEncoder().encode(digest);
            String encodedString = new String(encoded, StandardCharsets.UTF_8);
            Logger.info(md5 + " ?= " + encodedString);
            return md5.equalsIgnoreCase(encodedString);
        }

        @Override
        public int compareTo(Version version) {
            // Arguments are reversed so that sorting puts the highest version first: 1.10 sorts
            // before 1.9.
            return compareVersions(version.version, this.version);
        }

        /**
         * Compares dot-separated versions part by part, numbers by their value (1.9 is below 1.10)
         * and any other part as text; a missing part counts as 0.
         */
        static int compareVersions(String version, String other) {
            // Example: 2.0.1 against 2.0 compares 1 with 0 and returns a positive value.
            String[] parts = version.split("\\.");
            String[] otherParts = other.split("\\.");
            for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
                String part = i < parts.length ? parts[i] : "0";
                String otherPart = i < otherParts.length ? otherParts[i] : "0";
                // The 1-to-18-digit limit keeps parseLong within long range. Longer or mixed parts
                // fall back to String.compareTo, where 10a sorts before 9 because 1 precedes 9.
                int result = part.matches("\\d{1,18}") && otherPart.matches("\\d{1,18}")
                        ? Long.compare(Long.parseLong(part), Long.parseLong(otherPart))
                        : part.compareTo(otherPart);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }
    }
}
