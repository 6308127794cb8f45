/*
 * Stand-in for the XMP writer library media.xmp (XmpInserter, XmpWriter, JpegXmpWriter,
 * FallbackXmpWriter), which no registry serves. XmpInserter copies an image stream to an output
 * stream while the given writer puts its XMP packet into it: a JPEG gets it in an APP1 segment, a
 * PNG in an iTXt chunk. A packet already in the file is replaced.
 */
package media.xmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import media.xmp.writer.XmpWriter;

public final class XmpInserter {

    private XmpInserter() {
    }

    /**
     * Copies in to out with the writer's packet inserted. Throws IOException when the stream is
     * not of the writer's format or is cut short; out then holds only part of the file.
     */
    public static void insert(InputStream in, OutputStream out, XmpWriter writer) throws IOException {
        writer.write(in, out);
        out.flush();
    }
}
