package pro.javacard.m2ssh;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decoder of the ssh wire primitives of RFC 4251 section 5.
 *
 * <p>Each primitive reads exactly its own octets and nothing more, so the stream always
 * stays at a known point between messages.</p>
 */
public final class SSHWireInputStream extends FilterInputStream {
    /**
     * 32 KiB per read, so a large file is never held whole in memory.
     */
    private static final int BUFFER = 32 * 1024;

    /**
     * @param in The stream to decode.
     */
    public SSHWireInputStream(final InputStream in) {
        super(in);
    }

    /**
     * Reads a single byte.
     * @return The byte.
     * @throws EOFException At the end of the stream.
     */
    public int get_byte() throws IOException {
        // Reads the wrapped stream directly, so decoding never reads ahead.
        final var value = in.read();
        if (value < 0) {
            throw new EOFException("end of stream");
        }
        return value;
    }

    /**
     * Reads a uint32: unsigned and big-endian.
     * @return The value, 0 - 4294967295.
     */
    public long get_uint32() throws IOException {
        final var octets = get_bytes(4);
        // Masked to long, so octets FF FF FF FF give 4294967295, not -1.
        return ((octets[0] & 0xFFL) << 24)
            | ((octets[1] & 0xFFL) << 16)
            | ((octets[2] & 0xFFL) << 8)
            |  (octets[3] & 0xFFL);
    }

    /**
     * Reads a string.
     * @return The string, decoded as UTF-8.
     */
    public String get_string() throws IOException {
        final var length = get_uint32();
        // A length above the int range throws rather than being truncated.
        return new String(get_bytes(Math.toIntExact(length)), StandardCharsets.UTF_8);
    }

    /**
     * Reads exactly the given number of octets. {@link InputStream#read(byte[], int, int)}
     * may return fewer, so it is called until all have arrived.
     * @throws EOFException If the stream ends first.
     */
    public byte[] get_bytes(final int count) throws IOException {
        // The buffer grows with the octets that actually arrive, not with the announced count.
        final var octets = in.readNBytes(count);
        if (octets.length < count) {
            throw new EOFException("end of stream after " + octets.length + " of " + count + " octets");
        }
        return octets;
    }

    /**
     * Copies octets from the stream to a sink, exactly the given number of them, without
     * holding them all in memory.
     * @throws EOFException If the stream ends first.
     */
    public void pipe(final OutputStream sink, final long count) throws IOException {
        final var buffer = new byte[BUFFER];
        var left = count;
        while (left > 0) {
            // The cast is within the int range, since the value is at most the buffer length.
            final var read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new EOFException("end of stream with " + left
                    + " of " + count + " octets to go");
            }
            // Written as it arrives, so a failure partway leaves the sink holding a prefix of the
            // data.
            sink.write(buffer, 0, read);
            left -= read;
        }
    }
}
