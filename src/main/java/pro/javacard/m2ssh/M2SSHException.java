package pro.javacard.m2ssh;

import java.io.IOException;

/**
 * A failure of the session as a whole: a closed connection, a refused greeting, an error
 * from the server or a protocol violation.
 */
public final class M2SSHException extends IOException {
    /**
     * The serialized form holds a single int field.
     */
    private static final long serialVersionUID = 1;
    /**
     * 0 means the failure did not come from the server's ERROR message.
     */
    private final int code;

    public M2SSHException(final String message) {
        this(message, 0, null);
    }

    public M2SSHException(final String message, final Throwable cause) {
        this(message, 0, cause);
    }

    /**
     * @param code The error code of the server's ERROR message, or 0.
     */
    public M2SSHException(final String message, final int code, final Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** @return The server's error code, or 0 when the failure is not the server's word. */
    public int code() {
        return code;
    }
}
