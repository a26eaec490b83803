// Stand-in for the Paper API: when a handler runs.
package org.bukkit.event;

public enum EventPriority {
    /**
     * Bukkit also has LOWEST, LOW, HIGH and HIGHEST.
     */
    NORMAL, MONITOR
}
