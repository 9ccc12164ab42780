/*
 * Loads a TOML settings file from the data directory, adds a default for each missing key, writes
 * the file back, and then serves typed reads of those keys. init() must run before any getter,
 * because the getters read the config object that init builds. reload() re-reads the file into
 * that same object.
 */
package top.jalvotra.justEnoughSkins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import static top.jalvotra.justEnoughSkins.JustEnoughSkins.logger;

public final class Config {
    private final Path configPath;
    private CommentedFileConfig config;

    public Config(Path dataDirectory) {
        this.configPath = dataDirectory.resolve("config.toml");
    }

    /**
     * The directory is created first so that building and loading succeed on a first run. Autosave
     * writes each set back to the file, and the final save stores the added defaults.
     */
    public void init() throws IOException {
        Files.createDirectories(configPath.getParent());
        config = CommentedFileConfig.builder(configPath, TomlFormat.instance())
            .autosave()
            .sync()
            .build();
        config.load();

        // Each key is set only when it is absent, so values already in the file are kept as they
        // are.
        if (!config.contains("Debug")) config.set("Debug", false);
        if (!config.contains("MineSkinApi")) config.set("MineSkinApi", "https://api.mineskin.org");
        if (!config.contains("ApiKey")) config.set("ApiKey", "");
        if (!config.contains("WaitingTime")) config.set("WaitingTime", 3.0);
        if (!config.contains("Cape")) config.set("Cape", "");
        if (!config.contains("AllowedSchemes")) config.set("AllowedSchemes", List.of("https"));
        if (!config.contains("AllowedDomains")) config.set("AllowedDomains", List.of());

        config.save();
    }

    public boolean isDebug() {
        return config.getOrElse("Debug", false);
    }
    public String getMineSkinApi() {
        return config.getOrElse("MineSkinApi", "https://api.mineskin.org");
    }
    public String getApiKey() {
        return config.getOrElse("ApiKey", "");
    }
    public boolean hasCape() {
        return !config.getOrElse("Cape", "").isEmpty();
    }
    public String getCape() {
        return config.getOrElse("Cape", "");
    }
    /**
     * A WaitingTime of 0 or less makes the login handler sign inline with no deadline. With 3.0,
     * the handler waits up to three seconds.
     */
    public boolean shouldTimeout() {
        return getWaitingTime() > 0;
    }
    public double getWaitingTime() {
        // The value is read as a Number because TOML parses a whole value such as 3 as an integer,
        // and doubleValue accepts either kind.
        Number waitingTime = config.getOrElse("WaitingTime", 3.0);
        return waitingTime.doubleValue();
    }
    public List<String> getAllowedSchemes() {
        return config.getOrElse("AllowedSchemes", List.of("https"));
    }
    public List<String> getAllowedDomains() {
        return config.getOrElse("AllowedDomains", List.of());
    }

    /**
     * Defaults are not re-added here, so a key removed from the file falls back to the matching
     * getter's default value.
     */
    public void reload() {
        config.load();
    }

    /**
     * This method only logs; it does not stop startup when ApiKey is empty.
     */
    public void check() {
        if (config.getOrElse("ApiKey", "").isEmpty())
            logger.warn("ApiKey is empty, request rate will be limited! Please go to https://account.mineskin.org/ to get an ApiKey.");
        if (!config.getOrElse("Cape", "").isEmpty())
            logger.info("Cape is set, please confirm you have set up an Apikey that supports Cape!");
    }
}
