/*
 * Implements WebRTC's NetworkChangeDetector by forwarding to a NetworkMonitorAutoDetect and adding
 * at most one interface returned by HotspotInterfaces.findUnreportedInterface. The constructor
 * announces that interface to the observer once, right after the wrapped detector is built.
 * getActiveNetworkList appends it on every read. destroy, the connection type and callback support
 * come from the wrapped detector alone.
 */
package net.dravivel.nearby;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.webrtc.NetworkChangeDetector;
import org.webrtc.NetworkMonitorAutoDetect;

/**
 * Wraps WebRTC's NetworkMonitorAutoDetect and additionally reports a usable network interface
 * that the wrapped detector does not list.
 */
final class HotspotAwareNetworkDetector implements NetworkChangeDetector {
  private final NetworkMonitorAutoDetect autoDetector;

  @Override
  public void destroy() {
    autoDetector.destroy();
  }

  @Override
  public @org.jetbrains.annotations.NotNull NetworkChangeDetector.ConnectionType
      getCurrentConnectionType() {
    NetworkChangeDetector.ConnectionType connectionType = autoDetector.getCurrentConnectionType();
    Intrinsics.checkNotNullExpressionValue(connectionType, "getCurrentConnectionType(...)");
    return connectionType;
  }

  @Override
  public boolean supportNetworkCallback() {
    return autoDetector.supportNetworkCallback();
  }

  public HotspotAwareNetworkDetector(
      @org.jetbrains.annotations.NotNull
          NetworkChangeDetector.Observer observer,
      @org.jetbrains.annotations.NotNull Context context) {
    Intrinsics.checkNotNullParameter(observer, "observer");
    Intrinsics.checkNotNullParameter(context, "context");
    // The wrapped detector is built first because its active list is read just below.
    this.autoDetector = new NetworkMonitorAutoDetect(observer, context);
    List activeNetworks = autoDetector.getActiveNetworkList();
    // A null list counts as empty, so with nothing reported any interface that passes the hotspot
    // checks can be returned.
    Iterable networks = activeNetworks == null ? CollectionsKt.emptyList() : activeNetworks;
    Collection names = new ArrayList(CollectionsKt.collectionSizeOrDefault(networks, 10));
    Iterator iterator = networks.iterator();
    while (iterator.hasNext()) {
      NetworkChangeDetector.NetworkInformation network =
          (NetworkChangeDetector.NetworkInformation) iterator.next();
      names.add(network.name);
    }
    NetworkChangeDetector.NetworkInformation unreported =
          HotspotInterfaces.findUnreportedInterface(CollectionsKt.toSet(names));
    if (unreported != null) {
      // This class calls onNetworkConnect only here, once at construction; an interface that
      // appears later reaches callers only through getActiveNetworkList.
      observer.onNetworkConnect(unreported);
    }
  }

  @Override
  public @org.jetbrains.annotations.NotNull List getActiveNetworkList() {
    List activeNetworks = autoDetector.getActiveNetworkList();
    if (activeNetworks == null) {
      activeNetworks = CollectionsKt.emptyList();
    }
    Collection names = new ArrayList(CollectionsKt.collectionSizeOrDefault(activeNetworks, 10));
    Iterator iterator = activeNetworks.iterator();

    while (iterator.hasNext()) {
      NetworkChangeDetector.NetworkInformation network =
          (NetworkChangeDetector.NetworkInformation) iterator.next();
      names.add(network.name);
    }

    // The lookup runs again on every call, so the extra entry reflects the interfaces present now
    // rather than at construction.
    NetworkChangeDetector.NetworkInformation unreported =
          HotspotInterfaces.findUnreportedInterface(CollectionsKt.toSet(names));
    // The wrapped list is copied into a new list before the extra entry is appended; for example,
    // reported [wlan0] plus an unreported ap0 gives [wlan0, ap0].
    ArrayList networks = new ArrayList(activeNetworks);
    if (unreported != null) {
      networks.add(unreported);
    }

    return networks;
  }
}
