// In-process stand-in for Nearby's DiscoveryOptions; it only carries the strategy.
package com.google.android.gms.nearby.connection;

/**
 * Only the strategy; the real class has more.
 */
public final class DiscoveryOptions {
    Strategy strategy;

    private DiscoveryOptions() {}

    public static final class Builder {
        private final DiscoveryOptions options = new DiscoveryOptions();

        public Builder setStrategy(Strategy strategy) {
            options.strategy = strategy;
            return this;
        }

        public DiscoveryOptions build() {
            return options;
        }
    }
}
