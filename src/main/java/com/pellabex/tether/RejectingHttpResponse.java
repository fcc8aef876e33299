/*
 * Builds two complete HTTP responses once, at class load: a 200 reply carrying a JPEG decoded from
 * a Base64 resource, and a 403 reply carrying an HTML page resource. Each one is the header text
 * followed by the body bytes, with Content-Length set to the body length. A failed resource read
 * is rethrown as RuntimeException, so the class fails to initialise.
 */
package com.pellabex.tether;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RejectingHttpResponse {
    static final byte[] FORBIDDEN_RESP;
    static final byte[] FORBIDDEN_RESP_IMG;
    static {
        byte[] bytes;

        String str;
        try {
            bytes = ResourceUtil.getBytes("unsecureImage.txt");
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // The resource holds Base64 text, and Content-Length uses the decoded length; for
            // example, 4,000 unpadded characters decode to 3,000 bytes and give "Content-Length:
            // 3000".
            byte[] b = Base64.getDecoder().decode(bytes);

            str = "HTTP/1.1 200 OK\r\n" + "Server: nginx/1.14.0 (Ubuntu)\r\n" + "Content-Type: image/jpeg\r\n" +
                    "Accept-Ranges: none\r\n" + "Content-Length: " + b.length + "\r\n\r\n";

            byte[] header;
            try {
                header = str.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                header = str.getBytes();
            }
            try {
                os.write(header);
                os.write(b);

            } catch (IOException e) {
                e.printStackTrace();
            }
            FORBIDDEN_RESP_IMG = os.toByteArray();
        } catch (IOException e){
            Logger.err(e);
            throw new RuntimeException(e);
        }

        try {
            bytes = ResourceUtil.getBytes("unsecureErrorPage.html");
            str = "HTTP/1.1 403 Forbidden\r\n" + "Server: nginx/1.14.0 (Ubuntu)\r\n" + "Content-Type: text/html; charset=UTF-8\r\n" +
                    "Accept-Ranges: none\r\n" + "Content-Length: " + bytes.length + "\r\n\r\n";

            // Same layout as the image reply, but joined with array copies: the header at offset 0
            // and the body starting at rest.length.
            byte[] rest = str.getBytes(StandardCharsets.UTF_8);
            FORBIDDEN_RESP = new byte[rest.length + bytes.length];
            System.arraycopy(rest, 0, FORBIDDEN_RESP, 0, rest.length);
            System.arraycopy(bytes, 0, FORBIDDEN_RESP, rest.length, bytes.length);
        } catch (IOException e){
            Logger.err(e);
            throw new RuntimeException(e);
        }
    }

}
