/*
 * Exposes one long timestamp; LogRecord builds on it.
 */
package com.zenromex.smart.model.log;

public interface Timed {
    long getTime();
}
