/*
 * Stand-in for the app vendor's server, which can't be had: a small HTTP server on this machine.
 *   GET /blacklist  the blacklist JSON file given to it (read on each request)
 *   GET /version    the newest-version JSON file given to it ({"versionCode", "versionName", "url"})
 *   GET /register   the licence answer: always a refusal ("<L>0")
 * Run: java vendorserver.VendorServer <port> <blacklist.json> <version.json>
 * (the app's HttpRequest.VendorServer names http://localhost:8321). Tests start it in-process.
 */
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VendorServer {
    private final HttpServer server;

    public VendorServer(int port, final File blacklist, final File version) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/blacklist", fileHandler(blacklist));
        server.createContext("/version", fileHandler(version));
        server.createContext("/register", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "<L>0".getBytes("UTF-8"));
            }
        });
    }

    private static HttpHandler fileHandler(final File file) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (file.isFile())
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                else
                    reply(exchange, 404, new byte[0]);
            }
        };
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public VendorServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        VendorServer s = new VendorServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2])).start();
        System.out.println("vendor server stand-in on http://localhost:" + s.getPort());
    }
}
