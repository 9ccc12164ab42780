/*
 * Connects the plugin to the proxy's events. On initialize it fills the static logger, config and
 * public-key set that the handler reads. On each profile request it runs a
 * GameProfileRequestHandler and, on success, replaces the textures property. With a positive
 * WaitingTime, signing runs on a virtual thread and the event thread polls for at most that long;
 * otherwise signing runs inline.
 */
package top.jalvotra.justEnoughSkins;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.GameProfileRequestEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.util.GameProfile;

import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import top.jalvotra.justEnoughSkins.Handler.GameProfileRequestHandler;

public class JustEnoughSkins {
    /**
     * Each login gets a new virtual thread, so slow remote requests do not tie up platform
     * threads.
     */
    private static final ExecutorService PROFILE_SIGNER = Executors.newVirtualThreadPerTaskExecutor();
    public static Logger logger;
    public static Config config;
    public static Set<PublicKey> publicKeys;

    @Inject
    private Logger _logger;
    @Inject @DataDirectory
    private Path dataDirectory;
    /**
     * This flag becomes true only if every init step succeeds. If init throws, each later handler
     * returns early and never reads statics that may still be null.
     */
    private boolean initialized = false;

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        try {
            logger = _logger;
            config = new Config(dataDirectory);
            config.init();
            config.check();
            publicKeys = Utils.getPublicKeys();
            logger.info("Loaded {} public key(s).", publicKeys.size());
            initialized = true;
            logger.info("JustEnoughSkins loaded!");
        } catch (Exception e) {
            logger.error("Failed to init!", e);
        }
    }

    @Subscribe
    public void onGameProfileRequest(GameProfileRequestEvent event) {
        if (!initialized)
            return;

        GameProfile originProfile = event.getGameProfile();
        Utils.debug("onGameProfileRequest: received. Name: {}, UUID:{}.", event.getUsername(), originProfile.getId().toString());
        GameProfileRequestHandler handler = new GameProfileRequestHandler(originProfile, dataDirectory);
        if (config.shouldTimeout()) {
            // A handler that times out keeps running in the background. Its result is not applied
            // to this login, but a successful remote sign is still cached for the next one.
            PROFILE_SIGNER.execute(handler::sign);
            if (waitForProfileSign(handler))
                applySignedProfile(event, originProfile, handler);
        } else {
            long startTime = System.currentTimeMillis();
            handler.sign();
            long endTime = System.currentTimeMillis();
            Utils.debug("onGameProfileRequest: signed. Status: {}, cost: {} ms.", handler.status, endTime - startTime);
            applySignedProfile(event, originProfile, handler);
        }
    }

    private boolean waitForProfileSign(GameProfileRequestHandler handler) {
        // WaitingTime is converted from seconds to nanoseconds; for example, 3.0 × 1,000,000,000
        // gives a 3,000,000,000 ns deadline, and fractions such as 0.5 also work.
        long deadline = System.nanoTime() + (long) (config.getWaitingTime() * TimeUnit.SECONDS.toNanos(1));
        // Polls every 10 ms. An interrupt restores the flag and returns false, so nothing is
        // applied.
        while (handler.status == GameProfileRequestHandler.Status.PENDING && System.nanoTime() < deadline) {
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        if (handler.status == GameProfileRequestHandler.Status.PENDING)
            logger.warn("Profile sign timeout! Switch to background running.");

        // Returns true for both SUCCESS and FAIL; applySignedProfile then acts only on SUCCESS.
        return handler.status != GameProfileRequestHandler.Status.PENDING;
    }

    private void applySignedProfile(GameProfileRequestEvent event, GameProfile originProfile, GameProfileRequestHandler handler) {
        if (handler.status == GameProfileRequestHandler.Status.SUCCESS) {
            // Builds a new profile with the same id and name and every property except textures,
            // then adds the signed property, leaving exactly one textures property.
            event.setGameProfile(new GameProfile(originProfile.getId(), originProfile.getName(), originProfile.getProperties().stream().filter(p -> !p.getName().equals("textures")).collect(Collectors.toList()))
                    .addProperty(handler.resultProperty));
            Utils.debug("ApplySignedProfile: success.");
        }
        Utils.debug("ApplySignedProfile: ended.");
    }

    @Subscribe
    public void onProxyReload(ProxyReloadEvent event) {
        if (!initialized)
            return;

        // Only the config is re-read; the public keys stay as they were loaded at startup.
        config.reload();
        logger.info("GameProfileRequest reloaded!");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (!initialized)
            return;

        // shutdownNow interrupts any signing still in progress, and the cache writer then gets up
        // to 2 seconds to finish its queued writes.
        PROFILE_SIGNER.shutdownNow();
        GameProfileRequestHandler.shutdownCacheWriter();
    }
}
