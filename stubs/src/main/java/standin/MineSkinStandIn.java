// Stand-in for the MineSkin API (POST /v2/generate) and Mojang's public-key endpoint
// (GET /publickeys), on loopback, with a key pair of its own. It also serves a folder's files at
// /files/<name>, standing in for a skin site.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MineSkinStandIn {
    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private final KeyPair keys;

    public MineSkinStandIn() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** Usage: MineSkinStandIn &lt;port&gt; &lt;folder served at /files/&gt; */
    public static void main(String[] args) throws Exception {
        new MineSkinStandIn().start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("MineSkin stand-in listening on http://127.0.0.1:" + args[0]);
    }

    /** Starts the server on a loopback port (0 picks a free one) and returns it. */
    public HttpServer start(int port, Path files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Serves a single key of its own under profilePropertyKeys; Mojang's endpoint also lists
        // playerCertificateKeys.
        server.createContext("/publickeys", exchange -> reply(exchange, 200, "application/json",
                new JSONObject().put("profilePropertyKeys", new JSONArray().put(new JSONObject()
                        .put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())))).toString()));
        server.createContext("/v2/generate", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                String textures = generate(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
                reply(exchange, 200, "application/json", new JSONObject().put("skin", new JSONObject().put("texture",
                        new JSONObject().put("data", new JSONObject().put("value", textures).put("signature", sign(textures))))).toString());
            } catch (Exception e) {
                reply(exchange, 400, "application/json", new JSONObject()
                        .put("errors", new JSONArray().put(new JSONObject().put("message", String.valueOf(e.getMessage()))))
                        .put("warnings", new JSONArray()).toString());
            }
        });
        server.createContext("/files/", exchange -> {
            Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
            if (!file.startsWith(files.normalize()) || !Files.isRegularFile(file)) {
                reply(exchange, 404, "text/plain", "Not found");
                return;
            }
            String type = Files.probeContentType(file);
            reply(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        });
        // Its own handler downloads from /files/, so each exchange gets a thread of its own.
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        return server;
    }

    /** Checks the skin image and returns the Base64 textures value for it. */
    private String generate(JSONObject request) throws Exception {
        String url = request.getString("url");
        byte[] image;
        if (url.startsWith("data:image/")) {
            image = Base64.getDecoder().decode(url.substring(url.indexOf(";base64,") + ";base64,".length()));
        } else {
            URI uri = URI.create(url);
            if ("localhost".equalsIgnoreCase(uri.getHost()))
                throw new IOException("Failed to download the image: host is not reachable");
            if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https"))
                throw new IOException("Unsupported URL: " + url);
            try (InputStream in = uri.toURL().openStream()) {
                image = in.readAllBytes();
            }
        }
        BufferedImage skin = Arrays.equals(Arrays.copyOf(image, 8), PNG_MAGIC) ? ImageIO.read(new ByteArrayInputStream(image)) : null;
        if (skin == null)
            throw new IOException("The image is not a PNG");
        if (skin.getWidth() != 64 || (skin.getHeight() != 64 && skin.getHeight() != 32))
            throw new IOException("The skin must be 64x64 or 64x32");

        JSONObject textures = new JSONObject().put("SKIN", new JSONObject().put("url",
                "http://textures.minecraft.net/texture/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(image))));
        if (request.has("cape"))
            textures.put("CAPE", new JSONObject().put("url", "http://textures.minecraft.net/texture/" + request.getString("cape")));
        JSONObject value = new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("profileName", request.optString("name", "")).put("textures", textures);
        return Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Signs the text with SHA1withRSA, as Mojang signs profile properties. */
    public String sign(String text) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
