// Stand-in for the engine's stream helpers: written from this project's callers; not the engine itself.
package com.eviware.soapui.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoapUITools {

    private static final int BUFFER_SIZE = 8192;

    private SoapUITools() {
    }

    /**
     * Reads the stream to its end, or at most maxSize bytes when maxSize is above 0. The stream is
     * left open.
     */
    public static ByteArrayOutputStream readAll(InputStream in, long maxSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        long remaining = maxSize > 0 ? maxSize : Long.MAX_VALUE;
        int read;
        while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out;
    }

    /**
     * Copies the stream to its end into out; neither stream is closed.
     */
    public static void writeAll(OutputStream out, InputStream in) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }
}
