package pro.javacard.m2ssh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * m2ssh protocol version 1: the message numbers and codes, and the messages as wire-format
 * byte strings.
 */
public final class M2SSHProtocol {
    /**
     * A greeting carrying any other version is refused by the client.
     */
    public static final int VERSION = 1;

    /** The service name. */
    public static final String SERVICE = "m2ssh-1";

    // The message numbers of the framing. These are sent as the type octet after the length,
    // so each must fit one octet.
    public static final int GREETING   = 1;
    public static final int STAT       = 2;
    public static final int PUT        = 3;
    public static final int GET        = 4;
    public static final int COMMIT     = 5;
    public static final int STATUS     = 6;
    public static final int CONTENT    = 7;
    public static final int ERROR      = 8;

    // The code of a CONTENT message.
    public static final byte CONTENT_PRESENT = 0;
    public static final byte CONTENT_ABSENT  = 1;

    // The error codes of an ERROR message.
    public static final byte ERR_CONFLICT   = 1;
    public static final byte ERR_DENIED     = 2;
    public static final byte ERR_LOCKED     = 3;
    public static final byte ERR_TIMEOUT    = 4;
    public static final byte ERR_TOO_LARGE  = 5;
    public static final byte ERR_INTERNAL   = 6;
    public static final byte ERR_PROTOCOL   = 7;

    /**
     * A COMMIT has no body beyond its type.
     */
    private static final byte[] NOTHING = new byte[0];

    private M2SSHProtocol() {
    }

    public static byte[] greeting(final int version) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        new SSHWireOutputStream(buffer).ssh_uint32(version);
        // 0 octets follow a greeting: the length covers the type and the version only.
        return frame(GREETING, buffer.toByteArray(), 0);
    }

    public static byte[] stat(final List<String> paths) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        final var contents = new SSHWireOutputStream(buffer);
        for (final var path : paths) {
            contents.ssh_string(path);
        }
        return frame(STAT, buffer.toByteArray(), 0);
    }

    public static byte[] get(final String path) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        new SSHWireOutputStream(buffer).ssh_string(path);
        return frame(GET, buffer.toByteArray(), 0);
    }

    public static byte[] commit() {
        return frame(COMMIT, NOTHING, 0);
    }

    public static byte[] status(final byte... codes) {
        return frame(STATUS, codes, 0);
    }

    public static byte[] error(final byte code, final String message) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        final var contents = new SSHWireOutputStream(buffer);
        contents.ssh_byte(code);
        contents.ssh_string(message);
        return frame(ERROR, buffer.toByteArray(), 0);
    }

    /** The header of a put: it promises the octets of the file that follow it. */
    public static byte[] putHeader(final String path, final long dataLength) throws IOException {
        final var buffer = new ByteArrayOutputStream();
        new SSHWireOutputStream(buffer).ssh_string(path);
        // The data octets are counted in the length but not in the returned bytes; the caller must
        // send exactly dataLength octets after them.
        return frame(PUT, buffer.toByteArray(), dataLength);
    }

    /** The header of a content message: the file's presence code and the number of octets
     * that follow it. */
    public static byte[] contentHeader(final byte code, final long dataLength) {
        return frame(CONTENT, new byte[] {code}, dataLength);
    }

    /** The length, type and head of a message, whose length also counts the trailing
     * octets sent after it. */
    private static byte[] frame(final int type, final byte[] head, final long more) {
        // A put of path "a" with 10 data octets: head is 4 + 1 = 5 octets, so the length is 1 + 5
        // + 10 = 16, while the array built below holds only 4 + 1 + 5 = 10 octets.
        final var length = 1 + head.length + more;
        // The length field is a uint32, and the sum going negative signals long overflow.
        if (more < 0 || length < 0 || length > 0xFFFF_FFFFL) {
            throw new IllegalArgumentException("a message of " + length
                + " octets does not fit the framing length");
        }
        final var message = new byte[4 + 1 + head.length];
        // Big-endian, as the other uint32 values of the wire.
        message[0] = (byte) (length >>> 24);
        message[1] = (byte) (length >>> 16);
        message[2] = (byte) (length >>> 8);
        message[3] = (byte) length;
        message[4] = (byte) type;
        System.arraycopy(head, 0, message, 5, head.length);
        return message;
    }
}
