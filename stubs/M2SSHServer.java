// A stand-in for a real m2ssh server, which cannot be had here: it speaks the protocol on its
// standard streams and keeps the files under the folder ROOT. Run it as
//   java -cp target/classes stubs/M2SSHServer.java ROOT

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import pro.javacard.m2ssh.Code;
import pro.javacard.m2ssh.M2SSHProtocol;
import pro.javacard.m2ssh.SSHWireInputStream;
import pro.javacard.m2ssh.SSHWireOutputStream;

public final class M2SSHServer {
    public static void main(final String[] args) throws IOException {
        final var root = Path.of(args[0]);
        final var in = new SSHWireInputStream(System.in);
        final var out = new SSHWireOutputStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out)));
        // Files put since the last commit, by path.
        final var pending = new LinkedHashMap<String, byte[]>();
        out.write(M2SSHProtocol.greeting(M2SSHProtocol.VERSION));
        out.flush();
        while (true) {
            final long length;
            try {
                length = in.get_uint32();
            } catch (EOFException e) {
                // The client has gone: what was not committed is dropped.
                return;
            }
            final var type = in.get_byte();
            final var left = Math.toIntExact(length - 1);
            switch (type) {
                case M2SSHProtocol.STAT -> {
                    final var body = new ByteArrayInputStream(in.get_bytes(left));
                    final var fields = new SSHWireInputStream(body);
                    final var codes = new ByteArrayOutputStream();
                    while (body.available() > 0) {
                        final var path = fields.get_string();
                        codes.write((denied(path) ? Code.DENIED
                                     : Files.isRegularFile(root.resolve(path)) ? Code.PRESENT : Code.ABSENT).value());
                    }
                    out.write(M2SSHProtocol.status(codes.toByteArray()));
                }
                case M2SSHProtocol.PUT -> {
                    final var body = new ByteArrayInputStream(in.get_bytes(left));
                    final var path = new SSHWireInputStream(body).get_string();
                    final var data = body.readAllBytes();
                    final Code code;
                    if (denied(path)) {
                        code = Code.DENIED;
                    } else if (Files.isRegularFile(root.resolve(path))
                               && Arrays.equals(Files.readAllBytes(root.resolve(path)), data)) {
                        // The last put of a path wins, so an earlier one kept aside is dropped.
                        pending.remove(path);
                        code = Code.IGNORED;
                    } else {
                        pending.put(path, data);
                        code = Code.STORED;
                    }
                    out.write(M2SSHProtocol.status(code.value()));
                }
                case M2SSHProtocol.GET -> {
                    final var path = new SSHWireInputStream(new ByteArrayInputStream(in.get_bytes(left))).get_string();
                    if (!denied(path) && Files.isRegularFile(root.resolve(path))) {
                        final var data = Files.readAllBytes(root.resolve(path));
                        out.write(M2SSHProtocol.contentHeader(M2SSHProtocol.CONTENT_PRESENT, data.length));
                        out.write(data);
                    } else {
                        out.write(M2SSHProtocol.contentHeader(M2SSHProtocol.CONTENT_ABSENT, 0));
                    }
                }
                case M2SSHProtocol.COMMIT -> {
                    in.get_bytes(left);
                    for (final Map.Entry<String, byte[]> file : pending.entrySet()) {
                        final var target = root.resolve(file.getKey());
                        Files.createDirectories(target.getParent());
                        Files.write(target, file.getValue());
                    }
                    pending.clear();
                    out.write(M2SSHProtocol.status(Code.COMMITTED.value()));
                }
                default -> {
                    out.write(M2SSHProtocol.error(M2SSHProtocol.ERR_PROTOCOL, "unknown message type " + type));
                    out.flush();
                    return;
                }
            }
            out.flush();
        }
    }

    /** An empty or absolute path, or one that climbs out of the root, is not served. */
    private static boolean denied(final String path) {
        return path.isEmpty() || path.startsWith("/") || Arrays.asList(path.split("/")).contains("..");
    }
}
