// Stand-in for AbuseIPDB's check endpoint: scores addresses from a file of "address days-ago" lines.
package abuseipdb;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CheckEndpoint {
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";

    private static String literal(String address) {
        try {
            // The JDK makes no DNS lookup for strings of these forms.
            boolean literal = address.matches(OCTET + "(\\." + OCTET + "){3}|[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*");
            return literal ? InetAddress.getByName(address).getHostAddress() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void check(HttpExchange exchange, String key, Path reports) throws IOException {
        String query = "&" + exchange.getRequestURI().getRawQuery();
        String ip = literal(URLDecoder.decode(query.replaceAll(".*&ipAddress=([^&]*).*|.*", "$1"), UTF_8));
        // A missing maxAgeInDays gives 0 days here, while AbuseIPDB's check endpoint defaults to
        // 30.
        int days = Integer.parseInt(query.replaceFirst(".*&maxAgeInDays=(\\d{1,9}).*|.*", "0$1"));
        int status = !key.equals(exchange.getRequestHeaders().getFirst("Key")) ? 401 : ip == null ? 422 : 200;
        String body = "{\"errors\":[{\"status\":" + status + "}]}";
        if (status == 200) {
            long count = Files.readAllLines(reports).stream().map(line -> line.trim().split("\\s+"))
                    .filter(report -> report.length == 2 && ip.equals(literal(report[0])) && Integer.parseInt(report[1]) <= days).count();
            // Each matching report adds 25, capped at 100, unlike AbuseIPDB's own confidence
            // scoring.
            body = "{\"data\":{\"abuseConfidenceScore\":" + Math.min(100, 25 * count) + "}}";
        }
        exchange.sendResponseHeaders(status, body.getBytes(UTF_8).length);
        exchange.getResponseBody().write(body.getBytes(UTF_8));
        exchange.close();
    }

    public static HttpServer start(int port, String key, Path reports) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v2/check", exchange -> check(exchange, key, reports));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
    }
}
