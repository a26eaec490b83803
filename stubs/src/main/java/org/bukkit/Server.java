// Stand-in for the Paper server: loads one plug-in jar, then plays console lines to it.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private final List<Listener> listeners = new ArrayList<>();
    private final Logger logger = Logger.getLogger("Minecraft");
    private final CommandSender console = new CommandSender("CONSOLE", true);
    private final Set<String> ops;
    private final PrintStream out;
    private JavaPlugin plugin;

    public Server(Set<String> ops, PrintStream out) {
        this.ops = ops;
        this.out = out;
        Bukkit.setServer(this);
    }

    // Server <plugin jar> [op names...]; then per line "NAME: TEXT" (chat or /command) or "/command" (console).
    public static void main(String[] args) throws Exception {
        Server server = new Server(Set.copyOf(Arrays.asList(args).subList(1, args.length)), System.out);
        server.load(new File(args[0]), new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.dispatch(line);
        }
    }

    public void load(File jar, File plugins) throws Exception {
        plugin = JavaPlugin.load(this, jar, plugins);
    }

    public void dispatch(String line) throws Exception {
        int colon = line.indexOf(": ");
        if (line.startsWith("/") || colon < 0) {
            command(console, line);
            return;
        }
        String name = line.substring(0, colon);
        String text = line.substring(colon + 2);
        Player player = new Player(name, ops.contains(name));
        if (text.startsWith("/")) {
            command(player, text);
        } else {
            callEvent(new AsyncChatEvent(player, Component.text(text)));
        }
    }

    /**
     * Unlike Bukkit, handlers run in reflection order, ignoring priority and ignoreCancelled.
     */
    public void callEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        Command command = plugin.getCommand(words[0]);
        if (command == null) {
            print("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public void print(String line) {
        out.println(line);
    }

    /**
     * Unlike Bukkit, the server doubles as its own plugin manager.
     */
    public Server getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /**
     * Unlike Bukkit's scheduler, which defers the task to a later tick, this runs it at once on
     * the calling thread.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        task.run();
    }

    /**
     * This only prints, whereas Bukkit also sends the message to online players.
     */
    public void broadcastMessage(String message) {
        print(message);
    }

    public Logger getLogger() {
        return logger;
    }
}
