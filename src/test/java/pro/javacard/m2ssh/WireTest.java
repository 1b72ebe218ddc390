/*
 * Checks the wire framing with byte-exact cases: the header M2SSHProtocol.putHeader builds,
 * unsigned reading of a four-octet length, and EOFException when input ends inside a value.
 */
package pro.javacard.m2ssh;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The framing of {@link M2SSHProtocol} and the primitives of the wire streams. */
class WireTest {
    /**
     * Takes ints so that tests can write octets such as 0xFF without casts; each is cut to its low
     * eight bits.
     */
    private static SSHWireInputStream wire(final int... octets) {
        final var bytes = new byte[octets.length];
        for (var i = 0; i < octets.length; i++) {
            bytes[i] = (byte) octets[i];
        }
        return new SSHWireInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    void putHeaderLengthCountsDataItDoesNotHold() throws IOException {
        // The header is 10 octets but its length says 16: one type octet, four for the string
        // length, one for "a", and the 10 data octets that follow it.
        assertArrayEquals(new byte[] {0, 0, 0, 16, M2SSHProtocol.PUT, 0, 0, 0, 1, 'a'},
                          M2SSHProtocol.putHeader("a", 10));
        // With 0xFFFFFFFF data octets the length, 6 plus the size, no longer fits in 32 bits, so
        // the header is refused.
        assertThrows(IllegalArgumentException.class, () -> M2SSHProtocol.putHeader("a", 0xFFFF_FFFFL));
    }

    @Test
    void uint32IsUnsigned() throws IOException {
        // Four 0xFF octets give 4294967295, not -1, which is why the value comes back as a long.
        assertEquals(4294967295L, wire(0xFF, 0xFF, 0xFF, 0xFF).get_uint32());
    }

    @Test
    void streamEndingMidValueThrows() {
        // Three octets of a four-octet value, then a string whose length says 3 but which has only
        // one octet.
        assertThrows(EOFException.class, () -> wire(0, 0, 1).get_uint32());
        assertThrows(EOFException.class, () -> wire(0, 0, 0, 3, 'a').get_string());
    }
}
