// Stores files through an m2ssh server and fetches them back. Run it as
//   java -cp target/classes examples/Example.java FILE... -- COMMAND...
// where COMMAND runs the server, for instance ssh -s HOST m2ssh-1.

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pro.javacard.m2ssh.Code;
import pro.javacard.m2ssh.M2SSHClient;

public final class Example {
    public static void main(final String[] args) throws Exception {
        // Without a "--" this is -1 and the stream below throws, so "--" must be given; files come
        // before it, the command after.
        final var split = Arrays.asList(args).indexOf("--");
        final var files = Arrays.stream(args, 0, split).map(Path::of).toList();
        // Only the file name is sent, so two files of one name from different folders go to the
        // same server path.
        final var names = files.stream().map(file -> file.getFileName().toString()).toList();
        // 30 seconds for the server to greet, and for each reply.
        try (var client = M2SSHClient.spawn(List.of(args).subList(split + 1, args.length), 30_000, 30_000)) {
            // Stat runs before any put, so it reports what the server held before this run.
            final var stats = client.stat(names);
            final var puts = new ArrayList<Code>();
            for (var i = 0; i < files.size(); i++) {
                try (var body = Files.newInputStream(files.get(i))) {
                    puts.add(client.put(names.get(i), Files.size(files.get(i)), body));
                }
            }
            // The fetches come after the commit, so each compares the committed content with the
            // local file.
            client.commit();
            for (var i = 0; i < files.size(); i++) {
                final var local = Files.readAllBytes(files.get(i));
                // An absent file gives an empty Optional, which prints as "differs".
                final var same = client.get(names.get(i)).map(fetched -> Arrays.equals(fetched, local)).orElse(false);
                System.out.println(names.get(i) + " " + stats.get(i) + " " + puts.get(i) + (same ? " same" : " differs"));
            }
        }
    }
}
