/*
 * Asks the device for one numeric result, reports it to a ResultListener, then succeeds. Mode 3
 * sends framed requests through sendData and gets the reply in onData. Other modes write to a
 * characteristic and read notifications from it. Both paths meet in handleResponse: an ack sends
 * the request again, a two-byte reply is the result, and anything else fails with the first byte
 * as the error code.
 */
package com.zenromex.smart.operation;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import app.util.ByteUtils;
import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.ErrorCodeException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import java.util.UUID;

public class ResultOperation extends BaseOperation{

    /**
     * Both stay null in mode 3, so every use of them sits behind a mode check.
     */
    private UUID lockServiceUuid, keyListUuid;

    public ResultOperation(Context context, Device device, ResultListener listener) {
        super(context, device, listener);

        if(device.getDeviceMode() == 3) {
            return;
        }
        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        keyListUuid = Profile.getUUID(36, device.getDeviceMode());
    }

    private final ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onResponse(int status) {
            // A failed notification subscription fails the operation and carries the GATT status.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            if (!service.equals(lockServiceUuid)
                    || !characteristic.equals(keyListUuid)) {
                return;
            }

            handleResponse(value);
        }

    };


    /**
     * Used by both the notification path and the mode 3 data path, so each reply shape has to mean
     * the same thing in every mode.
     */
    private void handleResponse(byte[] value) {

        if (value.length == 1 && ProfileChecker.isAck(value[0])) {
            sendAckRequest();
        } else if (value.length == 2) {


            int result;
            // Mode 3 sends the two result bytes in the opposite order from the other modes, so the
            // arguments are swapped.
            if(device.getDeviceMode() == 3) {
                result = ByteUtils.combineToShort(value[1], value[0]);
            } else {
                result = ByteUtils.combineToShort(value[0], value[1]);
            }

            ((ResultListener) listener).onResultReceived(result);

            // The result is delivered before succeed(), so the listener has it by the time the
            // operation completes.
            succeed();
        } else {

            byte code = value.length > 0 ? value[0] : 0; // 0 for an empty reply
            // The error code is the reply's first byte, which can be a negative byte value, and
            // the message repeats it.
            fail(new ErrorCodeException(code,
                    "Error Code:" + code));
        }
    }

    /**
     * Answers an ack by asking for the result again with the same command frame each mode uses for
     * acknowledgement.
     */
    private void sendAckRequest() {

        byte[] enrollmentKeyCommand;

        if (device.getDeviceMode() == 3) {
            // Mode 3 has no UUIDs here: the request for the result goes again through sendData,
            // as in start().
            sendData(new byte[]{0x02, 0x0F, 0x00});
            return;
        } else if (device.getDeviceMode() == 0) {
            // Mode 0 commands are 20 bytes with the opcode first and zeros after it.
            enrollmentKeyCommand = new byte[20];
            enrollmentKeyCommand[0] = 0x01;
        } else {
            enrollmentKeyCommand = new byte[]{(byte)0xA2,0x01};
        }


        BleClient.write(device.getMac(), lockServiceUuid, keyListUuid, enrollmentKeyCommand, writeCallback);
    }

    @Override
    protected void prepare() {
        if(device.getDeviceMode() == 3) {
            return;
        }
        // Replies for the other modes arrive only after notifications are enabled here.
        BleClient.enableNotify(device.getMac(), lockServiceUuid, keyListUuid, responseListener);
    }

    @Override
    protected void onData(byte[] value, boolean completed) {
        // Waits for the last frame, then hands handleResponse the base class's receivedData
        // instead of this single frame.
        if (completed) {
            handleResponse(receivedData);
        }
    }

    @Override
    void start() {
        super.start();

        if(device.getDeviceMode() == 3) {
            // The same three-byte frame sendAckRequest repeats in mode 3, with the third byte left
            // at 0.
            byte[] enrollmentKeyCommand = new byte[3];
            enrollmentKeyCommand[0] = 0x02;
            enrollmentKeyCommand[1] = 0x0F;
            sendData(enrollmentKeyCommand);
            return;
        }

        byte[] enrollmentKeyCommand;

        if (device.getDeviceMode() == 0) {
            enrollmentKeyCommand = new byte[20];
            enrollmentKeyCommand[0] = 0x11;
        } else {
            enrollmentKeyCommand = new byte[]{(byte)0xA2,0x03};
        }

        BleClient.write(device.getMac(), lockServiceUuid, keyListUuid, enrollmentKeyCommand, writeCallback);
    }


    @Override
    protected void release() {
        // Pending requests are cleared before notifications are turned off; mode 3 never enabled
        // them.
        BleClient.clearRequest(device.getMac(), 0);
        if(device.getDeviceMode() == 3) {
            return;
        }
        BleClient.disableNotify(device.getMac(), lockServiceUuid, keyListUuid, unnotifyCallback);
    }

    /**
     * onResultReceived is called once, just before the operation succeeds.
     */
    public interface ResultListener extends OperationListener {

        void onResultReceived(int result);

    }

}
