/*
 * Stand-in for the XMP writer library media.xmp, which no registry serves: the base of the
 * format writers. It holds the XMP packet, UTF-8 encoded, and copies a stream with the packet put
 * into it (see XmpInserter).
 */
package media.xmp.writer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class XmpWriter {

    protected final byte[] packet;

    protected XmpWriter(String xmp) {
        packet = xmp.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Copies in to out, putting the packet in the place the format keeps XMP and leaving out any
     * XMP packet the input already has.
     */
    public abstract void write(InputStream in, OutputStream out) throws IOException;

    protected static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    protected static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) {
                throw new IOException("unexpected end of stream");
            }
            out.write(buffer, 0, read);
            count -= read;
        }
    }

    protected static void copyAll(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
