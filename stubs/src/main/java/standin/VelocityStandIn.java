// Stand-in for the Velocity proxy: only its part as host of plug-ins, with no networking. It loads
// each plug-in jar, creates its main class with Guice, calls its @Subscribe methods, and fires the
// events from commands typed on standard input.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.GameProfileRequestEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyReloadEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.util.GameProfile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityStandIn {
    private final List<Object> plugins = new ArrayList<>();

    /** Usage: VelocityStandIn &lt;plugins folder&gt;; then login, reload and shutdown on standard input. */
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        VelocityStandIn proxy = new VelocityStandIn();
        try (Stream<Path> jars = Files.list(folder)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).toList())
                proxy.load(new URLClassLoader(new URL[]{jar.toUri().toURL()}, VelocityStandIn.class.getClassLoader()), folder);
        }
        proxy.fire(new ProxyInitializeEvent());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "" -> { }
                case "login" -> proxy.login(words);
                case "reload" -> proxy.fire(new ProxyReloadEvent());
                case "shutdown" -> { proxy.fire(new ProxyShutdownEvent()); return; }
                default -> System.out.println("Commands: login <name> [<textures value> [<signature>]], reload, shutdown");
            }
        }
        proxy.fire(new ProxyShutdownEvent());
    }

    /** Creates the main class named by velocity-plugin.json, as Velocity does. */
    public void load(ClassLoader loader, Path folder) throws Exception {
        JSONObject description;
        try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
            description = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String id = description.getString("id");
        Class<?> main = Class.forName(description.getString("main"), true, loader);
        // Only a Logger and the data folder are bound, whereas Velocity also injects its
        // ProxyServer and the plug-in's container.
        plugins.add(Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(description.optString("name", id)));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(folder.resolve(id));
        }).getInstance(main));
    }

    /** Calls each plug-in's @Subscribe methods that take this event. */
    public void fire(Object event) throws Exception {
        // Handlers run one after another on the caller's thread and their exceptions reach the
        // caller, unlike Velocity, whose event manager returns a future and runs handlers
        // asynchronously in priority order.
        for (Object plugin : plugins)
            for (Method method : plugin.getClass().getMethods())
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                    method.invoke(plugin, event);
    }

    private void login(String[] words) throws Exception {
        if (words.length < 2) {
            System.out.println("Usage: login <name> [<textures value> [<signature>]]");
            return;
        }
        String name = words[1];
        List<GameProfile.Property> properties = words.length < 3 ? List.of()
                : List.of(new GameProfile.Property("textures", words[2], words.length > 3 ? words[3] : null));
        GameProfileRequestEvent event = new GameProfileRequestEvent(
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, properties));
        fire(event);
        GameProfile profile = event.getGameProfile();
        System.out.println("Profile: " + profile.getName() + " " + profile.getId());
        for (GameProfile.Property property : profile.getProperties())
            System.out.println("  " + property.getName() + " value=" + property.getValue() + " signature=" + property.getSignature());
    }
}
