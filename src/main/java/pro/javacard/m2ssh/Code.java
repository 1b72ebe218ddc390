package pro.javacard.m2ssh;

/** A status octet of a STATUS reply. */
public enum Code {
    // A stat answers only ABSENT, PRESENT or DENIED, and a commit only COMMITTED.
    /** The path holds no file. */
    ABSENT(0),
    /** The path holds a file. */
    PRESENT(1),
    /** The file was stored. */
    STORED(2),
    /** The file was not stored. */
    IGNORED(3),
    /** Committed. */
    COMMITTED(4),
    /** Not allowed. */
    DENIED(5);

    private final byte value;

    Code(final int value) {
        // Kept as a byte, so it compares directly with the status octet read off the wire.
        this.value = (byte) value;
    }

    /** @return The octet this status is transmitted as. */
    public byte value() {
        return value;
    }

    /**
     * Takes a transmitted status octet to its status.
     * @param value A status octet.
     * @return The status it stands for.
     * @throws IllegalArgumentException If the octet stands for no status.
     */
    public static Code of(final byte value) {
        // A linear search is enough for six values.
        for (var code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        // Printed unsigned, so an octet above 127 shows as 128 - 255 rather than negative.
        throw new IllegalArgumentException("unknown status code " + (value & 0xFF));
    }
}
