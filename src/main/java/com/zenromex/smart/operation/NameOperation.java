/*
 * Writes a new device name and reports whether the device accepted it. In mode 3, the encoded name
 * is embedded after a five-byte header in a 20-byte packet sent through sendData, and the reply is
 * judged once the last chunk arrives via onData. Otherwise, prepare enables notifications on the
 * name characteristic, start writes the encoded name directly, and onNotify passes each matching
 * notification to handleResponse. On both paths the result depends only on ProfileChecker
 * accepting the first reply byte.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import java.util.UUID;

/**
 * Operation to set device name
 */
public class NameOperation extends BaseOperation {

    private static final String tag = "h0";

    /**
     * Null in mode 3, where the constructor returns before resolving them; every use sits behind a
     * mode-3 check or inside the listener that is only registered outside mode 3.
     */
    private UUID nameServiceUuid;
    private UUID nameCharacteristicUuid;

    private final String name;

    /**
     * Default constructor
     * @param device device model
     * @param name device name
     * @param listener {@link BaseOperation.OperationListener} callback
     */
    public NameOperation(Context context,
                         Device device,
                         String name,
                         OperationListener listener) {
        super(context,device,listener);
        this.name = name;

        // mode 3 sends its packets through sendData, without characteristics
        if (device.getDeviceMode() == 3) {
            return;
        }

        // Resolved from indices 7 and 13, not from the index-16 service used by the lock
        // operations in this package.
        nameServiceUuid = Profile.getUUID(7, device.getDeviceMode());
        nameCharacteristicUuid = Profile.getUUID(13, device.getDeviceMode());
    }

    /**
     * Response listener
     */
    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            if (service.equals(nameServiceUuid)
                    && characteristic.equals(nameCharacteristicUuid)) {
                handleResponse(value);
            }
        }
    };

    /**
     * Handle response packet
     * @param response byte array packet
     */
    private void handleResponse(byte[] response) {
        // Only the first byte decides the result; the full reply travels with the
        // InternalException on failure.
        if (ProfileChecker.isSuccess(response[0])){
            succeed();
        } else {
            fail(new InternalException(response));
        }
    }

    @Override
    protected void prepare() {
        // Two-second timeout, set before the mode check so it covers both paths.
        timeoutMs = 2000L;

        if (device.getDeviceMode() == 3) {return;};

        BleClient.enableNotify(device.getMac(),nameServiceUuid, nameCharacteristicUuid, responseListener);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        // Chunks arriving before the last one are ignored. The result is decided once isLast is
        // set, from the inherited receivedData.
        if (isLast) {
            handleResponse(receivedData);
        }
    }
    @Override
    void start() {
        super.start();

        if (device.getDeviceMode() == 3) {
            byte [] requestBytes = new byte[20];

            requestBytes[0] = 17;
            requestBytes[1] = 3;
            requestBytes[2] = 2;
            requestBytes[3] = 0;
            requestBytes[4] = 16;

            // Exactly 15 bytes of the encoded name are copied to offsets 5..19. encodeName must
            // return at least 15 bytes or arraycopy throws, and anything beyond 15 is not sent in
            // mode 3.
            System.arraycopy(PacketBuilder.encodeName(name), 0, requestBytes, 5, 15);

            sendData(requestBytes);
            return;
        }

        // Outside mode 3 the encoded name is written as is, with no header or checksum, and at its
        // full length.
        BleClient.write(device.getMac(),nameServiceUuid, nameCharacteristicUuid, PacketBuilder.encodeName(name), writeCallback);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);

        if (device.getDeviceMode() == 3) {
            return;
        }

        BleClient.disableNotify(device.getMac(),nameServiceUuid, nameCharacteristicUuid, unnotifyCallback);
    }
}
