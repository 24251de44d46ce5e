/*
 * Every log record type gives a time and a name, which may be null.
 */
package com.zenromex.smart.model.log;

public interface LogRecord extends Timed {
    String getName();
}
