// Stand-in for the Paper server's API.
package org.bukkit.event;

public interface Listener {
}
