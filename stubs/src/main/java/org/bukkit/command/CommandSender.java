// Stand-in for the Paper API: the console or a player; an op holds every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class CommandSender {
    private final String name;
    private final boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    /**
     * Ignores the permission name, unlike Bukkit.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + message);
    }
}
