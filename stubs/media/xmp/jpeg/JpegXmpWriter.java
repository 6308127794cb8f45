/*
 * Stand-in for the XMP writer library media.xmp, which no registry serves: writes the packet into
 * a JPEG as an APP1 segment ("http://ns.adobe.com/xap/1.0/\0" + packet), placed after SOI and the
 * leading JFIF (APP0) and Exif (APP1) segments. Existing XMP segments, main and extended, are
 * left out.
 */
package media.xmp.jpeg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import media.xmp.writer.XmpWriter;

public class JpegXmpWriter extends XmpWriter {

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(ASCII);
    private static final byte[] EXTENDED_XMP_HEADER = "http://ns.adobe.com/xmp/extension/\0".getBytes(ASCII);
    private static final byte[] EXIF_HEADER = "Exif\0\0".getBytes(ASCII);
    private static final int SOI = 0xD8, EOI = 0xD9, SOS = 0xDA, APP0 = 0xE0, APP1 = 0xE1;

    public JpegXmpWriter(String xmp) {
        super(xmp);
    }

    @Override
    public void write(InputStream input, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(input);
        if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != SOI) {
            throw new IOException("not a JPEG stream");
        }
        out.write(0xFF);
        out.write(SOI);
        boolean written = false;
        while (true) {
            if (in.readUnsignedByte() != 0xFF) {
                throw new IOException("JPEG marker expected");
            }
            int marker;
            do {
                marker = in.readUnsignedByte();
            } while (marker == 0xFF);
            if (marker == EOI) {
                if (!written) {
                    writeXmpSegment(out);
                }
                out.write(0xFF);
                out.write(EOI);
                return;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                // TEM and RSTn carry no length.
                out.write(0xFF);
                out.write(marker);
                continue;
            }
            int length = in.readUnsignedShort();
            if (length < 2) {
                throw new IOException("bad JPEG segment length");
            }
            byte[] data = new byte[length - 2];
            in.readFully(data);
            if (marker == APP1 && (startsWith(data, XMP_HEADER) || startsWith(data, EXTENDED_XMP_HEADER))) {
                continue;
            }
            boolean leading = marker == APP0 || (marker == APP1 && startsWith(data, EXIF_HEADER));
            if (!written && !leading) {
                writeXmpSegment(out);
                written = true;
            }
            out.write(0xFF);
            out.write(marker);
            out.write(length >> 8);
            out.write(length & 0xFF);
            out.write(data);
            if (marker == SOS) {
                // The entropy-coded data and everything after it are copied unchanged.
                copyAll(in, out);
                return;
            }
        }
    }

    private void writeXmpSegment(OutputStream out) throws IOException {
        int length = 2 + XMP_HEADER.length + packet.length;
        if (length > 0xFFFF) {
            throw new IOException("XMP packet too large for one APP1 segment");
        }
        out.write(0xFF);
        out.write(APP1);
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(XMP_HEADER);
        out.write(packet);
    }
}
