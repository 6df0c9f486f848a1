/*
 * Sends events from native code to the JavaScript side of React Native through
 * RCTDeviceEventEmitter. Each emit helper builds a WritableMap payload and hands it to emitEvent.
 * emitEvent joins the module name and the event kind into one event name, and drops the event when
 * no React instance is active. Optional fields, such as peerId on errors or a peer's display name,
 * are left out of the map rather than set to null.
 */
package net.dravivel.nearby;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NearbyEventEmitter {
    /**
     * A singleton handle only: every method is static, so it holds no state.
     */
    public static final NearbyEventEmitter instance = new NearbyEventEmitter();

    private NearbyEventEmitter() {
    }

    public static void emitData(@NotNull ReactApplicationContext ctx, @NotNull String name, @NotNull String peerId, @NotNull String base64) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(peerId, "peerId");
        Intrinsics.checkNotNullParameter(base64, "base64");
        WritableMap map = Arguments.createMap();
        map.putString("peerId", peerId);
        // The string is stored under "data" exactly as given; no encoding happens here.
        map.putString("data", base64);

        emitEvent(ctx, name, "data", map);
    }

    public static void emitEvent(@NotNull ReactApplicationContext ctx, @NotNull String name, @NotNull String event, @NotNull WritableMap params) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(params, "params");
        // Without an active React instance the event is dropped with no queueing or error, so
        // anything sent before JS is ready or after teardown is lost.
        if (ctx.hasActiveReactInstance()) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter = ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

            // The event name joins module and kind with a colon; for example, name "wifiAware" and
            // event "peerFound" give "wifiAware:peerFound".
            emitter.emit(name + ":" + event, params);
        }
    }

    public static void emitError(@NotNull ReactApplicationContext ctx, @NotNull String name, @Nullable String peerId, @NotNull String code, @NotNull String message) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        WritableMap map = Arguments.createMap();
        // When peerId is null the key is left out entirely, so listeners see no peerId on errors
        // that are not tied to a peer.
        if (peerId != null) {

            map.putString("peerId", peerId);
        }

        map.putString("code", code);
        map.putString("message", message);

        emitEvent(ctx, name, "error", map);
    }

    public static void emitInvitation(@NotNull ReactApplicationContext ctx, @NotNull String name, @NotNull String peerId, @Nullable String peerName) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(peerId, "peerId");
        WritableMap map = Arguments.createMap();
        map.putString("peerId", peerId);
        // A null peer name leaves out the "name" key, so listeners must treat it as optional.
        if (peerName != null) {

            map.putString("name", peerName);
        }


        emitEvent(ctx, name, "invitation", map);
    }

    public static void emitPeerFound(@NotNull ReactApplicationContext ctx, @NotNull String name, @NotNull String peerId, @Nullable String peerName) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(peerId, "peerId");
        WritableMap map = Arguments.createMap();
        map.putString("peerId", peerId);
        // A null peer name is handled as in emitInvitation: the "name" key is simply absent.
        if (peerName != null) {

            map.putString("name", peerName);
        }


        emitEvent(ctx, name, "peerFound", map);
    }

    public static void emitPeerLost(@NotNull ReactApplicationContext ctx, @NotNull String name, @NotNull String peerId) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(peerId, "peerId");
        WritableMap map = Arguments.createMap();
        map.putString("peerId", peerId);

        emitEvent(ctx, name, "peerLost", map);
    }

    public static void emitStateChange(@NotNull ReactApplicationContext ctx, @NotNull String name, @NotNull String peerId, @NotNull String state) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(peerId, "peerId");
        Intrinsics.checkNotNullParameter(state, "state");
        WritableMap map = Arguments.createMap();
        map.putString("peerId", peerId);
        // The state string is passed through unchecked, so whatever value the caller gives reaches
        // JS.
        map.putString("state", state);

        emitEvent(ctx, name, "stateChange", map);
    }
}
