// Stand-in for the ad server, an outside service that can't be had here. It answers the SDK's ad request
// with the file <unitKey>.json from the folder given (404 for an unknown unit) and prints each tracked event.
// Run: java stubs/AdServer.java 8080 ads/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private static final Pattern UNIT_KEY = Pattern.compile("\"unitKey\":\"([\\w-]+)\"");

    public static void main(String[] args) throws IOException {
        Path ads = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/ad", exchange -> {
            Matcher unitKey = UNIT_KEY.matcher(read(exchange));
            Path ad = unitKey.find() ? ads.resolve(unitKey.group(1) + ".json") : null;
            if (ad != null && Files.isRegularFile(ad)) {
                answer(exchange, 200, Files.readAllBytes(ad));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/track", exchange -> {
            System.out.println("tracked " + read(exchange));
            answer(exchange, 200, new byte[0]);
        });
        server.start();
        System.out.println("ad server on http://localhost:" + args[0] + "/ with the ads in " + ads.toAbsolutePath());
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
