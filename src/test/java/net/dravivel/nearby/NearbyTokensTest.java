/*
 * Checks the static rules in NearbyTokens that people discovery relies on: which strings count as
 * a rotating token or an invitation, how a join key and a peer key are computed from SHA-256, and
 * when a remote token counts as fresh. Expected hashes are recomputed here with MessageDigest so
 * each derivation is checked against its exact input layout.
 */
package net.dravivel.nearby;

import static java.nio.charset.StandardCharsets.UTF_8;
import static net.dravivel.nearby.NearbyTokens.*;
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import org.junit.Test;

/** The rules people discovery rests on: token and invitation patterns, join key, peer key, freshness. */
public class NearbyTokensTest {
    /**
     * TOKEN is 22 characters from the letters, digits, underscore and dash; INVITATION is the
     * 16-character prefix plus 304 characters, 320 in all, the longest accepted.
     */
    static final String TOKEN = "Ab0_-".repeat(4) + "Zz", INVITATION = "dravivel-nearby:" + "x".repeat(304);

    static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8));
    }

    @Test public void tokenIs22UrlSafeCharactersOrAnInvitationOfAtMost320Bytes() {
        assertEquals(TOKEN, requireDiscoveryToken(TOKEN));
        assertEquals(INVITATION, requireDiscoveryToken(INVITATION));
        // Refused: 23 and 21 characters, a dot, a 321-character invitation, an empty body after
        // the prefix, a space in the body, and the empty string.
        for (String bad : List.of(TOKEN + "a", TOKEN.substring(1), TOKEN.replace('Z', '.'), INVITATION + "x",
                "dravivel-nearby:", "dravivel-nearby:a b", "")) {
            assertThrows(bad, IllegalArgumentException.class, () -> requireDiscoveryToken(bad));
        }
        assertTrue(isNearbyInvitation("dravivel-nearby:a-B_9"));
        assertFalse(isNearbyInvitation(TOKEN));
    }

    @Test public void joinKeyIsTheFirst16BytesOfTheInvitationsSha256() throws Exception {
        // The hashed input is a fixed label, a '|' separator, then the whole invitation including
        // its prefix; only the first 16 digest bytes are kept.
        assertArrayEquals(Arrays.copyOf(sha256("dravivel-people-join-v1|dravivel-nearby:abc"), 16),
                deriveJoinKey("dravivel-nearby:abc"));
        // A plain token is not an invitation, so no join key is derived from it.
        assertThrows(IllegalArgumentException.class, () -> deriveJoinKey(TOKEN));
    }

    @Test public void peerKeyIsSourceAndTheFirst12BytesOfTheHashInHex() throws Exception {
        String key = buildPeerKey("ble", "scan", "AA:BB");
        // The source and scan id and address are joined with NUL characters before hashing; the 12
        // kept bytes give 24 hex characters after "ble:".
        assertEquals("ble:" + HexFormat.of().formatHex(Arrays.copyOf(sha256("ble\0scan\0AA:BB"), 12)), key);
        assertNotEquals(key, buildPeerKey("ble", "scan2", "AA:BB"));
        // An unknown source such as "wifi" is refused.
        assertThrows(IllegalArgumentException.class, () -> buildPeerKey("wifi", "scan", "AA:BB"));
    }

    /**
     * Fresh only when the first two scan ids are present and equal and the remote token is a valid
     * 22-character token different from the own one; the own token may be null.
     */
    @Test public void onlyAValidForeignTokenOfTheCurrentScanIsFresh() {
        String mine = "m".repeat(22), theirs = "t".repeat(22);
        assertTrue(isFreshRemoteToken("scan", "scan", mine, theirs));
        assertTrue(isFreshRemoteToken("scan", "scan", null, theirs));
        assertFalse(isFreshRemoteToken("newer", "scan", mine, theirs));
        assertFalse(isFreshRemoteToken(null, "scan", mine, theirs));
        assertFalse(isFreshRemoteToken("scan", "scan", mine, mine));
        assertFalse(isFreshRemoteToken("scan", "scan", mine, null));
        assertFalse(isFreshRemoteToken("scan", "scan", mine, "short"));
    }
}
