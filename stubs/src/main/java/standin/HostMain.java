// Stand-in for the Hytale server: the host program that loads this plugin and lets one player play.
package standin;

import at.helpch.placeholderapi.PlaceholderAPIPlugin;

import com.alechilles.alecstamework.Tamework;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Starts a universe with one world, loads the plugin that manifest.json names, lets a player join
 * and runs each typed line as that player's command ("console ..." runs it as the console, "chat ..."
 * sends it as the player's chat) until "stop" or the end of input; then saves the players and shuts
 * the plugin down. Arguments: the player's name, "op" to make that player an operator, and
 * {@code --with=<Group:Name or Group>} for each optional plugin to load first (the stand-ins of
 * {@link #OPTIONAL_PLUGINS}).
 */
public final class HostMain {
    /** Plugins the host loads beside this one only when asked. */
    public static final List<PluginManifest> OPTIONAL_PLUGINS = List.of(PlaceholderAPIPlugin.MANIFEST, Tamework.MANIFEST);

    private final Universe universe;
    private final World world;
    private final JavaPlugin plugin;
    private final List<JavaPlugin> optional;

    private HostMain(Universe universe, World world, JavaPlugin plugin, List<JavaPlugin> optional) {
        this.universe = universe;
        this.world = world;
        this.plugin = plugin;
        this.optional = optional;
    }

    public static void main(String[] args) throws IOException {
        List<String> with = new ArrayList<>();
        List<String> positional = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--with=")) {
                with.add(arg.substring("--with=".length()));
            } else {
                positional.add(arg);
            }
        }
        HostMain host = start(with.toArray(String[]::new));
        PlayerRef player = host.join(positional.isEmpty() ? "Player" : positional.get(0));
        if (positional.size() > 1 && positional.get(1).equals("op")) {
            PermissionsModule.get().addUserToGroup(player.getUuid(), "OP");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            if (line.startsWith("console ")) {
                host.run(ConsoleSender.INSTANCE, line.substring("console ".length()));
            } else if (line.startsWith("chat ")) {
                host.chat(player, line.substring("chat ".length()));
            } else {
                host.run(player, line);
            }
        }
        host.stop();
    }

    /**
     * Starts the universe and the world, loads and starts the optional plugins named (by
     * "Group:Name" or "Group"), then loads, sets up and starts the plugin.
     */
    public static HostMain start(String... optionalPlugins) throws IOException {
        Universe universe = Universe.start();
        World world = universe.addWorld("default", 1234L);
        List<JavaPlugin> optional = new ArrayList<>();
        for (String id : optionalPlugins) {
            PluginManifest other = OPTIONAL_PLUGINS.stream()
                    .filter(m -> m.getIdentifier().toString().equals(id) || m.getGroup().equals(id))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No optional plugin " + id));
            JavaPlugin loaded = load(other);
            loaded.setupPlugin();
            loaded.startPlugin();
            optional.add(loaded);
        }
        PluginManifest manifest;
        try (InputStream in = HostMain.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IOException("manifest.json is not on the classpath");
            }
            manifest = PluginManifest.read(in);
        }
        // The plugin's portrait downloads go to the stand-in avatar service, never off this machine.
        String avatars = AvatarService.start().baseUrl();
        System.setProperty("rpgleveling.avatarServiceUrl", avatars);
        System.setProperty("rpgleveling.avatarBackupServiceUrl", avatars);
        JavaPlugin plugin = load(manifest);
        plugin.setupPlugin();
        plugin.startPlugin();
        universe.getOutput().accept("Plugin " + manifest.getIdentifier() + " " + manifest.getVersion() + " started");
        return new HostMain(universe, world, plugin, optional);
    }

    private static JavaPlugin load(PluginManifest manifest) {
        try {
            return (JavaPlugin) Class.forName(manifest.getMain())
                    .getConstructor(JavaPluginInit.class)
                    .newInstance(new JavaPluginInit(manifest, Paths.get(System.getProperty("user.dir"))
                            .resolve("mods").resolve(manifest.getGroup() + "_" + manifest.getName())));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + manifest.getMain(), e);
        }
    }

    public Universe getUniverse() {
        return universe;
    }

    public World getWorld() {
        return world;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** A player joins the world; the same name always has the same id. */
    public PlayerRef join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return universe.addPlayer(uuid, name, world);
    }

    /** Runs a typed command line and waits for it to finish. */
    public void run(CommandSender sender, String line) {
        CommandManager.get().handleCommand(sender, line).join();
    }

    /**
     * The player sends a chat line: the chat event goes to the listeners (sync, then async), then
     * every online player gets what the event's formatter makes of the content.
     */
    public void chat(PlayerRef sender, String content) {
        PlayerChatEvent event = EventRegistry.dispatch(new PlayerChatEvent(sender, content));
        for (PlayerRef viewer : universe.getPlayers()) {
            viewer.sendMessage(event.getFormatter().format(viewer, event.getContent()));
        }
    }

    /** The players leave (and are saved), the plugin and the optional ones shut down, then the worlds stop. */
    public void stop() {
        for (PlayerRef player : universe.getPlayers()) {
            universe.removePlayer(player);
        }
        plugin.shutdownPlugin();
        for (JavaPlugin other : optional) {
            other.shutdownPlugin();
        }
        universe.shutdown();
        universe.getOutput().accept("Plugin " + plugin.getIdentifier() + " shut down");
    }
}
