/*
 * Stand-in for the XMP writer library media.xmp, which no registry serves: the writer for images
 * that are not JPEG, here PNG. The packet goes into an iTXt chunk with the keyword
 * "XML:com.adobe.xmp" (uncompressed, no language), placed before IEND; an existing XMP iTXt chunk
 * is left out.
 */
package media.xmp.fallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.CRC32;

import media.xmp.writer.XmpWriter;

public class FallbackXmpWriter extends XmpWriter {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final byte[] XMP_KEYWORD = "XML:com.adobe.xmp\0".getBytes(LATIN1);

    public FallbackXmpWriter(String xmp) {
        super(xmp);
    }

    @Override
    public void write(InputStream input, OutputStream output) throws IOException {
        DataInputStream in = new DataInputStream(input);
        DataOutputStream out = new DataOutputStream(output);
        byte[] signature = new byte[PNG_SIGNATURE.length];
        in.readFully(signature);
        if (!Arrays.equals(signature, PNG_SIGNATURE)) {
            throw new IOException("not a PNG stream");
        }
        out.write(signature);
        while (true) {
            int length = in.readInt();
            byte[] type = new byte[4];
            in.readFully(type);
            String typeName = new String(type, LATIN1);
            if (typeName.equals("iTXt")) {
                byte[] data = new byte[length];
                in.readFully(data);
                int crc = in.readInt();
                if (startsWith(data, XMP_KEYWORD)) {
                    continue;
                }
                out.writeInt(length);
                out.write(type);
                out.write(data);
                out.writeInt(crc);
            } else if (typeName.equals("IEND")) {
                writeXmpChunk(out);
                out.writeInt(length);
                out.write(type);
                copy(in, out, length + 4L);
                copyAll(in, out);
                out.flush();
                return;
            } else {
                out.writeInt(length);
                out.write(type);
                copy(in, out, (length & 0xFFFFFFFFL) + 4L);
            }
        }
    }

    private void writeXmpChunk(DataOutputStream out) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write("iTXt".getBytes(LATIN1));
        chunk.write(XMP_KEYWORD);
        chunk.write(0); // compression flag: uncompressed
        chunk.write(0); // compression method
        chunk.write(0); // empty language tag
        chunk.write(0); // empty translated keyword
        chunk.write(packet);
        byte[] typeAndData = chunk.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(typeAndData);
        out.writeInt(typeAndData.length - 4);
        out.write(typeAndData);
        out.writeInt((int) crc.getValue());
    }
}
