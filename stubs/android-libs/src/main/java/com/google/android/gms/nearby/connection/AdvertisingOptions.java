/* Stand-in for Google Nearby Connections' AdvertisingOptions. */
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
    /**
     * Public field here; the library exposes getStrategy() instead.
     */
    public final Strategy strategy;

    private AdvertisingOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static final class Builder {
        private Strategy strategy;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions(strategy);
        }
    }
}
