/*
 * Writes a confirmation packet to the device and turns its one-byte reply into success or failure.
 * In device mode 3, the request goes out through sendData and the reply comes back through onData.
 * In other modes, prepare enables notifications on the confirm characteristic, start writes to it,
 * and replies arrive through the listener's onNotify. Both paths end in handleResponse. release
 * clears pending requests and, outside mode 3, disables the notification again.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;

import java.util.UUID;

/**
 * Operation to write confirmation packet
 */
public class ConfirmOperation extends BaseOperation {

    /**
     * Stays null in mode 3, where the constructor returns before the lookup; the listener that
     * compares against it is only registered outside mode 3.
     */
    private UUID lockServiceUuid;
    private UUID confirmUuid;


    /**
     * Default constructor
     * @param device device model used for retrieving characteristics
     * @param listener {@link BaseOperation.OperationListener} callback
     */
    public ConfirmOperation(Context context, Device device, OperationListener listener) {
        super(context,device,listener);

        // mode 3 sends its packets through sendData, without characteristics
        if (device.getDeviceMode() == 3) {
            return;
        }

        // Both UUIDs come from Profile, using an index plus the device mode, and onNotify filters
        // on exactly this pair.
        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        confirmUuid = Profile.getUUID(19, device.getDeviceMode());
    }

    /**
     * Response listener
     */
    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            // A nonzero status from enabling notifications fails the operation. Status 0 does
            // nothing here, because the result only comes later through onNotify.
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
            // Notifications from any other characteristic on the same connection are ignored, so
            // only replies on the confirm characteristic can finish the operation.
            if (serviceUuid.equals(lockServiceUuid)
                    && characteristicUuid.equals(confirmUuid)) {
                handleResponse(value);
            }
        }
    };


    /**
     * Handle response packet
     * @param response byte array packet
     */
    private void handleResponse(byte[] response) {
        // Only a one-byte reply is judged; null, empty or longer packets fail with the raw bytes
        // attached. Example: {14} succeeds, {15} fails with a bare InternalException, and {3} goes
        // to reportProfileError(3).
        if (response == null || response.length != 1) {
            fail(new InternalException(response));
        } else {
            if (response[0] == 14) {
                succeed();
            } else if (response[0] == 15) {
                fail(new InternalException());
            } else {
                reportProfileError(response[0]);
            }
        }
    }

    @Override
    protected void prepare() {
        // NO_TIMEOUT is assigned before the mode check, so it applies to both paths.
        timeoutMs = NO_TIMEOUT;

        if (device.getDeviceMode() == 3) {
            return;
        }

        BleClient.enableNotify(device.getMac(), lockServiceUuid, confirmUuid, responseListener);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleResponse(data);
    }

    @Override
    void start() {
        super.start();

        if (device.getDeviceMode() == 3) {
            // Only the first two bytes are set; the third stays 0 from array initialisation.
            byte[] responseBytes = new byte[3];

            responseBytes[0] = 1;
            responseBytes[1] = 6;

            sendData(responseBytes);
        } else {
            // Outside mode 3 the whole request is this single byte, written to the characteristic
            // whose notifications prepare enabled.
            byte[] confirmBytes = new byte[]{-17};
            BleClient.write(device.getMac(),lockServiceUuid,
                    confirmUuid, confirmBytes, writeCallback);
        }
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);

        if (device.getDeviceMode() == 3) return;

        BleClient.disableNotify(device.getMac(),lockServiceUuid,
                confirmUuid, unnotifyCallback);
    }
}
