package pro.javacard.m2ssh;

import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encoder of the ssh wire primitives of RFC 4251 section 5. Writes go straight to the
 * underlying stream, and the data of a put is copied without buffering it whole.
 */
public final class SSHWireOutputStream extends FilterOutputStream {
    /**
     * 32 KiB per chunk bounds memory for any put size.
     */
    private static final int BUFFER = 32 * 1024;

    /**
     * @param out The stream to encode to.
     */
    public SSHWireOutputStream(final OutputStream out) {
        super(out);
    }

    /**
     * Writes a uint32: unsigned and big-endian.
     * @param value The value, 0 - 4294967295.
     */
    public void ssh_uint32(final long value) throws IOException {
        // write(int) keeps only the low eight bits, which slices the value into four octets;
        // higher bits of a larger value are lost.
        out.write((int) (value >>> 24));
        out.write((int) (value >>> 16));
        out.write((int) (value >>> 8));
        out.write((int) value);
    }

    /**
     * Writes a string.
     * @param value The octets.
     */
    public void ssh_bytes(final byte[] value) throws IOException {
        // An ssh string is its uint32 length followed by the octets.
        ssh_uint32(value.length);
        out.write(value, 0, value.length);
    }

    /**
     * Writes a string of UTF-8 text.
     * @param value The string.
     */
    public void ssh_string(final String value) throws IOException {
        ssh_bytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public void ssh_byte(final int octet) throws IOException {
        out.write(octet);
    }

    /**
     * Copies octets from a source to the stream, exactly the given number of them. These
     * are the octets a caller declared to follow a put request.
     * @throws EOFException If the source ends first, which leaves the session's framing
     * violated.
     */
    public void pipe(final InputStream source, final long count) throws IOException {
        final var buffer = new byte[BUFFER];
        var left = count;
        while (left > 0) {
            // The cast is within the int range, since the value is at most the buffer length.
            final var read = source.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new EOFException("source ran out after " + (count - left)
                    + " of " + count + " octets");
            }
            // The octets that were already written stay on the wire if the source fails partway.
            out.write(buffer, 0, read);
            left -= read;
        }
    }

    @Override
    public void write(final byte[] octets, final int offset, final int length) throws IOException {
        // FilterOutputStream would otherwise write the array one octet at a time.
        out.write(octets, offset, length);
    }
}
