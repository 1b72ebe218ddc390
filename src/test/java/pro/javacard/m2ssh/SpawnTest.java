/*
 * Checks M2SSHClient.spawn against real child processes: one runs the server program of
 * stubs/M2SSHServer.java from source with a temporary folder as its root, and two run commands
 * that never send a greeting. The first test puts two files, commits, and checks the files on disk
 * and the answers of stat and get through the same client; the second checks that a wrong first
 * output and a silent process both make spawn fail.
 */
package pro.javacard.m2ssh;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@link M2SSHClient#spawn} of real processes: the stand-in server of stubs/, and ones that do not greet. */
class SpawnTest {
    @Test
    void filesPutAndCommittedThroughSpawnedServer(@TempDir final Path root) throws IOException {
        // The java launcher of the running JDK starts the server from source with target/classes
        // on the class path; both paths are relative, so the test must run from the project folder
        // with the classes built.
        final var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        final var a = "first".getBytes(StandardCharsets.UTF_8);
        final var b = "second".getBytes(StandardCharsets.UTF_8);
        try (var client = M2SSHClient.spawn(List.of(java, "-cp", "target/classes", "stubs/M2SSHServer.java",
                                                    root.toString()), 60_000, 60_000)) {
            assertEquals(Code.STORED, client.put("a.txt", a.length, new ByteArrayInputStream(a)));
            assertEquals(Code.STORED, client.put("sub/b.txt", b.length, new ByteArrayInputStream(b)));
            // The files are checked on disk only after the commit.
            client.commit();
            assertArrayEquals(a, Files.readAllBytes(root.resolve("a.txt")));
            assertArrayEquals(b, Files.readAllBytes(root.resolve("sub/b.txt")));
            // c.txt was never put, so it is ABSENT.
            assertEquals(List.of(Code.PRESENT, Code.PRESENT, Code.ABSENT),
                         client.stat(List.of("a.txt", "sub/b.txt", "c.txt")));
            assertArrayEquals(b, client.get("sub/b.txt").orElseThrow());
        }
    }

    @Test
    void processThatDoesNotGreetIsRefused() {
        // The process writes "hello" instead of a greeting, so spawn fails.
        assertThrows(M2SSHException.class, () -> M2SSHClient.spawn(List.of("sh", "-c", "echo hello"), 10_000, 0));
        // sleep writes nothing, so the 300 ms wait for a greeting runs out and the failure says it
        // timed out.
        final var silent = assertThrows(M2SSHException.class,
                                        () -> M2SSHClient.spawn(List.of("sleep", "30"), 300, 0));
        assertTrue(silent.getMessage().contains("timed out"), silent.getMessage());
    }
}
