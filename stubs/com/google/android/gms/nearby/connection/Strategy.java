// In-process stand-in for Nearby's connection Strategy (only P2P_CLUSTER is used).
package com.google.android.gms.nearby.connection;

public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();

    private Strategy() {}
}
