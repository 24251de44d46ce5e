/*
 * Argument-free callback for each validation result; on failure ZenroMexModule drops the link.
 */
package listener;

/**
 * Outcome of Device.startValidation's handshake with a connected lock.
 */
public interface ValidationListener {
    void onSuccess();

    void onFailure();
}
