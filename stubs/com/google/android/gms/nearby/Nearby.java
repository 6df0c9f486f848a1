// In-process stand-in for Google Nearby's entry point: every client joins one JVM-wide medium.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {}

    public static ConnectionsClient getConnectionsClient(Context context) {
        return InProcessConnectionsClient.create();
    }
}
