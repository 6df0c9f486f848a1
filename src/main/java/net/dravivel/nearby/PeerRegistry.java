package net.dravivel.nearby;

import Pc.l_2;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Set of peer ids in one static concurrent key set, so any thread may add, remove or clear. Adding
 * the same id twice keeps one entry.
 */
public final class PeerRegistry {
    public static final PeerRegistry instance = new PeerRegistry();
    private static final ConcurrentHashMap.KeySetView peerIds = ConcurrentHashMap.newKeySet();

    private PeerRegistry() {
    }

    public final void addPeer(@NotNull String peerId) {
        l_2.g(peerId, "peerId");
        peerIds.add(peerId);
    }

    public final void clearPeers() {
        peerIds.clear();
    }

    /**
     * The answer is a snapshot and may be stale as soon as another thread changes the set.
     */
    public final boolean hasPeers() {
        Collection peers = peerIds;
        l_2.f(peers, "peers");
        return !peers.isEmpty();
    }

    public final void removePeer(@NotNull String peerId) {
        l_2.g(peerId, "peerId");
        peerIds.remove(peerId);
    }
}
