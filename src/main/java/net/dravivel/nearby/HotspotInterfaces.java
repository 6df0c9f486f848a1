/*
 * Scans the device's network interfaces for the first usable one that WebRTC was not told about.
 * It also replaces the detector factory of WebRTC's NetworkMonitor so that the factory builds
 * HotspotAwareNetworkDetector instances. installDetectorFactory first initialises the monitor with
 * the context and then swaps the factory. Each detector that factory builds calls
 * findUnreportedInterface from its constructor and from getActiveNetworkList.
 */
package net.dravivel.nearby;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.util.Log;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.text.StringsKt;

import org.webrtc.NetworkChangeDetector;
import org.webrtc.NetworkMonitor;

/**
 * Finds a network interface that is up and has a routable IPv4 address but is missing from the
 * networks already reported (such as a self-hosted Wi-Fi hotspot), so that it can be handed to
 * WebRTC as an extra ICE candidate source.
 */
public abstract class HotspotInterfaces {
  /**
   * Interfaces whose names start with any of these prefixes are skipped. Matching is
   * case-sensitive because ignoreCase is false, so "rmnet_data0" is skipped but "RMNET0" is not.
   */
  private static final List ignoredInterfacePrefixes =
      CollectionsKt.listOf(new String[] {"lo", "dummy", "rmnet", "tun", "ccmni", "p2p"});

  /**
   * Returns the first qualifying interface in enumeration order, or null when none qualifies or
   * the interfaces cannot be listed.
   */
  public static final @org.jetbrains.annotations.Nullable NetworkChangeDetector.NetworkInformation
      findUnreportedInterface(@org.jetbrains.annotations.NotNull Set reportedNames) {
    return findHotspotInterface(reportedNames);
  }

  public static final void installDetectorFactory(@org.jetbrains.annotations.NotNull
                                                      Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    NetworkMonitor.init(context);
    NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    networkMonitor.setNetworkChangeDetectorFactory(
        (observer, detectorContext) -> HotspotInterfaces.createDetector(observer, detectorContext));
  }

  private static final NetworkChangeDetector createDetector(
      NetworkChangeDetector.Observer observer, Context context) {
    Intrinsics.checkNotNull(observer);
    Intrinsics.checkNotNull(context);
    return new HotspotAwareNetworkDetector(observer, context);
  }

  private static final NetworkChangeDetector.NetworkInformation findHotspotInterface(
      Set reportedNames) {
      List<NetworkInterface> interfaces;
      try {
          // If listing the interfaces fails, the failure is logged and null is returned, so
          // callers keep only the networks already reported.
          interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      } catch (Exception ex) {
          Log.w("DraviVelHotspotNet", "Could not enumerate network interfaces: " + ex.getMessage());
          return null;
      }

      // Errors are caught per interface, so an unreadable interface is logged and skipped while
      // the loop moves on to the next one.
      for (NetworkInterface ni : interfaces) {
          try {
              String name = ni.getName();
              if (name == null) continue;
              // Names already reported are skipped, so the result never duplicates a reported
              // network.
              if (reportedNames.contains(name)) continue;

              boolean ignoredPrefix = false;
              for (Object prefixObj : ignoredInterfacePrefixes) {
                  String prefix = (String) prefixObj;
                  if (StringsKt.startsWith(name, prefix, false)) {
                      ignoredPrefix = true;
                      break;
                  }
              }
              if (ignoredPrefix) continue;
              if (!ni.isUp() || ni.isLoopback()) continue;

              Iterable nativeAddrs = Collections.list(ni.getInetAddresses());

              ArrayList ipv4Addrs = new ArrayList();
              for (Object addrObj : nativeAddrs) {
                  if (addrObj instanceof Inet4Address) ipv4Addrs.add(addrObj);
              }
              // Only IPv4 addresses that are neither loopback nor link-local count. An interface
              // whose only address is 169.254.x.x, for instance, is skipped.
              ArrayList nonLoopbackNonLinkLocal = new ArrayList();
              for (Object addrObj : ipv4Addrs) {
                  Inet4Address addr = (Inet4Address) addrObj;
                  if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) nonLoopbackNonLinkLocal.add(addrObj);
              }
              if (nonLoopbackNonLinkLocal.isEmpty()) continue;

              Log.i("DraviVelHotspotNet", "Reporting interface \"" + name + "\" to WebRTC as an extra ICE candidate source (missing from ConnectivityManager's own view \u2014 likely a self-hosted Wi-Fi hotspot).");

              // The interface is always described as Wi-Fi, with no VPN underlying type and handle
              // 0, whatever its real kind.
              NetworkChangeDetector.ConnectionType connectionType = NetworkChangeDetector.ConnectionType.CONNECTION_WIFI;
              NetworkChangeDetector.ConnectionType underlyingTypeForVpn = NetworkChangeDetector.ConnectionType.CONNECTION_NONE;

              Collection targetCollection = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonLoopbackNonLinkLocal, 10));
              for (Inet4Address addr : (Iterable<Inet4Address>) nonLoopbackNonLinkLocal) {
                  targetCollection.add(new NetworkChangeDetector.IPAddress(addr.getAddress()));
              }
              NetworkChangeDetector.IPAddress[] webrtcAddrs = (NetworkChangeDetector.IPAddress[]) targetCollection.toArray(new NetworkChangeDetector.IPAddress[0]);

              // Returning on the first match means at most one extra interface is reported, even
              // when several qualify.
              return new NetworkChangeDetector.NetworkInformation(name, connectionType, underlyingTypeForVpn, 0L, webrtcAddrs);
          } catch (Exception ex) {
              Log.w("DraviVelHotspotNet", "Skipping an unreadable network interface: " + ex.getMessage());
          }
      }
      return null;
  }
}
