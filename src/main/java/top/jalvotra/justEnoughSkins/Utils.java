package top.jalvotra.justEnoughSkins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import com.dynatrace.hash4j.hashing.Hashing;
import org.json.JSONObject;
import org.json.JSONTokener;

import static top.jalvotra.justEnoughSkins.JustEnoughSkins.config;
import static top.jalvotra.justEnoughSkins.JustEnoughSkins.logger;

/**
 * Helpers shared by the plugin and the handler.
 */
public final class Utils {
    /**
     * The JVM system property that may point getPublicKeys at another URL; Mojang's is the default.
     */
    public static final String PUBLIC_KEYS_URL_PROPERTY = "justEnoughSkins.publicKeysUrl";
    public static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private Utils() {
    }

    public static void debug(String format, Object... args) {
        if (config.isDebug())
            logger.info("[Debug] " + format, args);
    }

    /**
     * A UTF-8 Reader over the body; an error body is written to the debug log too.
     */
    public static Reader readResponse(HttpResponse<byte[]> response, boolean error) {
        if (error)
            debug("readResponse: HTTP {}: {}", response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        return new InputStreamReader(new ByteArrayInputStream(response.body()), StandardCharsets.UTF_8);
    }

    /**
     * XXH3 64-bit hash of the UTF-8 bytes, as 16 hex digits.
     */
    public static String xxh3(String text) {
        return String.format("%016x", Hashing.xxh3_64().hashBytesToLong(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Fetches Mojang's profile-property public keys; throws when they cannot be had.
     */
    public static Set<PublicKey> getPublicKeys() throws IOException, InterruptedException, GeneralSecurityException {
        String url = System.getProperty(PUBLIC_KEYS_URL_PROPERTY, "https://api.minecraftservices.com/publickeys");
        HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200)
            throw new IOException("HTTP " + response.statusCode() + " from " + url);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Set<PublicKey> keys = new HashSet<>();
        try (Reader reader = readResponse(response, false)) {
            for (Object key : new JSONObject(new JSONTokener(reader)).getJSONArray("profilePropertyKeys")) {
                byte[] encoded = Base64.getDecoder().decode(((JSONObject) key).getString("publicKey"));
                keys.add(keyFactory.generatePublic(new X509EncodedKeySpec(encoded)));
            }
        }
        return keys;
    }
}
