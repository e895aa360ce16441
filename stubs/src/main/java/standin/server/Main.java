// Stand-in of the Paper server (not the real one): the entry point of a run.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the server in the working directory (plug-ins from {@code plugins/*.jar}, the web
 * replacement on) and reads console lines from standard input; {@code stop} ends the run.
 * {@code -Dstandin.without=Vault,Economy,Permission,WorldGuard,PlaceholderAPI} leaves built-ins out.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            // Without stubs/hosts the update checks and bStats would reach the real hosts.
            System.err.println("Refusing to start: -Djdk.net.hosts.file is not set (start with stubs/start.sh)");
            System.exit(1);
        }
        TestOptions options = TestOptions.without(System.getProperty("standin.without", "")).web(true);
        StandInServer server = StandInServer.startRun(new File("."), options);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    server.queue(line);
                }
            } catch (IOException ex) {
                server.getLogger().warning("Console input closed: " + ex);
            }
        }, "StandIn Console");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }
}
