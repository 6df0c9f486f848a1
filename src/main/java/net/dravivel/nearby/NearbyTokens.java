package net.dravivel.nearby;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import kotlin.text.Regex;

/**
 * BLE people-discovery UUIDs, discovery-token validation, join-key derivation and the
 * "source:hex" peer-key shape.
 */
public final class NearbyTokens {
  public static final NearbyTokens instance = new NearbyTokens();

  public static final UUID serviceUuid = UUID.fromString("a501c0de-7e57-4d11-9000-0a11e50ff11e");

  public static final UUID txCharacteristicUuid =
      UUID.fromString("a501c0df-7e57-4d11-9000-0a11e50ff11e");

  public static final UUID rxCharacteristicUuid =
      UUID.fromString("a501c0e0-7e57-4d11-9000-0a11e50ff11e");

  private static final Regex tokenPattern = new Regex("^[A-Za-z0-9_-]{22}$");

  private static final Regex invitationPattern =
      new Regex("^dravivel-nearby:[A-Za-z0-9_-]+$");

  private NearbyTokens() {}

  // Accepts a 22-character opaque token, or a Nearby invitation of at most 320 ASCII bytes.
  private static boolean isValidToken(String value) {
    if (tokenPattern.matches(value)) return true;
    byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
    return bytes.length <= 320 && invitationPattern.matches(value);
  }

  private static final CharSequence toHexByte(byte b) {
    int value = b & 255;
    return String.format("%02x", value);
  }

  public final @org.jetbrains.annotations.NotNull UUID getRxCharacteristicUuid() {
    return rxCharacteristicUuid;
  }

  public final @org.jetbrains.annotations.NotNull UUID getServiceUuid() { return serviceUuid; }

  public final @org.jetbrains.annotations.NotNull UUID getTxCharacteristicUuid() {
    return txCharacteristicUuid;
  }

  public static boolean isFreshRemoteToken(
      @org.jetbrains.annotations.Nullable String currentScanId,
      @org.jetbrains.annotations.NotNull String callbackScanId,
      @org.jetbrains.annotations.Nullable String localToken,
      @org.jetbrains.annotations.Nullable String remoteToken) {
    Intrinsics.checkNotNullParameter(callbackScanId, "callbackScanId");
    return Intrinsics.areEqual(currentScanId, callbackScanId) && remoteToken != null && isValidToken(remoteToken)
        && !Intrinsics.areEqual(remoteToken, localToken);
  }

  public static boolean isNearbyInvitation(@org.jetbrains.annotations.NotNull String value) {
    Intrinsics.checkNotNullParameter(value, "value");
    return invitationPattern.matches(value);
  }

  /** Returns the value if it is an opaque token or a Nearby invitation, and throws otherwise. */
  public static @org.jetbrains.annotations.NotNull String requireDiscoveryToken(
      @org.jetbrains.annotations.NotNull String value) {
    Intrinsics.checkNotNullParameter(value, "value");
    if (!isValidToken(value)) {
      throw new IllegalArgumentException(
          "People discovery requires an opaque token or foreground Nearby invitation");
    } else {
      return value;
    }
  }

  public static @org.jetbrains.annotations.NotNull byte[] deriveJoinKey(
      @org.jetbrains.annotations.NotNull String value) {
    Intrinsics.checkNotNullParameter(value, "value");
    if (!isNearbyInvitation(value)) {
      throw new IllegalArgumentException("BLE join intent requires a Nearby invitation");
    } else {
      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException e) {
        throw sneakyThrow(e);
      }
      String input = "dravivel-people-join-v1|" + value;
      byte[] bytes = input.getBytes(StandardCharsets.US_ASCII);
      byte[] hash = digest.digest(bytes);
      return Arrays.copyOf(hash, 16);
    }
  }

  public static @org.jetbrains.annotations.NotNull String buildPeerKey(
      @org.jetbrains.annotations.NotNull String source,
      @org.jetbrains.annotations.NotNull String scanId,
      @org.jetbrains.annotations.NotNull String nativePeerId) {
    Intrinsics.checkNotNullParameter(source, "source");
    Intrinsics.checkNotNullParameter(scanId, "scanId");
    Intrinsics.checkNotNullParameter(nativePeerId, "nativePeerId");
    if (!Intrinsics.areEqual(source, "multipeer") && !Intrinsics.areEqual(source, "ble")) {
      throw new IllegalArgumentException("Unsupported people-discovery source");
    } else {
      String input = source + "\u0000" + scanId + "\u0000" + nativePeerId;
      byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
      byte[] hash;
      try {
        hash = MessageDigest.getInstance("SHA-256").digest(bytes);
      } catch (NoSuchAlgorithmException e) {
        throw sneakyThrow(e);
      }
      return source
          + ':'
          + CollectionsKt.joinToString((Iterable) ArraysKt.take(hash, 12),
                "",
                "", "", -1,
                "...", item -> toHexByte((Byte) item));
    }
  }

  // Rethrows a checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
