/*
 * Stand-in for the recitation audio host that Nshanh probes and streams from. It answers the
 * connectivity probe at "/" and serves the files of a folder under the same paths
 * (e.g. <folder>/hifz/audio/minshawi/001001.mp3), with 404 for a missing one.
 * Run: java stubs/audiohost/audiohost/AudioHost.java <folder> <port>
 */
package audiohost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AudioHost {

    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            byte[] body;
            int status;
            if (path.equals("/")) {
                body = "ok".getBytes();
                status = 200;
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            } else {
                body = "not found".getBytes();
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Audio host serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort());
    }
}
