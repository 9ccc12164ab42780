/*
 * Runs the plug-in end to end: one static MineSkinStandIn server on a loopback port serves public
 * keys, signing and skin files, and each test writes config.toml into a fresh temporary plugins
 * folder, loads the plug-in through VelocityStandIn and fires events at it directly. The plug-in
 * keeps its public keys, configuration and executors in static state, so all tests share one
 * JVM-wide server and key, and the shutdown test must run last. A login is judged by whether the
 * returned profile is the very same object (left alone) or carries one textures property that
 * verifies against the server's key.
 */
package top.jalvotra.justEnoughSkins;

import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.event.player.GameProfileRequestEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.util.GameProfile;
import com.velocitypowered.api.util.GameProfile.Property;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.MineSkinStandIn;
import standin.VelocityStandIn;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the plug-in through the stand-in proxy against the services stand-in on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JustEnoughSkinsTest {
    /**
     * Shared by every test; its key pair signs every value the plug-in receives, and the plug-in
     * loads the matching public key through the system property set in startServices.
     */
    static MineSkinStandIn services;
    static String base;
    /**
     * A new folder for each test, so each start sees no config or cache left by earlier tests.
     */
    @TempDir
    Path plugins;
    VelocityStandIn proxy;

    @BeforeAll
    static void startServices(@TempDir Path files) throws Exception {
        // The path is relative, so the tests must run with the project root as working directory.
        Files.copy(Path.of("stubs/files/blank.png"), files.resolve("blank.png"));
        // Served like any file but not a PNG, so signing it fails.
        Files.writeString(files.resolve("note.txt"), "not an image");
        services = new MineSkinStandIn();
        // Port 0 lets the system pick a free port.
        HttpServer server = services.start(0, files);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A skin host that answers late, so that signing outlasts a tiny wait.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Location", "/files/blank.png");
            // Length -1 sends no body; URL.openStream in MineSkinStandIn follows this redirect to
            // a real PNG, so signing succeeds, only late.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // Points Utils.getPublicKeys at the local server so signatures made by services verify; it
        // has to be set before any start.
        System.setProperty(Utils.PUBLIC_KEYS_URL_PROPERTY, base + "/publickeys");
    }

    /** Writes config.toml, then loads and starts the plug-in as the stand-in proxy does. */
    void start(String domains, double waitingTime) throws Exception {
        writeConfig(domains, waitingTime);
        // A fresh proxy per start, created after the config is written so that
        // ProxyInitializeEvent reads these values.
        proxy = new VelocityStandIn();
        proxy.load(getClass().getClassLoader(), plugins);
        proxy.fire(new ProxyInitializeEvent());
    }

    void writeConfig(String domains, double waitingTime) throws Exception {
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.toml"), "MineSkinApi = \"" + base + "\"\nAllowedSchemes = [\"http\"]\n"
                + "AllowedDomains = [" + domains + "]\nWaitingTime = " + waitingTime + "\n");
    }

    Path data() {
        // Must match the folder VelocityStandIn hands the plug-in, plugins/<id>.
        return plugins.resolve("justenoughskins");
    }

    GameProfile login(GameProfile profile) throws Exception {
        GameProfileRequestEvent event = new GameProfileRequestEvent(profile);
        // fire runs the handlers before it returns, so the event already holds whatever profile
        // the plug-in set.
        proxy.fire(event);
        return event.getGameProfile();
    }

    static GameProfile profile(Property... properties) {
        return new GameProfile(UUID.randomUUID(), "Steve", List.of(properties));
    }

    static Property textures(String url, String signature) {
        // A null signature marks the property as unsigned.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        return new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), signature);
    }

    static Property signed(String url) throws Exception {
        Property unsigned = textures(url, null);
        return new Property("textures", unsigned.getValue(), services.sign(unsigned.getValue()));
    }

    /** Asserts a single textures property on textures.minecraft.net, signed by the stand-in's key. */
    static void assertSigned(GameProfile profile) throws Exception {
        List<Property> textures = profile.getProperties().stream().filter(p -> p.getName().equals("textures")).toList();
        // Exactly one, because duplicate textures properties sent at login must collapse into one.
        assertEquals(1, textures.size());
        String value = textures.get(0).getValue();
        String url = new JSONObject(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8))
                .getJSONObject("textures").getJSONObject("SKIN").getString("url");
        assertTrue(url.startsWith("http://textures.minecraft.net/texture/"), url);
        Signature signature = Signature.getInstance("SHA1withRSA");
        // The plug-in holds a single key, fetched from services, so the first one is the signer's.
        signature.initVerify(JustEnoughSkins.publicKeys.iterator().next());
        signature.update(value.getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(textures.get(0).getSignature())));
    }

    static void awaitFile(Path file) throws InterruptedException {
        // Polls for at most 500 × 20 ms, about ten seconds, because the cache file may appear only
        // after login returns.
        for (int i = 0; i < 500 && !Files.exists(file); i++)
            Thread.sleep(20);
        assertTrue(Files.exists(file), file.toString());
    }

    @Test
    void startWritesDefaultsAndKeepsSetValues() throws Exception {
        start("", 0);
        // Only MineSkinApi, AllowedSchemes, AllowedDomains and WaitingTime were written, so this
        // checks that missing keys get defaults, given ones survive the rewrite, and 0 comes back
        // as 0.0.
        String config = Files.readString(data().resolve("config.toml"));
        for (String line : List.of("Debug = false", "ApiKey = \"\"", "Cape = \"\"", "WaitingTime = 0.0", "AllowedSchemes = [\"http\"]"))
            assertTrue(config.contains(line), config);
        // services serves exactly one key.
        assertEquals(1, JustEnoughSkins.publicKeys.size());
    }

    @Test
    void failedStartIgnoresLogins() throws Exception {
        // No context matches /missing, so the server answers 404 and fetching keys fails during
        // start.
        System.setProperty(Utils.PUBLIC_KEYS_URL_PROPERTY, base + "/missing");
        try {
            start("\"127.0.0.1\"", 0);
        } finally {
            // Restored even when start throws, since later tests share the property.
            System.setProperty(Utils.PUBLIC_KEYS_URL_PROPERTY, base + "/publickeys");
        }
        GameProfile profile = profile(textures(base + "/files/blank.png", null));
        // The same object comes back: a plug-in that failed to start leaves logins alone.
        assertSame(profile, login(profile));
    }

    @Test
    void reSignsByUrlKeepsOtherPropertiesAndWritesCache() throws Exception {
        start("\"127.0.0.1\"", 0);
        String url = base + "/files/blank.png";
        Property other = new Property("other", "kept", null);
        // Two identical textures properties plus one other: the result must hold one signed
        // textures property and the same other instance.
        GameProfile signed = login(profile(textures(url, null), other, textures(url, null)));
        assertSigned(signed);
        assertTrue(signed.getProperties().contains(other));
        // Cache files are named by the XXH3 hash of the skin URL.
        awaitFile(data().resolve("cache").resolve(Utils.xxh3(url)));
    }

    @Test
    void appliesCachedTextures() throws Exception {
        start("\"127.0.0.1\"", 0);
        String url = base + "/files/blank.png";
        Files.createDirectories(data().resolve("cache"));
        // Values services would never produce, so getting them back proves the cache was used in
        // place of signing.
        Files.writeString(data().resolve("cache").resolve(Utils.xxh3(url)), "{\"value\":\"cached\",\"signature\":\"sig\"}");
        Property textures = login(profile(textures(url, null))).getProperties().get(0);
        assertEquals("cached", textures.getValue());
        assertEquals("sig", textures.getSignature());
    }

    @Test
    void fallsBackToDataUriWithinWaitingTime() throws Exception {
        start("\"localhost\"", 10);
        // MineSkinStandIn refuses URLs whose host is localhost, so signing succeeds only if the
        // plug-in falls back to a data URI; a wait of 10 leaves time for that second attempt.
        assertSigned(login(profile(textures(base.replace("127.0.0.1", "localhost") + "/files/blank.png", null))));
    }

    @Test
    void keepsOnlyValidMojangSignatures() throws Exception {
        start("", 0);
        // Signed with the services key, which the plug-in trusts as Mojang's, and hosted on
        // textures.minecraft.net.
        Property mojang = signed("http://textures.minecraft.net/texture/abc");
        GameProfile profile = profile(mojang);
        GameProfile kept = login(profile);
        // An accepted property comes back in a new profile with the same list, not in the original
        // object.
        assertNotSame(profile, kept);
        assertEquals(List.of(mojang), kept.getProperties());
        // Host case, another Mojang host, the bare minecraft.net host and a bad signature are each
        // refused; AllowedDomains is empty, so none can be re-signed either and the profile comes
        // back untouched.
        for (Property refused : List.of(signed("http://Textures.minecraft.net/x"), signed("http://bugs.mojang.com/x"),
                signed("http://minecraft.net/x"), new Property("textures", mojang.getValue(), "AAAA"))) {
            profile = profile(refused);
            assertSame(profile, login(profile));
        }
    }

    @Test
    void leavesProfileUnchangedOnFailure() throws Exception {
        start("\"127.0.0.1\"", 0);
        // No properties, a value that is not Base64, an https URL while only http is allowed, a
        // text file rejected as not a PNG, and a file that gives 404.
        for (GameProfile profile : List.of(profile(), profile(new Property("textures", "not base64!", null)),
                profile(textures("https://127.0.0.1/blank.png", null)), profile(textures(base + "/files/note.txt", null)),
                profile(textures(base + "/files/missing.png", null))))
            assertSame(profile, login(profile));
    }

    @Test
    void reloadAppliesNewAllowedDomains() throws Exception {
        start("", 0);
        GameProfile profile = profile(textures(base + "/files/blank.png", null));
        assertSame(profile, login(profile));
        writeConfig("\"127.0.0.1\"", 0);
        // The same profile is refused before the reload and signed after it.
        proxy.fire(new ProxyReloadEvent());
        assertSigned(login(profile));
    }

    /** Last: shutdown stops the plug-in's executors for the rest of the JVM. */
    @Test
    @Order(Integer.MAX_VALUE)
    void waitLimitLeavesLoginUnchangedWhileSigningGoesOn() throws Exception {
        // 0.001 is far shorter than the 300 ms delay of /slow, so login gives up before signing
        // ends.
        start("\"127.0.0.1\"", 0.001);
        String url = base + "/slow";
        GameProfile profile = profile(textures(url, null));
        assertSame(profile, login(profile));
        // Signing still finishes and caches its result after login stopped waiting.
        awaitFile(data().resolve("cache").resolve(Utils.xxh3(url)));
        // Shutdown stops the plug-in's executors, so the cache must already hold the complete
        // result.
        proxy.fire(new ProxyShutdownEvent());
        assertTrue(Files.readString(data().resolve("cache").resolve(Utils.xxh3(url))).contains("signature"));
    }
}
