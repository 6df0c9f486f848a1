// In-process stand-in for Nearby's AdvertisingOptions; it only carries the strategy.
package com.google.android.gms.nearby.connection;

/**
 * Only the strategy; the real class has more.
 */
public final class AdvertisingOptions {
    Strategy strategy;

    private AdvertisingOptions() {}

    public static final class Builder {
        private final AdvertisingOptions options = new AdvertisingOptions();

        public Builder setStrategy(Strategy strategy) {
            options.strategy = strategy;
            return this;
        }

        public AdvertisingOptions build() {
            return options;
        }
    }
}
