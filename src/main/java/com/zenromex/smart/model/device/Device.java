/*
 * Represents one BLE device found by a scan. It decodes the device's identity and status bits from
 * the scan record and runs a notification-based handshake with it. The scan constructor walks the
 * scan record in parseServiceData and hands the service-data payload to parseAdvertisement, which
 * asks ModelManager for validity, type and mode; the other constructors take or restore these
 * values directly. startValidation arms a 30-second timeout, enables notifications and writes a
 * mode-specific start command. notifyCallback then answers each notification by mode until
 * finishValidation or failValidation ends the exchange. The connector, listener, handler and UUIDs
 * that startValidation sets are shared by all the callbacks below.
 */
package com.zenromex.smart.model.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import app.util.AppLogger;
import app.util.ByteUtils;

import listener.ValidationListener;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.CloseNotifyCallback;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.bluetooth.connect.response.WriteCallback;
import com.zenromex.smart.bluetooth.search.SearchResult;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import java.util.UUID;

public class Device implements Parcelable {
    private static final long TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Bit masks tested against controlByte in parseAdvertisement; e.g. a controlByte of 0x05 sets
     * isInit and isTimeSynced and clears the other three.
     */
    private static final byte FLAG_INIT = 1;
    private static final byte FLAG_INSTALLED = 2;
    private static final byte FLAG_TIME_SYNCED = 4;
    private static final byte FLAG_NEW_FUNCTION = 8;
    private static final byte FLAG_ABNORMAL = 16;

    /**
     * Record type in the scan record whose payload parseServiceData hands to parseAdvertisement.
     */
    private static final int SERVICE_DATA_TYPE = 0x16;
    private static final int SERVICE_DATA_MIN_LENGTH = 8;
    private static final int SERVICE_DATA_MAX_LENGTH = 9;

    /**
     * Bluetooth address; it is the sole basis of equals and hashCode and the target of every
     * connector call.
     */
    private final String mac;
    /**
     * Raw scan record: null when the scan result had none, and empty for the direct constructor.
     */
    private final byte[] extraData;
    private String name;
    private boolean zenroMexDevice = false;
    private boolean isInit = false;
    private boolean isInstalled = false;
    private boolean isTimeSynced = false;
    private boolean hasNewFunction = false;
    private boolean hasAbnormal = false;

    /**
     * 0b01001111 is 0x4f, the same value as ModelManager.DeviceCode.CODE_79; it keeps this value
     * unless an advertisement or a constructor replaces it.
     */
    private byte deviceFlag = 0b01001111;
    /**
     * First byte of the service-data payload, holding the FLAG_ bits; it is not parcelled, so a
     * parcelled copy regains it only by re-parsing extraData.
     */
    private byte controlByte;
    /**
     * Derived from deviceFlag by ModelManager; deviceMode picks the handshake variant (2, 3 or
     * anything else).
     */
    private int deviceType;
    private int deviceMode;


    private int rssi;
    /**
     * These five are set by startValidation and read by the callbacks below; they stay null until
     * then.
     */
    private BleClient connector;
    private ValidationListener validationListener;
    private Handler handler;
    private UUID serviceUuid;
    private UUID characteristicUuid;

    public static final Creator<Device> CREATOR = new Creator<Device>() {

        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }

    };

    /**
     * Copies length bytes starting at start and throws if the range runs past src, which is why
     * parseServiceData checks index + 2 first.
     */
    private byte[] subArray(byte[] src, int start, int length) {
        final byte[] destination = new byte[length];
        System.arraycopy(src, start, destination, 0, destination.length);

        return destination;
    }

    /**
     * Expects the 2-byte payload as controlByte then deviceFlag. Any other length, or an
     * unaccepted code, leaves the other fields untouched and only clears zenroMexDevice.
     */
    private void parseAdvertisement(byte[] advertisement) {
        AppLogger.logWarning(ByteUtils.bytesToHexString(advertisement));
        // Only a 2-byte payload with an accepted second byte is decoded.
        if (ModelManager.isValidAdvertisement(advertisement)) {
            deviceFlag = advertisement[1];
            controlByte = advertisement[0];
            zenroMexDevice = true;

            // For this code the control bits are not read: init and installed are forced true, and
            // time-sync, new-function and abnormal keep their previous values.
            if (ModelManager.DeviceCode.CODE_NEG_112 == this.deviceFlag) {
                isInit = true;
                isInstalled = true;
            } else {
                isInit = ((controlByte & FLAG_INIT) == FLAG_INIT);
                isInstalled = ((controlByte & FLAG_INSTALLED) == FLAG_INSTALLED);
                isTimeSynced = ((controlByte & FLAG_TIME_SYNCED) == FLAG_TIME_SYNCED);
                hasNewFunction = ((controlByte & FLAG_NEW_FUNCTION) == FLAG_NEW_FUNCTION);
                hasAbnormal = ((controlByte & FLAG_ABNORMAL) == FLAG_ABNORMAL);
            }

            deviceType = ModelManager.getDeviceTypeOf(deviceFlag);
            // advertisement[1] is the same byte as deviceFlag, so type and mode come from one
            // code; e.g. 0x5a gives DEVICE_TYPE_SMART_DOORMAN_MINI (high nibble 5) and mode 2.
            deviceMode = ModelManager.getDeviceModeOf(advertisement[1]);
            // Smart doorman devices count as installed whatever the control bit says.
            if (deviceType == ModelManager.DeviceType.DEVICE_TYPE_SMART_DOORMAN) {
                isInstalled = true;
            }
        } else {
            zenroMexDevice = false;
        }
    }

    /**
     * Mode 2 and mode 3 each have their own start command and notification handling; any other
     * mode takes the fallback path.
     */
    private boolean isSecondMode() {
        return getDeviceMode() == 2;
    }

    private boolean isThirdMode() {
        return getDeviceMode() == 3;
    }

    /**
     * Walks the scan record as length-prefixed records. Every type 0x16 record is parsed, so the
     * last one wins. Without such a record the device stays a non-ZenroMex device.
     */
    private void parseServiceData() {
        if (extraData == null) {
            // nothing to process here
            return;
        }

        // each record: length byte (covering type and payload), type byte, payload
        int index = 0;
        // E.g. record bytes 03 16 A B: length 3 becomes 2 after the type byte, type 0x16 is read
        // at index 1, A B are parsed, and index moves to 4, which ends the loop.
        while (index < extraData.length) {
            int length = extraData[index++] & 0xff;
            // A zero length byte ends the walk.
            if (length == 0) {
                break;
            }
            length--;
            // A length byte at the very end with no type byte after it stops the walk.
            if (index >= extraData.length) {
                break;
            }
            int type = extraData[index++] & 0xFF;

            // Only the first two payload bytes are decoded, whatever the record length; a record
            // cut short before two bytes is skipped.
            if (type == SERVICE_DATA_TYPE && index + 2 <= extraData.length) {
                parseAdvertisement(subArray(extraData, index, 2));
            }
            // Skips the payload; a length that runs past the array simply ends the loop.
            index += length;
        }
    }

    /**
     * Posted by startValidation and cancelled in finishValidation and failValidation, so a
     * handshake still open after 30 seconds reports failure.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.logWarning(mac + ", Timeout");
            validationListener.onFailure();
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Devices are equal by address alone; for null or any non-Device, Object.equals gives
        // false because the object cannot be this.
        if (o != null && o instanceof Device) {
            Device that = (Device) o;
            return this.getMac().equals(that.getMac());
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    @Keep
    public byte getDeviceFlag() {
        return deviceFlag;
    }

    @Keep
    public int getDeviceType() {
        return deviceType;
    }

    @Keep
    public String getMac() {
        return this.mac;
    }

    @Keep
    public String getName() {
        // Trimmed on every read; the scan constructor replaces a null name with an empty string.
        return this.name.trim();
    }

    @Keep
    public int getRssi() {
        return this.rssi;
    }

    @Keep
    public boolean isZenroMexDevice() {
        return zenroMexDevice;
    }

    @Keep
    public boolean isHasAbnormal() {
        return hasAbnormal;
    }

    @Keep
    public boolean isInit() {
        return isInit;
    }

    @Keep
    public boolean isInstalled() {
        return isInstalled;
    }

    @Keep
    public boolean isTimeSynced() {
        return isTimeSynced;
    }

    public byte getControlByte() {
        return controlByte;
    }

    public int getDeviceMode() {
        return deviceMode;
    }

    public boolean isHasNewFunction() {
        return hasNewFunction;
    }

    @Keep
    public void setHasAbnormal(boolean hasAbnormal) {
        this.hasAbnormal = hasAbnormal;
    }

    @Keep
    public void setInit() {
        this.isInit = true;
    }

    /**
     * Cancels the timeout and closes the notification before reporting success. Outside mode 3 it
     * also writes the single byte 1, and onSuccess is called without waiting for that write's
     * callback.
     */
    private void finishValidation() {
        handler.removeCallbacks(timeoutRunnable);
        connector.disableNotify(mac, serviceUuid, characteristicUuid, closeNotifyCallback);
        if (!isThirdMode()) {
            connector.write(mac, serviceUuid, characteristicUuid, new byte[]{1}, writeCallback);
        }

        validationListener.onSuccess();
    }

    /**
     * Like finishValidation, the timeout is cancelled and the notification closed, so a failure is
     * reported once.
     */
    private void failValidation() {
        handler.removeCallbacks(timeoutRunnable);
        connector.disableNotify(mac, serviceUuid, characteristicUuid, closeNotifyCallback);
        validationListener.onFailure();
    }

    private final ResponseListener notifyCallback = new ResponseListener() {
        @Override
        public void onResponse(int code) {
            // A non-zero status from enabling notifications ends the handshake at once.
            if (code == 0) {
                AppLogger.logWarning(mac + ", Open notification successful");
            } else {
                AppLogger.logWarning(mac + ", Open notification Error");
                failValidation();
            }
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            AppLogger.logWarning(mac + ", value change, " + value[0]);
            // Mode 3 does not check which service or characteristic sent the value.
            if (isThirdMode()) {
                if (value.length == 8) {
                    // An 8-byte value is answered with checksumNew2's result, with its first byte
                    // overwritten by 0x01; a 1-byte value is the verdict, and any other length
                    // fails.
                    byte[] valueSend = Profile.checksumNew2(value);
                    valueSend[0] = 0x01;
                    connector.write(mac, serviceUuid, characteristicUuid, valueSend, writeCallback);
                } else {
                    if (value.length == 1) {
                        // Validation success
                        if (ProfileChecker.isSuccess(value[0])) {
                            finishValidation();
                        } else {
                            failValidation();
                        }

                    } else {
                        failValidation();
                    }
                }
                return;
            }

            // Outside mode 2 only single-byte values go on; in mode 2 every length passes here,
            // but only 1 and 2 bytes are acted on below.
            if (!(isSecondMode() || value.length == 1)) {
                return;
            }

            // Notifications from any other service or characteristic are ignored.
            if (service.equals(serviceUuid) && character.equals(characteristicUuid)) {
                if (isSecondMode()) {
                    if (value.length == 2) {
                        // Send checksum 2 bytes code
                        byte[] finalKey = new byte[1];
                        // The two bytes form one char via combineToChar, and Profile.checksum
                        // reduces that char to the single reply byte.
                        finalKey[0] = Profile.checksum(ByteUtils.combineToChar(value[0], value[1]));
                        connector.write(mac, serviceUuid, characteristicUuid, finalKey, writeCallback);
                    } else if (value.length == 1) {
                        if (ProfileChecker.isSuccess(value[0])) {
                            finishValidation();
                        } else {
                            failValidation();
                        }
                    }
                } else {
                    // Fallback mode: 105 or 112 gets the reply 116, and 15 completes the
                    // handshake. Any other byte changes nothing until a later value, a write error
                    // or the timeout.
                    switch (value[0]) {
                        case 105:
                        case 112:
                            byte[] key = {116};
                            connector.write(mac, serviceUuid, characteristicUuid, key, writeCallback);
                            break;
                        case 15:
                            finishValidation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    private final CloseNotifyCallback closeNotifyCallback = new CloseNotifyCallback() {
        @Override
        public void onStatus(int code) {
            // A failed close is only logged and does not change the outcome.
            if (code != 0) {
                AppLogger.logWarning(mac + ", Close notification failed");
            }
        }
    };

    private final WriteCallback writeCallback = new WriteCallback() {
        @Override
        public void onStatus(int code) {
            // Shared by every write in the handshake, so a failed start command, reply or final
            // write all end in failValidation.
            if (code == 0) {
                AppLogger.logWarning(mac + ", Write success");
            } else {
                AppLogger.logWarning(mac + ", Write failed");
                failValidation();
            }
        }
    };

    @Keep
    public void startValidation(BleClient connector, ValidationListener validationListener) {
        // The handler uses the main looper, so the timeout runs on the main thread; it is armed
        // before anything is sent.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
        this.connector = connector;
        this.validationListener = validationListener;
        // Both UUIDs depend on the device mode, and every later write, notify call and
        // notification filter uses these two.
        this.serviceUuid = Profile.getUUID(5, getDeviceMode());
        this.characteristicUuid = Profile.getUUID(6, getDeviceMode());

        // The start command is written straight after this call, without waiting for
        // notifyCallback.onResponse.
        connector.enableNotify(mac, serviceUuid, characteristicUuid, notifyCallback);
        byte[] serverStartCommand;
        if (isThirdMode()) {
            // Mode 3 sends a command built from the flag and the six address bytes.
            serverStartCommand = Profile.checksumNew((short) getDeviceFlag(), ByteUtils.macStringToBytes6(mac));
        } else if (isSecondMode()) {
            byte[] bytesFlag = new byte[1];
            // Mode 2 sends the unsigned flag shifted right by two; e.g. 0x5a gives 0x16.
            bytesFlag[0] = (byte) ((getDeviceFlag()&0xff) >> 2);
            serverStartCommand = bytesFlag;
        } else {
            // Other modes send a fixed byte: 0x5b for the mini doorman and molock types, and 0x4f
            // for the rest.
            if (getDeviceType() == ModelManager.DeviceType.DEVICE_TYPE_SMART_DOORMAN_MINI ||
                    getDeviceType() == ModelManager.DeviceType.DEVICE_TYPE_MOLOCK) {
                byte[] bytesFlag = new byte[1];
                bytesFlag[0] = 0x5b;
                serverStartCommand = bytesFlag;
            } else {
                byte[] bytesFlag = new byte[1];
                bytesFlag[0] = 0x4f;
                serverStartCommand = bytesFlag;
            }
        }
        connector.write(mac, serviceUuid, characteristicUuid, serverStartCommand, writeCallback);
    }

    @Override
    public String toString() {
        return getName() + "  " + getMac()
                + "\nisZenroMexDevice = " + zenroMexDevice
                + ", isTimeSynced = " + isTimeSynced
                + ", hasNewFunction = " + hasNewFunction;
    }

    /**
     * Field order must match the Parcel constructor. The other derived fields are rebuilt from
     * extraData there; rssi is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeByteArray(extraData);
        dest.writeInt(hasAbnormal ? 1 : 0);
        // Written too because a device built without a scan record has no extraData to rebuild
        // these from.
        dest.writeInt(zenroMexDevice ? 1 : 0);
        dest.writeInt(isInit ? 1 : 0);
        dest.writeInt(isInstalled ? 1 : 0);
        dest.writeByte(deviceFlag);
        dest.writeInt(deviceType);
        dest.writeInt(deviceMode);
    }

    @Keep
    public Device(SearchResult result) {
        mac = result.device.getAddress();
        name = result.device.getName();

        // Falls back to the name carried in the scan result and then to an empty string, so
        // getName never meets null for a device built here.
        if (name == null) {
            Log.e("Device", "Get inner name in other method:" + result.name);
            name = result.name;
        }

        rssi = result.rssi;
        if (name == null) {
            name = "";
        }
        // May be null, in which case parseServiceData leaves the defaults and the device is not
        // marked as ZenroMex.
        extraData = result.scanRecord;
        parseServiceData();
    }

    /**
     * Builds a device without a scan record, marked as ZenroMex, initialised and installed.
     * Time-sync, new-function and abnormal flags stay false.
     */
    @Keep
    public Device(int deviceMode, int deviceType, byte deviceFlag, String mac, String name) {
        this.mac = mac;
        this.name = name;
        // An empty scan record means a parcelled copy's re-parse finds nothing, and the parcelled
        // flag values stand.
        this.extraData = new byte[0];

        this.zenroMexDevice = true;
        this.isInstalled = true;
        this.isInit = true;

        this.deviceFlag = deviceFlag;
        this.deviceType = deviceType;
        this.deviceMode = deviceMode;
    }

    private Device(Parcel source) {
        mac = source.readString();
        name = source.readString();
        extraData = source.createByteArray();
        // Parsing runs before the remaining reads so that the parcelled values overwrite what it
        // derived. controlByte, isTimeSynced and hasNewFunction come only from the re-parse, and
        // rssi stays 0.
        parseServiceData();

        hasAbnormal = source.readInt() == 1;
        zenroMexDevice = source.readInt() == 1;
        isInit = source.readInt() == 1;
        isInstalled = source.readInt() == 1;
        deviceFlag = source.readByte();
        deviceType = source.readInt();
        deviceMode = source.readInt();
    }
}
