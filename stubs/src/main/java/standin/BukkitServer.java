package standin;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;


/**
 * Stand-in of a Bukkit server: loads the jars in ./plugins, and runs console lines and scheduled
 * tasks on one main thread. What it shows (log, broadcasts, messages to players) is printed.
 */
public class BukkitServer implements Server, PluginManager, BukkitScheduler {
    private final File root;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final Map<String, Player> players = new ConcurrentSkipListMap<>();
    private final StringBuffer output = new StringBuffer();
    private long time;
    private boolean running = true;

    public BukkitServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) {
        BukkitServer server = new BukkitServer(new File("."));
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.runTask(null, () -> server.load(jar));
        }
        new Thread(() -> {
            server.run();
            System.exit(0);
        }).start();
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server::dispatch);
        server.dispatch("stop");
    }

    /** The main thread: runs tasks until the stop line. */
    public void run() {
        while (running) {
            try {
                tasks.take().run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Loads and enables a plugin from a jar, or a folder, holding plugin.yml. */
    public void load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            PluginDescriptionFile description = new PluginDescriptionFile(loader.findResource("plugin.yml").openStream());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
            Logger logger = new Logger(description.getName(), null) {
                public void log(LogRecord record) {
                    say("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
                }
            };
            plugin.init(this, description, new File(root, "plugins/" + description.getName()), logger);
            plugins.add(plugin);
            plugin.onEnable();
        } catch (Exception e) {
            say("Could not load " + jar + ": " + e);
        }
    }

    public void dispatch(String line) {
        runTask(null, () -> console(line.split(" ", 3)));
    }

    private void console(String[] words) {
        String rest = words.length > 2 ? words[2] : "";
        Player player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                player = player(words[1], List.of(rest.split(" ")));
                players.put(words[1], player);
                fire(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                fire(new PlayerQuitEvent(player));
                players.remove(words[1]);
            }
            case "chat" -> {
                // Fired on the main thread, and the chat line below is printed even when a
                // listener cancelled the event; Bukkit fires this event off the main thread for
                // player chat and drops cancelled messages.
                fire(new AsyncPlayerChatEvent(player, rest));
                say("<" + words[1] + "> " + rest);
            }
            case "death" -> fire(new PlayerDeathEvent(rest));
            case "advancement" -> fire(new PlayerAdvancementDoneEvent(player, () -> new NamespacedKey("minecraft", rest)));
            case "as" -> command(player, rest.split(" "));
            case "time" -> time = Long.parseLong(words[1]);
            // After the tasks queued so far.
            case "stop" -> runTask(null, () -> {
                plugins.forEach(JavaPlugin::onDisable);
                running = false;
            });
        }
    }

    private void command(Player player, String[] words) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                if (!command.getExecutor().onCommand(player, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                    player.sendMessage(command.getUsage().replace("<command>", words[0]));
                }
                return;
            }
        }
        player.sendMessage("Unknown command.");
    }

    private Player player(String name, List<String> permissions) {
        return new Player() {
            public String getName() { return name; }
            public boolean hasPermission(String permission) { return permissions.contains(permission); }
            public void sendMessage(String message) { say("[to " + name + "] " + message); }
        };
    }

    private void fire(Object event) {
        // Handlers run in registration order, with no priority or ignoreCancelled handling; Bukkit
        // calls them by priority.
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    say("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
    }

    public synchronized void say(String line) {
        System.out.println(line);
        output.append(line).append('\n');
    }

    public String output() { return output.toString(); }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    /**
     * The plugin argument is ignored and may be null, and nothing is returned; Bukkit requires a
     * plugin and returns a BukkitTask.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    /**
     * Printed once and counted as every online player, while Bukkit sends to each player with the
     * broadcast permission and returns how many received it.
     */
    public int broadcastMessage(String message) {
        say("[Broadcast] " + message);
        return players.size();
    }

    public int getMaxPlayers() { return 20; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public List<World> getWorlds() { return List.of(() -> time); }
    public BukkitScheduler getScheduler() { return this; }
    public PluginManager getPluginManager() { return this; }
    public String getVersion() { return "StandIn (MC: 1.21.1)"; }
    public String getBukkitVersion() { return "1.21.1-R0.1-SNAPSHOT"; }
    public String getMotd() { return "A Minecraft Server"; }
}
