/*
 * Decides, for one login, which signed textures property the profile should carry. The incoming
 * property is kept if its value decodes to a skin URL on the built-in domain list and its
 * signature verifies against one of the loaded public keys. Otherwise the skin URL pulled out
 * during that check must pass the configured scheme and host lists. That URL is then looked up in
 * an on-disk cache keyed by a hash of the URL. On a cache miss it is sent to the configured skin
 * API's generate endpoint, first as the URL itself and then as a base64 data URI of the downloaded
 * image. Each successful remote result is written to the cache by a single background thread.
 */
package top.jalvotra.justEnoughSkins.Handler;

import com.velocitypowered.api.util.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import top.jalvotra.justEnoughSkins.Utils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static top.jalvotra.justEnoughSkins.JustEnoughSkins.config;
import static top.jalvotra.justEnoughSkins.JustEnoughSkins.logger;
import static top.jalvotra.justEnoughSkins.JustEnoughSkins.publicKeys;

/**
 * One instance per login. sign() moves status once from PENDING to SUCCESS or FAIL; status and
 * resultProperty are volatile because another thread reads them.
 */
public class GameProfileRequestHandler {
    /**
     * A single daemon thread runs cache writes in order, off the login path, and does not keep the
     * JVM alive. shutdownCacheWriter waits for it to finish.
     */
    private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "JustEnoughSkins Cache Writer");
        thread.setDaemon(true);
        return thread;
    });
    private final GameProfile originProfile;
    private final Path dataDirectory;
    /**
     * validate sets originUrl, and sign and getCache read it. getCache sets cacheKey, and
     * signByMojang and saveCache use it, so getCache must run before either of them.
     */
    private String originUrl;
    private String cacheKey;
    public volatile Status status;
    public volatile GameProfile.Property resultProperty;

    public GameProfileRequestHandler(GameProfile originProfile, Path dataDirectory) {
        this.originProfile = originProfile;
        this.dataDirectory = dataDirectory;
        this.status = Status.PENDING;
    }

    public void sign() {
        // Only the first property named textures is used. A profile with no such property, or with
        // a null value, fails at once.
        GameProfile.Property textures = originProfile.getProperties().stream()
                .filter(property -> property.getName().equals("textures"))
                .findFirst().orElse(null);
        if (textures == null || textures.getValue() == null) {
            status = Status.FAIL;
            Utils.debug("sign: textures or value is null.");
            return;
        }

        if (validate(textures)) {
            // resultProperty is written before status. A thread that reads the volatile status as
            // SUCCESS therefore also sees the property.
            resultProperty = textures;
            status = Status.SUCCESS;
        } else {
            // originUrl is set only if validate could decode the value and find textures.SKIN.url,
            // so it stays null when decoding failed.
            if (originUrl == null) {
                status = Status.FAIL;
                Utils.debug("sign: originUrl is null.");
                return;
            }
            if (!isAllowedUrl(originUrl)) {
                status = Status.FAIL;
                logger.warn("Url is not allowed: {}", originUrl);
                return;
            }

            // Besides returning any cached property, getCache sets cacheKey, which the later
            // generate requests and saveCache depend on.
            GameProfile.Property signedProperty = getCache();
            if (signedProperty != null) {
                resultProperty = signedProperty;
                status = Status.SUCCESS;
                return;
            }

            signedProperty = signByMojang(originUrl);
            if (signedProperty != null) {
                resultProperty = signedProperty;
                status = Status.SUCCESS;
                return;
            }

            Utils.debug("sign: try to sign with base64.");
            // The second attempt sends the image itself as a data URI. If the download fails,
            // getSkinBase64 returns null and signByMojang returns null without making a request.
            signedProperty = signByMojang(getSkinBase64(originUrl));
            if (signedProperty != null) {
                resultProperty = signedProperty;
                status = Status.SUCCESS;
                return;
            }

            status = Status.FAIL;
            Utils.debug("sign: failed.");
        }
    }

    /**
     * A URL passes only if its scheme and its exact host both appear in the configured lists. A
     * subdomain of a listed host does not match, and an empty domain list rejects every URL. Bad
     * syntax makes URI.create throw IllegalArgumentException, which maps to false.
     */
    private static boolean isAllowedUrl(String url) {
        List<String> schemes = config.getAllowedSchemes();
        List<String> domains = config.getAllowedDomains();
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return schemes.contains(uri.getScheme()) && domains.contains(uri.getHost());
    }

    /**
     * Downloads the image with 5-second connect and read timeouts and returns data:<content
     * type>;base64,<bytes>. It returns null on a failed connection, a non-image Content-Type or a
     * read error.
     */
    private static String getSkinBase64(String urlStr) {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) URI.create(urlStr).toURL().openConnection();
            connection.setRequestMethod("GET");
        } catch (IOException e) {
            logger.error("Build URL failed: {}", urlStr, e);
            return null;
        }
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", "JustEnoughSkins");

        try (InputStream inputStream = connection.getInputStream();
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            String mimeType = connection.getContentType();
            // Only the image/ prefix is checked; the full header, including any parameters, goes
            // into the data URI.
            if (mimeType == null || !mimeType.startsWith("image/")) {
                logger.error("Content-Type is not image: {}", mimeType);
                return null;
            }
            // The body is copied in 4096-byte chunks until read returns -1, and the whole image is
            // held in memory.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            byte[] imageBytes = outputStream.toByteArray();
            String base64 = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(imageBytes);
            Utils.debug("getSkinBase64: {}", base64);
            return base64;
        } catch (IOException e) {
            logger.error("Read skin failed: {}", urlStr, e);
            return null;
        } finally {
            // disconnect runs on every path once the connection exists, including the early
            // non-image return.
            connection.disconnect();
        }
    }

    /**
     * Posts name, url and an optional cape to MineSkinApi + /v2/generate, with ApiKey as a bearer
     * token. On HTTP 200 it returns skin.texture.data's value and signature as a textures property
     * and caches that data object. Any I/O, interrupt or JSON error, including a non-200 status,
     * is logged and gives null.
     */
    private GameProfile.Property signByMojang(String url) {
        if (url == null)
            return null;

        try {
            JSONObject requestBody = new JSONObject();
            // Uses the hash set by getCache, so the request name matches the cache file name.
            requestBody.put("name", cacheKey);
            requestBody.put("url", url);
            if (config.hasCape())
                requestBody.put("cape", config.getCape());

            HttpRequest request = HttpRequest.newBuilder(URI.create(config.getMineSkinApi() + "/v2/generate"))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + config.getApiKey())
                    .header("User-Agent", "JustEnoughSkins")
                    .build();
            HttpResponse<byte[]> response = Utils.CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // On a non-200 status, each message in the errors and warnings arrays is logged, and
            // the IOException then routes to the null return. If either array is missing,
            // getJSONArray throws JSONException, which is caught the same way.
            if (response.statusCode() != 200) {
                try (Reader reader = Utils.readResponse(response, true)) {
                    JSONObject errorJson = new JSONObject(new JSONTokener(reader));
                    errorJson.getJSONArray("errors").forEach(o -> {
                        JSONObject error = (JSONObject) o;
                        logger.error("Api error: {}", error.getString("message"));
                    });
                    errorJson.getJSONArray("warnings").forEach(o -> {
                        JSONObject warning = (JSONObject) o;
                        logger.warn("Api warning: {}", warning.getString("message"));
                    });
                }
                throw new IOException("HTTP " + response.statusCode());
            }
            JSONObject respJson;
            try (Reader reader = Utils.readResponse(response, false)) {
                respJson = new JSONObject(new JSONTokener(reader));
                Utils.debug("signByMojang: response: {}", respJson);
            }

            // A missing skin, texture, data, value or signature key throws JSONException, so
            // nothing is cached and null is returned.
            JSONObject dataJson = respJson.getJSONObject("skin").getJSONObject("texture").getJSONObject("data");
            saveCache(dataJson);
            return new GameProfile.Property("textures", dataJson.getString("value"), dataJson.getString("signature"));
        } catch (IOException | InterruptedException | JSONException e) {
            logger.error("Failed to sign by Mojang API", e);
            return null;
        }
    }

    private void saveCache(JSONObject dataJson) {
        // The path and the JSON text are built on the calling thread, so the queued task uses only
        // values that are fixed by then. getCache later reads value and signature back from this
        // indented text.
        Path cachePath = dataDirectory.resolve("cache").resolve(cacheKey);
        String cacheContent = dataJson.toString(2);
        CACHE_WRITER.execute(() -> {
            try {
                Files.createDirectories(cachePath.getParent());
                Files.writeString(cachePath, cacheContent);
            } catch (IOException e) {
                logger.error("Failed to save cache", e);
            }
        });
    }

    /**
     * Stops new tasks, waits up to 2 seconds for queued writes, and then interrupts them. If the
     * waiting thread is itself interrupted, it forces shutdown and restores the interrupt flag.
     */
    public static void shutdownCacheWriter() {
        CACHE_WRITER.shutdown();
        try {
            if (!CACHE_WRITER.awaitTermination(2, TimeUnit.SECONDS)) {
                CACHE_WRITER.shutdownNow();
            }
        } catch (InterruptedException e) {
            CACHE_WRITER.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private GameProfile.Property getCache() {
        // The same URL always hashes to the same key and so to the same file.
        cacheKey = Utils.xxh3(originUrl);
        Utils.debug("getCache: cacheKey: {}.", cacheKey);
        Path cachePath = dataDirectory.resolve("cache").resolve(cacheKey);
        if (Files.exists(cachePath)) {
            try {
                JSONObject cacheJson = new JSONObject(Files.readString(cachePath));
                return new GameProfile.Property("textures", cacheJson.getString("value"), cacheJson.getString("signature"));
            } catch (IOException | JSONException ignored) {}
        }
        return null;
    }

    private boolean validate(GameProfile.Property textures) {
        try {
            // Bad base64 throws IllegalArgumentException and a missing textures.SKIN.url throws
            // JSONException; both give false. originUrl is stored before the URL and signature
            // checks, so a property that fails only those checks still gives sign a URL to
            // re-sign.
            JSONObject value = new JSONObject(new String(Base64.getDecoder().decode(textures.getValue()), StandardCharsets.UTF_8));
            String signature = textures.getSignature();
            originUrl = value.getJSONObject("textures").getJSONObject("SKIN").getString("url");
            Utils.debug("validate: originUrl: {}.", originUrl);
            return validateUrl(originUrl) && validateSign(textures.getValue(), signature);
        } catch (IllegalArgumentException | JSONException ignored) {
            return false;
        }
    }

    /**
     * The scheme must be exactly http or https, since the Set lookup is case-sensitive, and a host
     * must be present. After IDN.toUnicode the host must already be lower case, so a mixed-case
     * host is rejected rather than folded.
     */
    private static boolean validateUrl(String url) {
        URI uri;
        try {
            uri = new URI(url).normalize();
        } catch (URISyntaxException ignored) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null || !ALLOWED_SCHEMES.contains(scheme))
            return false;
        String domain = uri.getHost();
        if (domain == null)
            return false;
        String decodedDomain = IDN.toUnicode(domain);
        String lowerCaseDomain = decodedDomain.toLowerCase(Locale.ROOT);
        if (!lowerCaseDomain.equals(decodedDomain))
            return false;

        // Matching is by suffix. For example, textures.minecraft.net ends in .minecraft.net and is
        // not blocked, so it passes. bugs.mojang.com ends in .mojang.com but is blocked, so it
        // fails.
        return isDomainOnList(decodedDomain, ALLOWED_DOMAINS) && !isDomainOnList(decodedDomain, BLOCKED_DOMAINS);
    }

    /**
     * Each loaded key is tried with SHA1withRSA over the UTF-8 bytes of the base64 value string as
     * received, not over the decoded JSON, and the first key that verifies wins. A bad signature
     * encoding or a key error moves on to the next key, and an empty key set gives false.
     */
    private static boolean validateSign(String texturesValue, String texturesSignature) {
        if (texturesSignature == null)
            return false;

        for (PublicKey publicKey : publicKeys) {
            try {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(publicKey);
                signature.update(texturesValue.getBytes(StandardCharsets.UTF_8));
                byte[] sigBytes = Base64.getDecoder().decode(texturesSignature);
                if (signature.verify(sigBytes))
                    return true;
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException ignored) {}
        }
        return false;
    }

    /**
     * This is a plain endsWith check. An entry that starts with a dot needs a label in front of
     * it, while an entry without a dot also matches any longer host that ends in the same
     * characters.
     */
    private static boolean isDomainOnList(String domain, List<String> list) {
        for (String entry : list) {
            if (domain.endsWith(entry))
                return true;
        }
        return false;
    }

    public enum Status {
        SUCCESS,
        FAIL,
        PENDING
    }

    private static final Set<String> ALLOWED_SCHEMES = Set.of("http", "https");
    private static final List<String> ALLOWED_DOMAINS = List.of(
            ".minecraft.net",
            ".mojang.com");
    private static final List<String> BLOCKED_DOMAINS = List.of(
            "bugs.mojang.com",
            "education.minecraft.net",
            "feedback.minecraft.net");
}
