package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in of a Bukkit server: loads every jar in plugins/, and runs console lines and scheduled
 * tasks on one main thread. Everything it shows (log, broadcasts, messages to players) is printed.
 */
public class BukkitServer implements Server, PluginManager, BukkitScheduler {
    private final File root;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();
    private final Map<String, Player> players = new ConcurrentSkipListMap<>();
    private final StringBuffer output = new StringBuffer();
    private final int maxPlayers = Integer.getInteger("standin.max-players", 20);
    private long time;
    private boolean running = true;

    public BukkitServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        BukkitServer server = new BukkitServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.runTask(null, () -> server.load(jar));
        }
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.dispatch(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.dispatch("stop");
        });
        console.setDaemon(true);
        console.start();
        server.run();
        System.exit(0);
    }

    /** Runs the main thread until the stop line. */
    public void run() {
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Loads a plugin from a jar or a classes folder holding plugin.yml, and enables it. */
    public void load(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new java.net.URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            PluginDescriptionFile description = new PluginDescriptionFile(loader.findResource("plugin.yml").openStream());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
            Logger logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                public void publish(LogRecord record) {
                    say("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
                }
                public void flush() {
                }
                public void close() {
                }
            });
            plugin.init(this, description, new File(root, "plugins/" + description.getName()), logger);
            plugins.add(plugin);
            plugin.onEnable();
        } catch (Exception e) {
            say("Could not load " + jar + ": " + e);
        }
    }

    /** Queues a console line for the main thread. */
    public void dispatch(String line) {
        runTask(null, () -> console(line));
    }

    private void console(String line) {
        String[] words = line.trim().split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        Player player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                player = player(words[1], List.of(rest.split(" ")));
                players.put(words[1], player);
                fire(new PlayerJoinEvent(player));
            }
            case "stop" -> runTask(null, () -> {
                // After the tasks queued so far.
                plugins.forEach(JavaPlugin::onDisable);
                running = false;
            });
            case "time" -> time = Long.parseLong(words[1]);
            default -> {
                if (player == null) {
                    say("Usage: join|quit|chat|death|advancement|as <player> ..., time <ticks>, stop; "
                        + "the player must be online");
                    return;
                }
                switch (words[0]) {
                    case "quit" -> {
                        fire(new PlayerQuitEvent(player));
                        players.remove(words[1]);
                    }
                    case "chat" -> {
                        fire(new AsyncPlayerChatEvent(player, rest));
                        say("<" + words[1] + "> " + rest);
                    }
                    case "death" -> fire(new PlayerDeathEvent(rest));
                    case "advancement" -> fire(new PlayerAdvancementDoneEvent(player, () -> new NamespacedKey("minecraft", rest)));
                    case "as" -> command(player, rest.split(" "));
                    default -> say("Unknown line: " + line);
                }
            }
        }
    }

    private void command(Player player, String[] words) {
        PluginCommand command = plugins.stream().map(p -> p.getCommand(words[0])).filter(c -> c != null).findFirst().orElse(null);
        if (command == null || command.getExecutor() == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!command.getExecutor().onCommand(player, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            player.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    private Player player(String name, List<String> permissions) {
        return new Player() {
            public String getName() {
                return name;
            }

            public boolean hasPermission(String permission) {
                return permissions.contains(permission);
            }

            public void sendMessage(String message) {
                say("[to " + name + "] " + message);
            }
        };
    }

    private void fire(Object event) {
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    say("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
    }

    public synchronized void say(String line) {
        System.out.println(line);
        output.append(line).append('\n');
    }

    /** All that the server has printed so far. */
    public String output() {
        return output.toString();
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    @Override
    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    @Override
    public int broadcastMessage(String message) {
        say("[Broadcast] " + message);
        return players.size();
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public List<World> getWorlds() {
        return List.of(() -> time);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public String getVersion() {
        return "StandIn (MC: 1.21.1)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }
}
