/*
 * Loads and saves the application's preferences as an XML properties file in a per-user folder,
 * chosen once when the class loads. The static block picks the folder and the constructor reads
 * the file or creates it. Each typed getter reads the in-memory Properties, and each setter
 * updates them and then rewrites the whole file through save().
 */
package com.pellabex.tether;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

class Settings  {
    private static final String WORKING_DIR;
    private static final String PROP_PATH;

    static final String HTTPS_ONLY = "com.pellabex.tether.HTTPS_ONLY";
    static final String DNS_OVER_TLS = "com.pellabex.tether.DNS_OVER_TLS";
    static final String SHOW_SPLASH_OSX = "com.pellabex.tether.SHOW_SPLASH_OSX";
    static final String SHOW_ITUNES_ERROR = "com.pellabex.tether.SHOW_ITUNES_ERROR";
    private static final String LICENSE_KEY = "com.pellabex.tether.LICENSE_KEY";
    static final String DNS_OVER_TLS_PROVIDER = "com.pellabex.tether.DNS_OVER_TLS_PROVIDER";
    static final String SUBSCRIPTION_INFO = "com.pellabex.tether.SUBSCRIPTION_INFO";

    static {
        // On systems other than Windows the folder is a hidden one under the home directory, named
        // with a leading dot plus the application name.
        String workingDir;
        if (OS.isWindows()) {
            // an existing settings file directly in APPDATA is still used
            String path = System.getenv("APPDATA") + File.separator + "settings.xml";
            if (new File(path).exists()) {
                workingDir = System.getenv("APPDATA");
            } else {
                workingDir = System.getenv("APPDATA") + File.separator + Launcher.APP_NAME;
            }
        } else {
            workingDir = System.getProperty("user.home") + File.separator + "." + Launcher.APP_NAME;
        }
        // Only a thrown exception switches to the plain home directory. If mkdirs returns false it
        // is ignored and the chosen path is kept.
        try {
            File wd = new File(workingDir);
            if (!wd.exists()) {
                //noinspection ResultOfMethodCallIgnored
                wd.mkdirs();
            }
        } catch (Exception e) {
            Logger.err(e);
            workingDir = System.getProperty("user.home");
        }
        WORKING_DIR = workingDir;
        // Built with a forward slash rather than File.separator, which java.io.File also accepts
        // on Windows.
        PROP_PATH = WORKING_DIR + "/settings.xml";
    }

    private final Properties properties;

    /**
     * On first run this creates an empty file and leaves the properties empty, so every getter
     * returns its default. An IOException, including a parse failure on an existing file, is only
     * logged and not thrown.
     */
    Settings() {
        this.properties = new Properties();
        try {
            File file = new File(PROP_PATH);
            Logger.info("Settings file path: " + file.getAbsolutePath());
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    throw new IOException("Could not create properties file");
                }
            } else {
                try (InputStream is = new FileInputStream(file)) {
                    properties.loadFromXML(is);
                }
            }
        } catch (IOException e) {
            Logger.err(e);
        }
    }

    boolean shouldItunesShowErrorDialog() {
        boolean val = getBooleanProperty(SHOW_ITUNES_ERROR);
        if (val) {
            setBooleanProperty(SHOW_ITUNES_ERROR, true);
        }
        return val;
    }
    boolean getHttpsOnly() {
        return getBooleanProperty(HTTPS_ONLY);
    }
    void setHttpsOnly(boolean val) {
        setBooleanProperty(HTTPS_ONLY, val);
    }
    boolean getDNSOverTLS() { return getBooleanProperty(DNS_OVER_TLS); }
    void setDNSOverTLS(boolean val) { setBooleanProperty(DNS_OVER_TLS,val); }
    boolean showSplashDialog() {
        return getBooleanProperty(SHOW_SPLASH_OSX, true);
    }
    void setShowSplashDialog(boolean val) { setBooleanProperty(SHOW_SPLASH_OSX, !val); }

    String getDnsProvider() { return properties.getProperty(DNS_OVER_TLS_PROVIDER, "1.1.1.1"); }
    void setDnsOverTlsProvider(String val) { properties.setProperty(DNS_OVER_TLS_PROVIDER, val); save(); }

    void setSubscriptionInfo(String val) { properties.setProperty(SUBSCRIPTION_INFO, val); save(); }
    String getSubscriptionInfo() { return properties.getProperty(SUBSCRIPTION_INFO); }

    void setLicenseKey(String val) { if (val != null) { properties.setProperty(LICENSE_KEY, val); save(); } }
    /**
     * Removing the license key also drops the stored subscription info, so getSubscriptionInfo
     * returns null afterwards.
     */
    void deleteLicenseKey() { properties.remove(LICENSE_KEY); properties.remove(SUBSCRIPTION_INFO); save(); }
    String getLicenseKey() {
        return properties.getProperty(LICENSE_KEY);
    }

    /**
     * Only a stored value equal to true, ignoring case, counts as true. A missing key or any other
     * text reads as false.
     */
    private boolean getBooleanProperty(String key) {
        return "true".equalsIgnoreCase(properties.getProperty(key, "false"));
    }

    private boolean getBooleanProperty(String key, boolean defaultVal) {
        return "true".equalsIgnoreCase(
                properties.getProperty(key, defaultVal ? "true" : "false")
        );
    }

    private void setBooleanProperty(String key, boolean val) {
        properties.setProperty(key, val ? "true" : "false");
        save();
    }

    /**
     * Writes every property, not just the changed one, replacing the file's contents. An
     * IOException is rethrown as an unchecked RuntimeException, so each setter can throw one.
     */
    void save() {
        File file = new File(PROP_PATH);
        try (OutputStream os = new FileOutputStream(file)) {
            properties.storeToXML(os, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
