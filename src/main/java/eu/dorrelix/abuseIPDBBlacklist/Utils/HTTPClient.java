/*
 * Looks up an IP's abuse confidence score from the AbuseIPDB API and returns it as a future.
 * Cached scores from the plugin's shared map are returned immediately. Otherwise it sends an async
 * GET built from config, parses the JSON body, caches valid scores and turns every failure into
 * -1.
 */
package eu.dorrelix.abuseIPDBBlacklist.Utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.dorrelix.abuseIPDBBlacklist.AbuseIPDBBlacklist;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;

public class HTTPClient {
    private final HttpClient client;
    private final AbuseIPDBBlacklist plugin;

    /**
     * Returns -1 when the response carries an errors member, otherwise data.abuseConfidenceScore.
     * Any exception thrown here propagates into the exceptionally stage of checkIp and also
     * becomes -1.
     */
    private int parseAbuseScore(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        if (root.has("errors")) {
            plugin.log("AbuseIPDB API error: " + root.get("errors").toString());
            return -1;
        }

        JsonObject data = root.getAsJsonObject("data");
        return data.get("abuseConfidenceScore").getAsInt();
    }

    public HTTPClient(AbuseIPDBBlacklist plugin) {
        this.client = HttpClient.newHttpClient();
        this.plugin = plugin;
    }

    public CompletableFuture<Integer> checkIp(String ip) {
        Integer cached = plugin.checkedIPs.get(ip);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        FileConfiguration config = plugin.getConfig();
        String encodedIp = URLEncoder.encode(ip, StandardCharsets.UTF_8);
        // With max-age-days unset, the query ends in maxAgeInDays=90. URL-encoding the address
        // percent-encodes the colons of IPv6 forms.
        URI uri = URI.create(config.getString("abuseipdb.api-url") + "?ipAddress=" + encodedIp + "&maxAgeInDays=" + config.getInt("abuseipdb.max-age-days", 90));

        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .header("Key", config.getString("abuseipdb.api-key"))
                .header("Accept", "application/json")
                .GET()
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply((HttpResponse<String> response) -> {
                    int score = parseAbuseScore(response.body());
                    // Errors are not cached, so the next lookup for the same address retries the
                    // API.
                    if (score != -1) {
                        plugin.checkedIPs.put(ip, score);
                    }
                    return score;
                })
                .exceptionally((Throwable error) -> {
                    plugin.log("AbuseIPDB request failed: " + error);
                    return -1;
                });
    }
}
