/*
 * Registers this library with React Native. createNativeModules builds one instance of each of the
 * four native modules for the given context, and the package supplies no view managers.
 */
package net.dravivel.nearby;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class NearbyPackage implements ReactPackage {
    @Override
    public List createNativeModules(@NotNull ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // Every call builds new module instances; nothing is cached here.
        return CollectionsKt.listOf(new NativeModule[]{new NearbyConnectionsModule(reactContext), new WifiAwareModule(reactContext), new BleTransportModule(reactContext), new PeopleDiscoveryModule(reactContext)});
    }

    @NotNull
    @Override
    public List createViewManagers(@NotNull ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        return CollectionsKt.emptyList();
    }
}
