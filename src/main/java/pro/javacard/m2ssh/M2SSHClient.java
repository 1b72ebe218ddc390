package pro.javacard.m2ssh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static pro.javacard.m2ssh.M2SSHProtocol.CONTENT;
import static pro.javacard.m2ssh.M2SSHProtocol.CONTENT_ABSENT;
import static pro.javacard.m2ssh.M2SSHProtocol.CONTENT_PRESENT;
import static pro.javacard.m2ssh.M2SSHProtocol.ERROR;
import static pro.javacard.m2ssh.M2SSHProtocol.GREETING;
import static pro.javacard.m2ssh.M2SSHProtocol.STATUS;
import static pro.javacard.m2ssh.M2SSHProtocol.VERSION;

/**
 * A live m2ssh session over a pair of byte streams: {@link #spawn} runs a process,
 * {@link #over} uses streams the host has set up itself.
 *
 * <p>A background reader parses the server's messages and queues them as replies. A
 * protocol violation, an error message from the server or a failed transfer ends the
 * session for good; every later operation fails with the recorded cause.</p>
 *
 * <p>A reply timeout fires only once nothing has been read for the whole timeout: any
 * input from the server re-arms it. When it fires, the session fails and is hung up.</p>
 */
public final class M2SSHClient implements AutoCloseable {
    /** A reply the reader has received and not yet completed. A content reply's reader waits
     * on {@code consumed} until the consumer has read the data, so one session holds one
     * content stream at a time. */
    private record Reply(int type, byte[] codes, long value, CountDownLatch consumed) {
        private Reply(final int type, final byte[] codes, final long value) {
            this(type, codes, value, new CountDownLatch(1));
        }
    }

    /** Queued when the reader ends or a timeout fires: no more replies will come. */
    private static final Reply END = new Reply(0, null, 0);

    /** How long a failed write waits for the reader to record its own cause first. */
    private static final long READER_GRACE = 1000;

    /**
     * One daemon thread serves the timeouts of every session, so a timeout task must never block.
     */
    private static final ScheduledThreadPoolExecutor TIMEOUTS = timeoutExecutor();

    private final SSHWireInputStream in;
    private final SSHWireOutputStream out;
    private final Runnable hangUp;
    private final Process process;
    private final Thread reader;
    private final int replyTimeout;
    /**
     * Unbounded, so the reader never blocks on queueing a reply; only a content reply makes it
     * wait.
     */
    private final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
    /**
     * Null while the session is alive; set once, by the first failure, and never cleared.
     */
    private final AtomicReference<M2SSHException> terminal = new AtomicReference<>();
    private final Object timeoutLock = new Object();

    // Valid only while timeoutWhat is non-null. A reply timeout is re-armed when the server
    // shows life - sends any bytes - while it waits for the same reply, and the operation
    // fails only once the server has gone quiet for the whole timeout.
    private long timeoutGeneration;
    private long timeoutNanos;
    private long lastInputNanos;
    private String timeoutWhat;
    private ScheduledFuture<?> timeoutTask;

    /**
     * Runs a process with these arguments, without timeouts.
     * @param argv The process to run. Must be non-empty.
     * @return The session, ready to use.
     * @throws IOException If starting the process failed or it did not send a greeting.
     */
    public static M2SSHClient spawn(final List<String> argv) throws IOException {
        return spawn(argv, 0, 0);
    }

    /**
     * Runs a process with these arguments and speaks m2ssh over its standard streams.
     *
     * <p>The greeting must come within {@code connectionTimeout}. A process that sends
     * something else than a greeting is rejected as not speaking m2ssh.</p>
     * @param argv The process to run. Must be non-empty.
     * @param connectionTimeout The time in milliseconds to allow for the greeting, or 0 for
     * no timeout.
     * @param replyTimeout The time in milliseconds for each reply, or 0 for no timeout.
     * @return The session, ready to use.
     * @throws IOException If starting the process failed or it did not send a greeting.
     */
    public static M2SSHClient spawn(final List<String> argv, final int connectionTimeout, final int replyTimeout) throws IOException {
        final ProcessBuilder builder = new ProcessBuilder(argv);
        // The process's messages and prompts go straight to this process's stderr.
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        final Process process = builder.start();
        try {
            // Destroying the process is how this session hangs up.
            return new M2SSHClient(process.getInputStream(), process.getOutputStream(),
                                   process::destroy, process, connectionTimeout, replyTimeout);
        } catch (IOException e) {
            process.destroy();
            throw e;
        }
    }

    /**
     * Starts a session over these streams, without timeouts.
     * @throws IOException If the greeting could not be received.
     */
    public static M2SSHClient over(final InputStream in, final OutputStream out,
                                   final Runnable hangUp) throws IOException {
        return over(in, out, hangUp, 0, 0);
    }

    /**
     * Starts a session over these streams. How the connection is hung up is the host's
     * concern, hence the cleanup function: {@code hangUp} must make an operation blocked on
     * any of the streams fail promptly. The timeouts are those of {@link #spawn}.
     * @throws IOException If the greeting could not be received in time.
     */
    public static M2SSHClient over(final InputStream in, final OutputStream out,
                                   final Runnable hangUp, final int connectionTimeout,
                                   final int replyTimeout) throws IOException {
        return new M2SSHClient(in, out, hangUp, null, connectionTimeout, replyTimeout);
    }

    private M2SSHClient(final InputStream in, final OutputStream out, final Runnable hangUp,
                        final Process process, final int connectionTimeout,
                        final int replyTimeout) throws IOException {
        // Any byte from the server is life on the wire and re-arms a running timeout.
        this.in = new SSHWireInputStream(new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                final var value = super.read();
                if (value >= 0) {
                    inputArrived();
                }
                return value;
            }

            @Override
            public int read(final byte[] octets, final int offset, final int length) throws IOException {
                final var count = super.read(octets, offset, length);
                if (count > 0) {
                    inputArrived();
                }
                return count;
            }
        });
        this.out = new SSHWireOutputStream(out);
        this.hangUp = hangUp;
        this.process = process;
        this.replyTimeout = replyTimeout;
        // The reader must be running before the greeting is awaited, since only it fills the reply
        // queue.
        reader = new Thread(this::read, "m2ssh reader");
        reader.setDaemon(true);
        reader.start();
        try {
            final var version = takeReply(GREETING, connectionTimeout, "waiting for the server greeting").value();
            if (version != VERSION) {
                throw new M2SSHException("the server speaks protocol version " + version);
            }
        } catch (IOException e) {
            // A session that never got going still holds a reader, streams and perhaps a process,
            // so they are released before the cause is passed on.
            close();
            throw e;
        }
    }

    /**
     * Asks the server about each of these paths.
     * @return {@link Code#ABSENT}, {@link Code#PRESENT} or {@link Code#DENIED} for each path,
     * in the order given.
     * @throws IOException If the request failed or was answered with anything else.
     */
    public List<Code> stat(final List<String> paths) throws IOException {
        // An empty list sends no message, yet a failed session still reports its failure.
        if (paths.isEmpty()) {
            checkAlive();
            return List.of();
        }
        send(M2SSHProtocol.stat(paths));
        // Every path must get exactly one answer.
        final var codes = new ArrayList<Code>(paths.size());
        // The STATUS reply carries one octet per path, in request order.
        for (final var code : takeReply(STATUS).codes()) {
            final var answer = code(code);
            if (answer != Code.ABSENT && answer != Code.PRESENT && answer != Code.DENIED) {
                throw broken("a stat answered " + answer);
            }
            codes.add(answer);
        }
        // A count mismatch fails the whole session, since later replies can no longer be matched
        // to their requests.
        if (codes.size() != paths.size()) {
            throw broken("the server answered " + codes.size() + " of " + paths.size() + " paths");
        }
        return codes;
    }

    /**
     * Sends the contents of the stream to be stored at this path.
     * @param size The number of octets in the stream.
     * @return The server's status for the file.
     * @throws IOException If the request failed or the answer was not a single status.
     */
    public Code put(final String path, final long size, final InputStream body) throws IOException {
        // Checked before the header goes out, so a failed session writes nothing.
        checkAlive();
        try {
            out.write(M2SSHProtocol.putHeader(path, size));
            out.pipe(body, size);
            out.flush();
        } catch (M2SSHException e) {
            throw e;
        } catch (IOException e) {
            // Once part of the header or data is on the wire the framing is broken, so any write
            // error ends the session.
            throw fatal("storing " + path + " failed", e);
        }
        return single(takeReply(STATUS));
    }

    /**
     * Gets the contents of a file.
     * @param sink Where the contents are copied to: exactly the file's contents, not a
     * single octet more or less.
     * @return true if the file exists.
     * @throws IOException If the request failed or the contents could not be read.
     */
    public boolean get(final String path, final OutputStream sink) throws IOException {
        send(M2SSHProtocol.get(path));
        final var reply = takeReply(CONTENT);
        try {
            // The reader always builds a content reply with exactly one code octet.
            final var presence = reply.codes()[0];
            if (presence == CONTENT_ABSENT) {
                if (reply.value() != 0) {
                    // An absent file carries no data.
                    throw broken("an absent " + path + " came with " + reply.value() + " octets of data");
                }
                return false;
            }
            if (presence != CONTENT_PRESENT) {
                throw broken("unknown content code " + (presence & 0xFF) + " for " + path);
            }
            // The data transfer gets the reply timeout as well.
            armTimeout(replyTimeout, "reading " + path);
            try {
                in.pipe(sink, reply.value());
            } finally {
                disarmTimeout();
            }
            return true;
        } catch (M2SSHException e) {
            throw e;
        } catch (IOException e) {
            throw fatal("reading " + path + " failed", e);
        } finally {
            // Always released, even on failure, or the reader would wait on this reply forever.
            reply.consumed().countDown();
        }
    }

    /**
     * Gets the contents of a file, or empty when the server keeps no file under the name.
     */
    public Optional<byte[]> get(final String path) throws IOException {
        final var contents = new ByteArrayOutputStream();
        if (!get(path, contents)) {
            return Optional.empty();
        }
        return Optional.of(contents.toByteArray());
    }

    /**
     * Asks the server to commit. A commit answered with anything but
     * {@link Code#COMMITTED} is a protocol error.
     * @throws IOException If the request failed, was answered with anything else, or was
     * answered with a status octet that is not a status at all.
     */
    public void commit() throws IOException {
        send(M2SSHProtocol.commit());
        final var code = single(takeReply(STATUS));
        if (code != Code.COMMITTED) {
            throw broken("the commit answered " + code);
        }
    }

    /**
     * Closes both streams and, where the session owns one, destroys the process. Renders the
     * session unusable.
     */
    @Override
    public void close() {
        // Cancelled first, so a late timeout cannot act on a session that is closing.
        disarmTimeout();
        try {
            out.close();
        } catch (final IOException ignored) {
        }
        try {
            in.close();
        } catch (final IOException ignored) {
        }
        if (process != null) {
            process.destroy();
        }
        // Wakes a reader waiting in handOver for content that will never be consumed.
        reader.interrupt();
    }

    /** Reads messages until the session fails: the end of the stream fails it just like an
     * error does. */
    private void read() {
        try {
            while (terminal.get() == null) {
                final var length = in.get_uint32();
                // The length counts the type octet, so 0 is malformed.
                if (length < 1) {
                    throw new M2SSHException("a message of " + length + " octets carries no type");
                }
                final var type = in.get_byte();
                // Kept as a long: a uint32 length can exceed the int range.
                final var left = length - 1;
                switch (type) {
                    case GREETING -> {
                        if (left != 4) {
                            throw new M2SSHException("a greeting of " + left + " octets");
                        }
                        // For a greeting, the value field holds the server's protocol version.
                        replies.add(new Reply(type, null, in.get_uint32()));
                    }
                    case STATUS -> replies.add(new Reply(type, in.get_bytes(Math.toIntExact(left)), 0));
                    case CONTENT -> {
                        if (left < 1) {
                            throw new M2SSHException("a content message of " + left + " octets carries no code");
                        }
                        // The value field holds the number of data octets following the code,
                        // which the consumer reads straight off the stream.
                        handOver(new Reply(type, new byte[] {(byte) in.get_byte()}, left - 1));
                    }
                    case ERROR -> {
                        fail(readError(left));
                        // An ERROR ends the session; nothing after it is read.
                        return;
                    }
                    // A message not in the protocol is a bug on the other side, and a
                    // violated framing does not heal.
                    default -> throw new M2SSHException("unknown message type " + type);
                }
            }
        } catch (IOException e) {
            // A refusal keeps its own message; any other I/O error is wrapped as the end of the
            // session.
            fail(e instanceof M2SSHException refusal
                 ? refusal : new M2SSHException("the session ended: " + e, e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail(new M2SSHException("the session was interrupted"));
        } finally {
            // Always queued, so a caller blocked in takeReply wakes whatever way the reader ends.
            replies.add(END);
        }
    }

    /** Queues a content reply and waits until its consumer has read the data that follows,
     * so that the data is not read as messages. */
    private void handOver(final Reply reply) throws InterruptedException {
        // Queued before waiting, so the consumer can see the reply; the reader resumes only once
        // the data is off the stream.
        replies.add(reply);
        reply.consumed().await();
    }

    private M2SSHException readError(final long length) throws IOException {
        // The whole message is read first, so a malformed error cannot desynchronise the outer
        // stream.
        final var contents = in.get_bytes(Math.toIntExact(length));
        final var framed = new ByteArrayInputStream(contents);
        final var fields = new SSHWireInputStream(framed);
        try {
            final var code = fields.get_byte();
            final var message = fields.get_string();
            // The error must consist of exactly the code and the message string.
            if (framed.available() != 0) {
                throw new M2SSHException("an error has " + framed.available() + " trailing octets");
            }
            // The server's code is kept on the exception for callers.
            return new M2SSHException(message, code, null);
        } catch (IOException e) {
            if (e instanceof M2SSHException malformed) {
                throw malformed;
            }
            throw new M2SSHException("a malformed error message: " + e.getMessage(), e);
        }
    }

    private void send(final byte[] message) throws IOException {
        checkAlive();
        try {
            out.write(message);
            out.flush();
        } catch (IOException e) {
            throw fatal("the request could not be written", e);
        }
    }

    /**
     * Takes the next reply, which must be of the expected type, within the reply timeout.
     */
    private Reply takeReply(final int expected) throws IOException {
        return takeReply(expected, replyTimeout, "waiting for message type " + expected);
    }

    /**
     * @param what What is awaited, for the timeout message.
     */
    private Reply takeReply(final int expected, final int timeout, final String what) throws IOException {
        armTimeout(timeout, what);
        final Reply reply;
        try {
            // A firing timeout queues END, which ends this wait.
            reply = replies.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw broken("interrupted waiting for a reply");
        } finally {
            disarmTimeout();
        }
        // END means no reply will come; the recorded cause is reported.
        if (reply == END) {
            throw failure();
        }
        if (reply.type() != expected) {
            // Release the reader in case it waits on this reply.
            reply.consumed().countDown();
            throw broken("expected message type " + expected + " but got " + reply.type());
        }
        return reply;
    }

    private Code single(final Reply reply) throws IOException {
        if (reply.codes().length != 1) {
            throw broken("a reply of " + reply.codes().length + " codes where one was due");
        }
        return code(reply.codes()[0]);
    }

    private Code code(final byte value) throws IOException {
        try {
            return Code.of(value);
        }
        catch (IllegalArgumentException e) {
            throw broken(e.getMessage());
        }
    }

    private void checkAlive() throws IOException {
        if (terminal.get() != null) {
            throw failure();
        }
    }

    /** Fails the session over a reply that could not be accepted. */
    private M2SSHException broken(final String reason) {
        final var refusal = new M2SSHException(reason);
        fail(refusal);
        return refusal;
    }

    /** Fails the session over an I/O error of the caller's. The reader is first given a
     * moment to record its own cause, but a reader wedged on its input must not hold up the
     * failure. */
    private M2SSHException fatal(final String what, final IOException cause) {
        // The join is skipped when a cause is already recorded; READER_GRACE caps it at one second
        // otherwise.
        if (terminal.get() == null) {
            try {
                reader.join(READER_GRACE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail(new M2SSHException(what + ": " + cause, cause));
        // Returns the recorded cause, which may be the reader's rather than this write error.
        return failure();
    }

    /** First failure wins, and only the winner is acted upon: a wedged connection is broken
     * once, and what broke it is kept. */
    private void fail(final M2SSHException failure) {
        if (terminal.compareAndSet(null, failure)) {
            try {
                // Runs at most once per session; a failure of the host's hang-up cannot mask the
                // cause.
                hangUp.run();
            } catch (final RuntimeException ignored) {
            }
        }
    }

    private void inputArrived() {
        synchronized (timeoutLock) {
            // Input is only timed while a timeout is armed.
            if (timeoutWhat != null) {
                lastInputNanos = System.nanoTime();
            }
        }
    }

    private void armTimeout(final int millis, final String what) {
        // 0 or less means no timeout.
        if (millis <= 0) {
            return;
        }
        synchronized (timeoutLock) {
            cancelTimeoutLocked();
            // Bumping the generation makes any task already scheduled a no-op once it runs.
            timeoutGeneration++;
            timeoutNanos = TimeUnit.MILLISECONDS.toNanos(millis);
            // The idle time is measured from arming, so a fresh wait gets the whole timeout.
            lastInputNanos = System.nanoTime();
            timeoutWhat = what;
            scheduleTimeoutLocked(timeoutGeneration, timeoutNanos);
        }
    }

    private void disarmTimeout() {
        synchronized (timeoutLock) {
            // Invalidates a task that is already running as well as a pending one.
            timeoutGeneration++;
            timeoutWhat = null;
            cancelTimeoutLocked();
        }
    }

    private void scheduleTimeoutLocked(final long generation, final long delay) {
        timeoutTask = TIMEOUTS.schedule(() -> timeout(generation), delay, TimeUnit.NANOSECONDS);
    }

    private void timeout(final long generation) {
        final String what;
        final long millis;
        synchronized (timeoutLock) {
            // A stale task, or one for a timeout already disarmed, does nothing.
            if (generation != timeoutGeneration || timeoutWhat == null) {
                return;
            }
            // With a 5000 ms timeout and input 2000 ms ago, the check is rescheduled for the
            // remaining 3000 ms instead of firing.
            final var idle = System.nanoTime() - lastInputNanos;
            if (idle < timeoutNanos) {
                scheduleTimeoutLocked(generation, timeoutNanos - idle);
                return;
            }
            what = timeoutWhat;
            millis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos);
            timeoutWhat = null;
            timeoutTask = null;
            // Bumped so that no other task of this arming can fire again.
            timeoutGeneration++;
        }
        fail(new M2SSHException(what + " timed out after " + millis + " ms"));
        // Wakes a caller blocked in takeReply.
        replies.add(END);
        try {
            // Closing the input unblocks a caller or reader stuck reading data.
            in.close();
        } catch (final IOException ignored) {
        }
    }

    private void cancelTimeoutLocked() {
        if (timeoutTask != null) {
            // Not interrupted: a task already running handles its stale generation itself.
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
    }

    private static ScheduledThreadPoolExecutor timeoutExecutor() {
        final ThreadFactory threads = task -> {
            final var thread = new Thread(task, "m2ssh timeout");
            thread.setDaemon(true);
            return thread;
        };
        final var executor = new ScheduledThreadPoolExecutor(1, threads);
        // Cancelled tasks leave the queue at once, instead of piling up until their delay runs
        // out.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /** A failure for the caller, made from the recorded one lest it reach two threads as the
     * same exception. */
    private M2SSHException failure() {
        var failure = terminal.get();
        // Reached only when END came without a recorded cause; one is recorded now, so later calls
        // agree.
        if (failure == null) {
            fail(new M2SSHException("the session ended"));
            failure = terminal.get();
        }
        // A fresh exception per caller, with the same message and code, and the recorded one as
        // its cause.
        return new M2SSHException(failure.getMessage(), failure.code(), failure);
    }
}
