/*
 * Carries the retry counts and the per-attempt timeouts that a Link reads while it connects and
 * discovers services. Values are set on the builder and copied into a fixed instance by build.
 * Timeouts are in milliseconds, as they go to Handler.postDelayed.
 */
package com.zenromex.smart.bluetooth.connect.options;

/**
 * How hard a connect tries: the connection and the service discovery each get their timeout per
 * attempt, and their retry count is how many attempts each makes at most (one at the least).
 */
public class BleConnectOptions {
    private final int connectRetry;
    private final int connectTimeout;
    private final int serviceDiscoverRetry;
    private final int serviceDiscoverTimeout;

    private BleConnectOptions(ConnectOptionsBuilder builder) {
        connectRetry = builder.connectRetry;
        connectTimeout = builder.connectTimeout;
        serviceDiscoverRetry = builder.serviceDiscoverRetry;
        serviceDiscoverTimeout = builder.serviceDiscoverTimeout;
    }

    public int getConnectRetry() {
        return connectRetry;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getServiceDiscoverRetry() {
        return serviceDiscoverRetry;
    }

    public int getServiceDiscoverTimeout() {
        return serviceDiscoverTimeout;
    }

    /**
     * Defaults are no extra attempts and 30000 ms (30 seconds) per connect attempt and per
     * discovery attempt. Setters return the builder for chaining and do no range checks, so a
     * negative retry count acts like 0.
     */
    public static class ConnectOptionsBuilder {
        private int connectRetry = 0;
        private int connectTimeout = 30000;
        private int serviceDiscoverRetry = 0;
        private int serviceDiscoverTimeout = 30000;

        public ConnectOptionsBuilder setConnectRetry(int connectRetry) {
            this.connectRetry = connectRetry;
            return this;
        }

        public ConnectOptionsBuilder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public ConnectOptionsBuilder setServiceDiscoverRetry(int serviceDiscoverRetry) {
            this.serviceDiscoverRetry = serviceDiscoverRetry;
            return this;
        }

        public ConnectOptionsBuilder setServiceDiscoverTimeout(int serviceDiscoverTimeout) {
            this.serviceDiscoverTimeout = serviceDiscoverTimeout;
            return this;
        }

        /**
         * Copies the current values, so later setter calls on the builder do not change options
         * already built.
         */
        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
