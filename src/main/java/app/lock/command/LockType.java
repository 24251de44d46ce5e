/*
 * Lists lock kinds: two numbered keys, a dead bolt, and UNKNOWN.
 */
package app.lock.command;

public enum LockType {
    KEY_1,
    KEY_2,
    DEAD_BOLT,
    UNKNOWN
}
