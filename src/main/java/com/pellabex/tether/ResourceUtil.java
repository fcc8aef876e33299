/*
 * Loads resources through the system class loader and reads them fully into byte arrays.
 */
package com.pellabex.tether;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ResourceUtil {
    static URL getResource(String name) {
        return ClassLoader.getSystemResource(name);
    }
    
    static byte[] getBytes(String name) throws IOException {
        return getBytes(ClassLoader.getSystemResource(name));
    }
    /**
     * Copies the stream in reads of up to 1024 bytes until read returns -1, so a 2,500-byte
     * resource needs at least three reads. try-with-resources closes the stream even when a read
     * fails.
     */
    static byte[] getBytes(URL url) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (InputStream is = url.openStream()) {
            int l;
            while ((l = is.read(buf)) > 0) {
                os.write(buf, 0, l);
            }

        }
        return os.toByteArray();
    }
}
