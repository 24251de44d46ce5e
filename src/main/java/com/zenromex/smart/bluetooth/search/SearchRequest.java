/*
 * Immutable scan settings that only the nested Builder can create, since the constructor is
 * private; the duration is the only setting.
 */
package com.zenromex.smart.bluetooth.search;

/**
 * An LE scan lasting duration milliseconds.
 */
public class SearchRequest {
    private final int duration;

    private SearchRequest(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public static class Builder {
        /**
         * Ten seconds unless setDuration is called; scanAndOperator asks for 5000.
         */
        private int duration = 10000;

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
