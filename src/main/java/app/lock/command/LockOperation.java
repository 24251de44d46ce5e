/*
 * Enumerates the kinds of operation a lock command can carry.
 */
package app.lock.command;

public enum LockOperation{
    Add, Edit, Query, Delete, Reset, UpdatePwd, Login, Set, Lock, Unlock,  EnableHoldOpenDoor, DisableHoldOpenDoor, AutoOpen, Monitor;
}
