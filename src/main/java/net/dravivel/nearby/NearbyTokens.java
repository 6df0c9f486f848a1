package net.dravivel.nearby;

import Ac.i_2;
import Ac.o_2;

import Pc.l_2;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import je.m_2;

/**
 * BLE people-discovery UUIDs, discovery-token validation, join-key derivation and the
 * "source:hex" peer-key shape.
 */
public final class NearbyTokens {
  public static final NearbyTokens instance = new NearbyTokens();

  private static final UUID serviceUuid = UUID.fromString("a501c0de-7e57-4d11-9000-0a11e50ff11e");

  private static final UUID txCharacteristicUuid =
      UUID.fromString("a501c0df-7e57-4d11-9000-0a11e50ff11e");

  private static final UUID rxCharacteristicUuid =
      UUID.fromString("a501c0e0-7e57-4d11-9000-0a11e50ff11e");

  private static final m_2 tokenPattern = new m_2("^[A-Za-z0-9_-]{22}$");

  private static final m_2 invitationPattern =
      new m_2("^dravivel-nearby:[A-Za-z0-9_-]+$");

  private NearbyTokens() {}

  // Accepts a 22-character opaque token, or a Nearby invitation of at most 320 ASCII bytes.
  private final boolean isValidToken(String value) {
    if (tokenPattern.d(value)) return true;
    Charset charset = StandardCharsets.US_ASCII;
    l_2.f(charset, "US_ASCII");
    byte[] bytes = value.getBytes(charset);
    l_2.f(bytes, "getBytes(...)");
    return bytes.length <= 320 && invitationPattern.d(value);
  }

  private static final CharSequence toHexByte(byte b) {
    int value = b & 255;
    String hex = String.format("%02x", Arrays.copyOf(new Object[] {value}, 1));
    l_2.f(hex, "format(...)");
    return (CharSequence) hex;
  }

  public final @org.jetbrains.annotations.NotNull UUID getRxCharacteristicUuid() {
    return rxCharacteristicUuid;
  }

  public final @org.jetbrains.annotations.NotNull UUID getServiceUuid() { return serviceUuid; }

  public final @org.jetbrains.annotations.NotNull UUID getTxCharacteristicUuid() {
    return txCharacteristicUuid;
  }

  public final boolean isFreshRemoteToken(
      @org.jetbrains.annotations.Nullable String currentScanId,
      @org.jetbrains.annotations.NotNull String callbackScanId,
      @org.jetbrains.annotations.Nullable String localToken,
      @org.jetbrains.annotations.NotNull String remoteToken) {
    l_2.g(callbackScanId, "callbackScanId");
    l_2.g(remoteToken, "remoteToken");
    boolean fresh;
    if (l_2.c(currentScanId, callbackScanId) && this.isValidToken(remoteToken)) {
      fresh = !l_2.c(remoteToken, localToken);
    } else {
      fresh = false;
    }

    return fresh;
  }

  public final boolean isNearbyInvitation(@org.jetbrains.annotations.NotNull String value) {
    l_2.g(value, "value");
    return invitationPattern.d(value);
  }

  /** Returns the value if it is an opaque token or a Nearby invitation, and throws otherwise. */
  public final @org.jetbrains.annotations.NotNull String requireDiscoveryToken(
      @org.jetbrains.annotations.NotNull String value) {
    l_2.g(value, "value");
    if (!this.isValidToken(value)) {
      throw new IllegalArgumentException(
          "People discovery requires an opaque token or foreground Nearby invitation");
    } else {
      return value;
    }
  }

  public final @org.jetbrains.annotations.NotNull byte[] deriveJoinKey(
      @org.jetbrains.annotations.NotNull String value) {
    l_2.g(value, "value");
    if (!this.isNearbyInvitation(value)) {
      throw new IllegalArgumentException("BLE join intent requires a Nearby invitation");
    } else {
      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException e) {
        throw sneakyThrow(e);
      }
      String input = "dravivel-people-join-v1|" + value;
      Charset charset = StandardCharsets.US_ASCII;
      l_2.f(charset, "US_ASCII");
      byte[] bytes = input.getBytes(charset);
      byte[] hash = digest.digest(bytes);
      l_2.f(hash, "digest(...)");
      byte[] key = Arrays.copyOf(hash, 16);
      l_2.f(key, "copyOf(...)");
      return key;
    }
  }

  public final @org.jetbrains.annotations.NotNull String buildPeerKey(
      @org.jetbrains.annotations.NotNull String source,
      @org.jetbrains.annotations.NotNull String scanId,
      @org.jetbrains.annotations.NotNull String nativePeerId) {
    l_2.g(source, "source");
    l_2.g(scanId, "scanId");
    l_2.g(nativePeerId, "nativePeerId");
    if (!l_2.c(source, "multipeer") && !l_2.c(source, "ble")) {
      throw new IllegalArgumentException("Unsupported people-discovery source");
    } else {
      String input = source + "\u0000" + scanId + "\u0000" + nativePeerId;
      Charset charset = StandardCharsets.UTF_8;
      l_2.f(charset, "UTF_8");
      byte[] bytes = input.getBytes(charset);
      byte[] hash;
      try {
        hash = MessageDigest.getInstance("SHA-256").digest(bytes);
      } catch (NoSuchAlgorithmException e) {
        throw sneakyThrow(e);
      }
      l_2.d(hash);
      return source
          + ':'
          + o_2.n0((Iterable) i_2.j0(hash, 12),
                (CharSequence) "",
                (CharSequence) null, (CharSequence) null, 0,
                (CharSequence) null, item -> toHexByte((Byte) item), 30,
                (Object) null);
    }
  }

  // Rethrows a checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
