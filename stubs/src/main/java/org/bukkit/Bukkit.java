// Stand-in for the Paper API: static access to the running server, which is also its scheduler.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Returns the server, not a BukkitScheduler as in Paper.
     */
    public static Server getScheduler() {
        return server;
    }

    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }
}
