package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the maker's licence server (not the real one). It listens on 127.0.0.1 and
 * refuses every key: to each {@code CHECK <key>} line it answers {@code REFUSE unknown key}.
 * Usage: {@code main [port]} (default 27080); tests call {@link #start(int)} with port 0.
 */
public class LicenseServerStub {

    /** Starts the server on 127.0.0.1 ({@code port} 0: a free port); close the socket to stop. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    if (server.isClosed()) {
                        break; // accepted while closing: no answer
                    }
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                    System.out.println("licence stand-in: refused " + line);
                    OutputStream out = socket.getOutputStream();
                    out.write("REFUSE unknown key\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    // a closed server ends the loop; a broken client is skipped
                }
            }
        }, "licence-server-stub");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27080);
        System.out.println("Licence server stand-in (refuses every key) on 127.0.0.1:"
                + server.getLocalPort());
        Thread.currentThread().join();
    }
}
