package net.dravivel.smb;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Each call creates one new SMB native module bound to the given context. The package supplies no
 * view managers.
 */
public final class SmbPackage implements ReactPackage {
    @Override
    public List createNativeModules(@NotNull ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        return CollectionsKt.listOf(new NativeModule[]{new SmbModule(reactContext)});
    }

    @NotNull
    @Override
    public List createViewManagers(@NotNull ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        return CollectionsKt.emptyList();
    }
}
