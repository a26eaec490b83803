// Stand-in for the Paper API: an object with event handlers.
package org.bukkit.event;

public interface Listener {
}
