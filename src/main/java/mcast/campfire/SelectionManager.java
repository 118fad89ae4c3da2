/*
 * Keeps at most one pending fire name for each player UUID. start replaces any earlier entry.
 */
package mcast.campfire;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SelectionManager {
    private final Map<UUID, String> pending = new HashMap<>();

    public void start(UUID playerId, String fireName) {
        this.pending.put(playerId, fireName);
    }

    public String peek(UUID playerId) {
        return this.pending.get(playerId);
    }

    /**
     * Unlike peek, consume removes the entry. It returns null when the player has nothing pending.
     */
    public String consume(UUID playerId) {
        return this.pending.remove(playerId);
    }

    public boolean cancel(UUID playerId) {
        return this.pending.remove(playerId) != null;
    }

    public void clear() {
        this.pending.clear();
    }
}
