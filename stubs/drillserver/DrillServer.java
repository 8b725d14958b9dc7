/*
 * Stand-in for the drill server, which can't be had here. It takes the participation reports that
 * SendAlarmNotificationReceiver posts (form field kunren_id), prints the drill ID of each and keeps
 * them. Start: java -cp target/classes drillserver.DrillServer [port], port 18089 by default, the
 * one that the app's kunren_server_url setting names.
 */
package drillserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DrillServer {

    private final HttpServer server;

    /** The drill IDs received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public DrillServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/kunren", exchange -> {
            String kunrenId = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    kunrenId = field(new String(in.readAllBytes(), StandardCharsets.UTF_8), "kunren_id");
                }
            }
            int status = (kunrenId == null) ? 400 : 200;
            if (kunrenId != null) {
                reports.add(kunrenId);
                System.out.println("report: kunren_id=" + kunrenId);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    private static String field(String body, String name) throws UnsupportedEncodingException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 18089;
        new DrillServer(port).start();
        System.out.println("drill server listening on http://localhost:" + port + "/kunren");
    }
}
