/*
 * Two password kinds; MonitorPWD is marked deprecated, CommonPWD is not.
 */
package app.lock.command;

public enum PasswordType {
    @Deprecated
    MonitorPWD,
    CommonPWD
}
