/*
 * Runs M2SSHClient over two in-memory pipe pairs on the test thread alone, with the test playing
 * the server through reply and request. A test scripts every server message first, then makes the
 * client calls that consume them in order, and only then parses what the client sent, so each
 * reply must be written before the call that waits for it. open adds a current-version greeting
 * before building the client, while connectClient builds it over whatever is already written,
 * which lets the handshake tests put a bad first message there instead. Failure tests also check
 * that one failed call ends the session for every later call.
 */
package pro.javacard.m2ssh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's jobs against a server scripted in the test: the server's messages are written
 * into a pipe ahead of the client's requests, which are read back afterwards.
 */
class M2SSHClientTest {
    /** Room for every message of a test, so that the one test thread never blocks on a pipe. */
    private static final int PIPE = 64 * 1024;
    /** A reply timeout, so that a broken job fails the test instead of hanging it. */
    private static final int TIMEOUT = 5000;

    /**
     * The client reads from this pipe, and the test feeds it through toClient.
     */
    private final PipedInputStream clientIn = new PipedInputStream(PIPE);
    private final PipedOutputStream toClient = connect(clientIn);
    /**
     * The test reads the client's requests from this pipe, which clientOut feeds, and requests
     * parses it as wire values.
     */
    private final PipedInputStream fromClient = new PipedInputStream(PIPE);
    private final PipedOutputStream clientOut = connect(fromClient);
    private final SSHWireInputStream requests = new SSHWireInputStream(fromClient);

    /**
     * Turns the checked IOException of connecting into an AssertionError so that the pipes can be
     * joined in field initializers.
     */
    private static PipedOutputStream connect(final PipedInputStream sink) {
        try {
            return new PipedOutputStream(sink);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes all messages and flushes once; with the 64 KiB pipe nothing blocks, and the client
     * finds them waiting when it reads.
     */
    private void reply(final byte[]... messages) throws IOException {
        for (final var message : messages) {
            toClient.write(message);
        }
        toClient.flush();
    }

    /**
     * The greeting must be in the pipe before connectClient, since building the client reads it on
     * this same thread.
     */
    private M2SSHClient open(final int replyTimeout) throws IOException {
        reply(M2SSHProtocol.greeting(M2SSHProtocol.VERSION));
        return connectClient(replyTimeout);
    }

    private M2SSHClient connectClient(final int replyTimeout) throws IOException {
        // Hanging up ends both directions, as closing a connection would.
        return M2SSHClient.over(clientIn, clientOut, () -> {
            // Close failures are swallowed so that hanging up never throws; closing toClient ends
            // the client's input once the buffered messages are read, and closing fromClient makes
            // the client's further writes fail.
            try {
                toClient.close();
                fromClient.close();
            } catch (IOException ignored) {
            }
        }, TIMEOUT, replyTimeout);
    }

    /** Reads a request's length and type, and checks the type. */
    private long request(final int type) throws IOException {
        // The length counts the type octet too, so a commit with no body reads 1 here and the
        // method returns 0.
        final var length = requests.get_uint32();
        assertEquals(type, requests.get_byte());
        return length - 1;
    }

    @Test
    void greetingOfOtherVersionIsRefused() throws IOException {
        // The client must refuse this greeting while it is being built, and its message must name
        // version 2.
        reply(M2SSHProtocol.greeting(2));
        assertTrue(assertThrows(M2SSHException.class, () -> connectClient(TIMEOUT)).getMessage().contains("version 2"));
    }

    @Test
    void firstMessageMustBeGreeting() throws IOException {
        // A status arrives where the greeting should be, so building the client must fail.
        reply(M2SSHProtocol.status(Code.ABSENT.value()));
        assertThrows(M2SSHException.class, () -> connectClient(TIMEOUT));
    }

    @Test
    void statAnswersEachPathInOrder() throws IOException {
        final var client = open(TIMEOUT);
        // Three codes in one status answer three paths in order; the client sends "../d" as given,
        // and DENIED here is only what the script says.
        reply(M2SSHProtocol.status(Code.PRESENT.value(), Code.ABSENT.value(), Code.DENIED.value()));
        assertEquals(List.of(Code.PRESENT, Code.ABSENT, Code.DENIED), client.stat(List.of("a", "b/c", "../d")));
        // Read after stat returns: the body is the three paths as strings, in the order given.
        request(M2SSHProtocol.STAT);
        assertEquals(List.of("a", "b/c", "../d"),
                     List.of(requests.get_string(), requests.get_string(), requests.get_string()));
    }

    @Test
    void statRefusesAnswerThatIsNotStat() throws IOException {
        final var client = open(TIMEOUT);
        // STORED is a put answer, so the stat must refuse it even though there is one code for its
        // one path.
        reply(M2SSHProtocol.status(Code.STORED.value()));
        assertThrows(M2SSHException.class, () -> client.stat(List.of("a")));
        // The session is over, even for a stat that sends nothing.
        assertThrows(M2SSHException.class, () -> client.stat(List.of()));
    }

    @Test
    void statFailsOnFewerAnswersThanPaths() throws IOException {
        final var client = open(TIMEOUT);
        // One code for two paths; the message gives the answered and asked counts.
        reply(M2SSHProtocol.status(Code.PRESENT.value()));
        final var failure = assertThrows(M2SSHException.class, () -> client.stat(List.of("a", "b")));
        assertEquals("the server answered 1 of 2 paths", failure.getMessage());
    }

    @Test
    void putSendsHeaderAndExactlySizeOctets() throws IOException {
        final var client = open(TIMEOUT);
        reply(M2SSHProtocol.status(Code.STORED.value()));
        final var body = new ByteArrayInputStream("abcdef".getBytes(StandardCharsets.UTF_8));
        assertEquals(Code.STORED, client.put("dir/f", 3, body));
        // 4 for the string's length, 5 for "dir/f" and 3 for the body, with the type octet already
        // taken off by request.
        assertEquals(4 + 5 + 3, request(M2SSHProtocol.PUT));
        assertEquals("dir/f", requests.get_string());
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), requests.get_bytes(3));
        // Nothing is left in the pipe, so "def" was never sent.
        assertEquals(0, fromClient.available());
    }

    @Test
    void putOfShortBodyFailsSession() throws IOException {
        final var client = open(TIMEOUT);
        // The body ends after 5 of the 10 octets promised, and the commit after it must fail too,
        // since the failed put ends the session.
        assertThrows(M2SSHException.class, () -> client.put("f", 10, new ByteArrayInputStream(new byte[5])));
        assertThrows(M2SSHException.class, client::commit);
    }

    @Test
    void getCopiesContentAndLeavesStreamAtNextMessage() throws IOException {
        final var client = open(TIMEOUT);
        // The data looks like a message, so reading it as one would answer the stat wrongly.
        final var data = M2SSHProtocol.status(Code.DENIED.value());
        // In order, these answer a get into a sink, a get that finds nothing, a get returning
        // bytes, a get returning empty, and a stat; each PRESENT header gives the octet count the
        // client must copy without parsing it.
        reply(M2SSHProtocol.contentHeader(M2SSHProtocol.CONTENT_PRESENT, data.length), data,
              M2SSHProtocol.contentHeader(M2SSHProtocol.CONTENT_ABSENT, 0),
              M2SSHProtocol.contentHeader(M2SSHProtocol.CONTENT_PRESENT, data.length), data,
              M2SSHProtocol.contentHeader(M2SSHProtocol.CONTENT_ABSENT, 0),
              M2SSHProtocol.status(Code.ABSENT.value()));
        final var sink = new ByteArrayOutputStream();
        assertTrue(client.get("f", sink));
        assertArrayEquals(data, sink.toByteArray());
        assertFalse(client.get("g", new ByteArrayOutputStream()));
        // The Optional form of get holds the bytes of a present file and is empty for an absent
        // one.
        assertArrayEquals(data, client.get("f").orElseThrow());
        assertTrue(client.get("g").isEmpty());
        // Only if the client read exactly data.length octets after each PRESENT header does this
        // stat see the ABSENT status rather than the DENIED status inside the data.
        assertEquals(List.of(Code.ABSENT), client.stat(List.of("h")));
        // Only the first request is checked; the other four stay in the pipe unread.
        request(M2SSHProtocol.GET);
        assertEquals("f", requests.get_string());
    }

    @Test
    void commitAcceptsOnlyCommitted() throws IOException {
        final var client = open(TIMEOUT);
        // The second status, STORED, is read by the second commit.
        reply(M2SSHProtocol.status(Code.COMMITTED.value()), M2SSHProtocol.status(Code.STORED.value()));
        client.commit();
        // A commit carries no body.
        assertEquals(0, request(M2SSHProtocol.COMMIT));
        // A status other than COMMITTED fails the commit.
        assertThrows(M2SSHException.class, client::commit);
    }

    @Test
    void serverErrorEndsSessionWithItsCode() throws IOException {
        final var client = open(TIMEOUT);
        // The error comes where the commit's answer is expected.
        reply(M2SSHProtocol.error(M2SSHProtocol.ERR_LOCKED, "locked by another session"));
        final var failure = assertThrows(M2SSHException.class, client::commit);
        assertEquals("locked by another session", failure.getMessage());
        assertEquals(M2SSHProtocol.ERR_LOCKED, failure.code());
        // With no further message scripted, a later call still throws, carrying the same code and
        // cause as the first failure.
        final var later = assertThrows(M2SSHException.class, () -> client.get("f"));
        assertEquals(M2SSHProtocol.ERR_LOCKED, later.code());
        assertSame(failure.getCause(), later.getCause());
    }

    @Test
    void missingReplyTimesOut() throws IOException {
        // A 300 ms reply timeout and no reply scripted, so the stat must end in a timeout rather
        // than hang.
        final var client = open(300);
        final var failure = assertThrows(M2SSHException.class, () -> client.stat(List.of("a")));
        assertTrue(failure.getMessage().contains("timed out"), failure.getMessage());
    }

    @Test
    void slowReplyWithinTimeoutIsAccepted() throws Exception {
        final var client = open(400);
        final var reply = M2SSHProtocol.status(Code.PRESENT.value());
        // Each octet comes well within the timeout, though the whole reply takes longer.
        final var server = new Thread(() -> {
            try {
                for (final var octet : reply) {
                    // The sleep comes before each octet, so even the first arrives 120 ms after
                    // the request, inside the 400 ms limit given to open.
                    Thread.sleep(120);
                    toClient.write(octet);
                    toClient.flush();
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        // The stat waits on this thread while the other writes; the reply has at least a length, a
        // type and a code, so it spans well over 400 ms and a limit on the whole reply would fail
        // here.
        assertEquals(List.of(Code.PRESENT), client.stat(List.of("a")));
        // Joining lets the writer finish before the test ends; it stops quietly if writing fails
        // or it is interrupted.
        server.join();
    }
}
