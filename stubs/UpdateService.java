/*
 * Stand-in for the vendor's update service, which cannot be had here. It answers every GET with the
 * newest version given on its command line, as plain text, and prints each query it gets (product,
 * version and license type, as the monitor's UpdateChecker sends them). It binds 127.0.0.1 only.
 *
 * java stubs/UpdateService.java <port> <newest version>
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class UpdateService {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        byte[] newest = args[1].getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("update check: " + exchange.getRequestURI().getRawQuery());
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, newest.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(newest);
            }
        });
        server.start();
        System.out.println("Update service on http://127.0.0.1:" + port + "/ answering " + args[1]);
    }
}
