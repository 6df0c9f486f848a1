/*
 * Keeps a process-wide set of peer ids in a concurrent key set, so adds, removes, clearing and the
 * emptiness check can run from any thread without external locking.
 */
package net.dravivel.nearby;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class PeerRegistry {
    public static final PeerRegistry instance = new PeerRegistry();
    /**
     * Because this is a set, adding an id twice keeps a single entry, and one removePeer call
     * removes it.
     */
    private static final ConcurrentHashMap.KeySetView peerIds = ConcurrentHashMap.newKeySet();

    private PeerRegistry() {
    }

    public static void addPeer(@NotNull String peerId) {
        Intrinsics.checkNotNullParameter(peerId, "peerId");
        peerIds.add(peerId);
    }

    public static void clearPeers() {
        peerIds.clear();
    }

    public static boolean hasPeers() {
        return !peerIds.isEmpty();
    }

    public static void removePeer(@NotNull String peerId) {
        Intrinsics.checkNotNullParameter(peerId, "peerId");
        peerIds.remove(peerId);
    }
}
