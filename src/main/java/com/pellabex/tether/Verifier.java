/*
 * Checks a license key against a remote license service and records the result in Settings. verify
 * and redeem both send the same JSON body through postEndpoint: the key, a device identifier
 * hashed from the hardware UUID, and the computer name. A reply is accepted only if it has an
 * "active" field, and its raw text is then saved as subscription info. When no key is stored,
 * verify instead opens one shared license window on the JavaFX thread, whose controller gets this
 * Verifier so it can redeem a key. HTTP error statuses surface as VerificationException, which
 * maps them to user-facing messages.
 */
package com.pellabex.tether;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.json.JSONObject;

public class Verifier {

    private static final String BASE_URL = "https://license.example";
    private static final String VERIFY_URL = BASE_URL + "/verify/";
    private static final String REDEEM_URL = BASE_URL + "/redeem/";

    private final Settings settings;

    public Verifier(Settings settings) {
        this.settings = settings;
    }

    /**
     * device_id is the Base64 SHA-256 of the machine UUID, so the raw UUID is not sent; it is
     * recomputed by running the OS command on every call.
     */
    private String getLicenseKeyJson(String licenseKey) {
        String deviceId = hashSHA256(getMachineId());
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("license_key", licenseKey);
        jsonBody.put("device_id", deviceId);
        jsonBody.put("device_name", OS.getComputerName());
        return jsonBody.toString();
    }

    /**
     * Returns the body of a 200 reply as text and throws VerificationException carrying the code
     * for any other status. With useProxy the request goes through an HTTP proxy on local port
     * 18889. Connect and read each time out after 5 seconds, and the finally disconnects whether
     * the body is returned or an exception is thrown while sending or reading.
     */
    String postEndpoint(String endpointUrl, String json, boolean useProxy) throws IOException {
        URL url = new URL(endpointUrl);
        HttpURLConnection con;
        // the body carries the license key, so only its size is logged
        Logger.info("The body length: " + json.length());
        if (useProxy) {
            con = (HttpURLConnection) url.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 18889)));
        } else {
            con = (HttpURLConnection) url.openConnection();
        }
        Logger.info("URL " + endpointUrl);
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json; utf-8");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);
        con.setDoInput(true);
        try (OutputStream os = con.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.flush();
            byte buf[] = new byte[1024];
            StringBuilder resp = new StringBuilder();
            int len;
            // check the status first; getInputStream throws on error codes
            Logger.info("THE RETURN CODE: " + con.getResponseCode());
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new VerificationException(con.getResponseCode());
            }
            try (InputStream is = con.getInputStream()) {
                while ((len = is.read(buf)) > 0) {
                    resp.append(new String(buf, 0, len));
                }
            }
            return resp.toString();
        } finally {
            con.disconnect();
        }
    }

    /**
     * Stores the reply and the key in settings and returns the "active" value. A non-200 status
     * passes through unchanged as VerificationException. Unparsable JSON, a missing "active" field
     * or a value getBoolean cannot read is logged with the raw reply and rethrown wrapped in a
     * plain IOException.
     */
    boolean redeem(String licenseKey, boolean useProxy) throws IOException {
        String json = getLicenseKeyJson(licenseKey);
        String result = postEndpoint(REDEEM_URL, json, useProxy);
        Logger.info("Got RESULT: " + result);
        try {
            JSONObject response = new JSONObject(result);
            if (!response.has("active")) {
                throw new IOException("Missing active key!!!");
            }
            settings.setSubscriptionInfo(result);
            settings.setLicenseKey(licenseKey);
            return response.getBoolean("active");
        } catch (Exception e) {
            Logger.err(e);
            Logger.info(result);
            throw new IOException(e);
        }
    }

    /**
     * Updates only the subscription info, never the key. With no stored key it opens the license
     * window and returns false without any network call; other failures propagate as in redeem.
     */
    boolean verify(boolean useProxy) throws IOException {
        String licenseKey = settings.getLicenseKey();
        if (null == licenseKey) {
            showRedeemLicenseKey(useProxy);
            return false;
        }
        String json = getLicenseKeyJson(licenseKey);
        String result = postEndpoint(VERIFY_URL, json, useProxy);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (!jsonObject.has("active")) {
                throw new IOException("Missing active key!!!");
            }
            settings.setSubscriptionInfo(result);
            return jsonObject.getBoolean("active");
        } catch (Exception e) {
            Logger.err(e);
            Logger.info(result);
            throw new IOException(e);
        }
    }

    /**
     * Returns the command output with all whitespace removed, or null if the command exits
     * non-zero or reading fails. On Windows every output line is kept; on macOS only lines
     * containing "Hardware UUID:" are kept, so the label is part of the result. Any other system
     * throws RuntimeException.
     */
    private String getMachineId() {
        try {
            Process process;
            if (OS.isWindows()) {
                process =
                        new ProcessBuilder()
                                .redirectErrorStream(true)
                                .command("powershell.exe", "(Get-CimInstance -Class Win32_ComputerSystemProduct).UUID")
                                .start();
            } else if (OS.isMacOS()) {
                process =
                        new ProcessBuilder()
                                .redirectErrorStream(true)
                                .command("system_profiler", "SPHardwareDataType")
                                .start();
            } else {
                throw new RuntimeException("Unknown operating system");
            }
            // Output is read to the end before waitFor so the child is not left blocked on a full
            // pipe; stderr is merged into this stream by redirectErrorStream.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            StringBuilder buf = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                if (OS.isMacOS()) {
                    if (line.contains("Hardware UUID:")) {
                        buf.append(line);
                    }
                } else {
                    buf.append(line);
                }
            }
            process.waitFor();
            Logger.info("process result for get machine id: " + process.exitValue());
            if (0 == process.exitValue()) {
                return buf.toString().replaceAll("\\s+", "");
            } else {
                return null;
            }
        } catch (IOException | InterruptedException ie) {
            Logger.err(ie);
            return null;
        }
    }

    /**
     * Hashes the UTF-8 bytes; the 32-byte digest always encodes to 44 Base64 characters.
     */
    private String hashSHA256(String input) {
        MessageDigest digest = getSHA256Digest();
        digest.update(input.getBytes(StandardCharsets.UTF_8));
        String hash = Base64.getEncoder().encodeToString(digest.digest());
        return hash;
    }

    private MessageDigest getSHA256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Logger.err(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Being an IOException, it passes unchanged through the throws clauses of postEndpoint, redeem
     * and verify, so callers can catch it and show getErrorMessage.
     */
    static class VerificationException extends IOException {
        private final int statusCode;

        VerificationException(int statusCode) {
            this.statusCode = statusCode;
        }

        /**
         * Maps 404, 403 and 405 to specific messages; every other status, for example 500 or 401,
         * gets the connectivity message.
         */
        public String getErrorMessage() {
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return "The license code you entered is invalid. Please enter a valid license code.";
            }
            if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                return "The license code you entered has already been redeemed by another computer. Please enter a different license code.";
            }
            if (statusCode == HttpURLConnection.HTTP_BAD_METHOD) {
                return "There is a problem with your FetchPro account. It could be a billing issue. Please call 555 010 0199 to speak to a FetchPro Customer Support Specialist about your account.";
            }
            return "FetchPro was unable to validate your account. Please confirm that you are connected to the Internet either through FetchPro or through WiFi.";
        }
    }

    /**
     * One license window shared by all instances, null when none is open; the close request clears
     * it so the next call builds a fresh window.
     */
    static Stage redeemLicenseKey;

    /**
     * Does nothing while the tutorial is showing. Otherwise it schedules work on the JavaFX
     * application thread that either focuses the open window or loads redeem.fxml into a fixed 250
     * by 125 window. That window's controller receives this Verifier and the proxy flag, and
     * failures while building it are logged, not rethrown.
     */
    private void showRedeemLicenseKey(boolean useProxy) {
        if (Tutorial.isShowing()) {
            return;
        }
        Platform.runLater(() -> {
            if (null != redeemLicenseKey) {
                redeemLicenseKey.requestFocus();
            } else {
                try {
                    FXMLLoader loader = new FXMLLoader(ResourceUtil.getResource("redeem.fxml"));
                    Parent parent = loader.load();
                    RedeemLicenseController controller = loader.getController();
                    controller.setVerifier(Verifier.this);
                    controller.setUseProxy(useProxy);
                    redeemLicenseKey = new Stage();
                    redeemLicenseKey.setTitle("License Code");
                    redeemLicenseKey.getIcons().add(new Image(ResourceUtil.getResource("tray-icon.png").openStream()));
                    redeemLicenseKey.setScene(new Scene(parent, 250, 125));
                    redeemLicenseKey.setResizable(false);
                    redeemLicenseKey.setOnCloseRequest(event -> redeemLicenseKey = null);
                    redeemLicenseKey.show();
                } catch (IOException e) {
                    Logger.err(e);
                }
            }
        });
    }
}
