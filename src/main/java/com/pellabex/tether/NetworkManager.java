/*
 * Contract for system proxy control. setProxySettings points each proxy type at an address and
 * port, setProxyEnabled turns the proxies on or off, and saveSettings records the current state
 * for restoreSettings to put back; the boolean results report success.
 */
package com.pellabex.tether;

import java.util.List;

/**
 * Reads and changes the system's proxy settings.
 */
public interface NetworkManager {
    boolean setProxyEnabled(boolean enabled);

    boolean setProxySettings(List<ProxySettings> proxySettings);

    void saveSettings();

    void restoreSettings();

    /**
     * Plain mutable holder of one proxy's type, address and port.
     */
    class ProxySettings {
        private ProxyType type;
        private String ip;
        private int port;

        public ProxyType getType() {
            return type;
        }

        public void setType(ProxyType type) {
            this.type = type;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        /**
         * The text is the protocol's name in a Windows proxy connection string, e.g. "https".
         */
        public enum ProxyType {
            HTTPS, HTTP, SOCKS;

            @Override
            public String toString() {
                return name().toLowerCase();
            }
        }
    }
}
