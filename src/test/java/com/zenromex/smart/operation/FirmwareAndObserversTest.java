/*
 * Checks FirmwareUpdate end to end: update() reads a 40-byte image from a cache file or from the
 * assets, sends it to FakeLock, and compares the listener calls, the header frame and the data
 * frames. Because both sources use the same assertions, the asset test holds only if
 * test-image.bin holds the bytes 1 to 40. Further tests cover unreadable images, the image CRC run
 * on its own thread, and the battery and lock-state observers fed by notifications through
 * BleClient.enableNotify.
 */
package com.zenromex.smart.operation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.OperationException;
import com.zenromex.smart.operation.observer.BatteryObserver;
import com.zenromex.smart.operation.observer.GattObserver;
import com.zenromex.smart.operation.observer.LockStateObserver;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Job 22's FirmwareUpdate, from a file and from the assets, and job 23's observers. */
public class FirmwareAndObserversTest extends LockTest {

    private void update(String path, boolean fromAssets) {
        open(0x03, 0x5a, 2);
        lock.answer(b(1));
        lock.answer(b(1));
        lock.answer(b(1));
        run(new FirmwareUpdate(context, device, path, fromAssets, listener(FirmwareUpdate.FirmwareListener.class)));
        // 40 bytes padded to 3 blocks of 16
        assertEquals(success("onImageLoaded(48)", "onProgress(16)", "onProgress(32)", "onProgress(48)"), events);
        byte[] image = Arrays.copyOf(b(), 48);
        // The expected image is bytes 1 to 40, then eight 0xFF pad bytes, which print as -1.
        for (int i = 0; i < 48; i++) image[i] = (byte) (i < 40 ? i + 1 : 0xFF);
        assertEquals("[-1, -1, 0, 0, 12, 0, 69, 69, 69, 69, 0, 0, 1, -1]",
                Arrays.toString(Arrays.copyOfRange(lock.written.get(0), 2, 16)));
        for (int block = 0; block < 3; block++) {
            // Each data frame is 18 bytes: the block number, 0, then that block's 16 image bytes.
            // Block 2, for example, carries 33 to 40 and the eight pad bytes.
            byte[] frame = Arrays.copyOf(b(block, 0), 18);
            System.arraycopy(image, block * 16, frame, 2, 16);
            assertEquals(Arrays.toString(frame), written().get(block + 1));
        }
        // The header goes to characteristic 3 and every data block to characteristic 4.
        assertEquals(asList(lock.uuid(3), lock.uuid(4), lock.uuid(4), lock.uuid(4)), lock.writtenTo);
    }

    @Test
    public void firmwareFromAFile() throws Exception {
        File file = new File(context.getCacheDir(), "image.bin");
        byte[] bytes = new byte[40];
        for (int i = 0; i < 40; i++) bytes[i] = (byte) (i + 1);
        Files.write(file.toPath(), bytes);
        update(file.getPath(), false);
    }

    @Test
    public void firmwareFromTheAssets() {
        update("test-image.bin", true);
    }

    @Test
    public void missingOrEmptyImageFailsToRead() throws Exception {
        File empty = new File(context.getCacheDir(), "empty.bin");
        Files.write(empty.toPath(), new byte[0]);
        // A missing file and a zero-byte file both fail before anything is written, and the
        // close() after each one disconnects so the next open() starts over.
        for (String path : new String[]{new File(context.getCacheDir(), "none.bin").getPath(), empty.getPath()}) {
            open(0x03, 0x5a, 2);
            run(new FirmwareUpdate(context, device, path, false, listener(FirmwareUpdate.FirmwareListener.class)));
            assertEquals(failure("ReadFailedException"), events);
            assertEquals(asList(), written());
            close();
        }
    }

    @Test
    public void imageCrcReadsEveryByte() throws Exception {
        FirmwareUpdate update = new FirmwareUpdate(context, new Device(2, 2, (byte) 0x5a, MAC, "Door"), "", false, null);
        // A daemon thread keeps a CRC loop that never ends from holding the JVM open, and the
        // five-second get turns such a hang into a TimeoutException failure.
        ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
            Thread daemon = new Thread(task);
            daemon.setDaemon(true);
            return daemon;
        });
        Future<Short> crc = thread.submit(() -> update.computeImageCrc("123456789".getBytes(), 9));
        // CRC-16 with polynomial 0x1021, zero start, two zero bytes appended: the XMODEM check value
        assertEquals((short) 0x31C3, (short) crc.get(5, TimeUnit.SECONDS));
    }

    private <T extends GattObserver> T observe(T observer) {
        observer.setProfileType(2);
        // The looper is idled afterwards so enableNotify is processed before the lock is made to
        // send anything.
        BleClient.enableNotify(MAC, observer.getWriteUuid(), observer.getReadUuid(), observer.getCallback());
        idle();
        return observer;
    }

    @Test
    public void observersTurnNotificationsIntoValues() {
        open(0x03, 0x5a, 2);
        observe(new BatteryObserver() {
            @Override
            public void onValue(int value) {
                events.add("battery " + value);
            }

            @Override
            protected void onError(OperationException e) {
                events.add("error");
            }
        });
        observe(new LockStateObserver() {
            @Override
            public void onValue(int value) {
                events.add("state " + value);
            }

            @Override
            protected void onError(OperationException e) {
                events.add("error");
            }
        });
        // The battery notification's last byte, 80, comes out as "battery 80". Both onError
        // overrides add "error", so its absence below shows that both notifications were parsed.
        lock.send(39, b(0x23, 1, 0, 80));
        // hold-open function on, hold-open off, clutch open, neither monitor nor latch, no anti-lock function
        lock.send(26, b(0x23, 2, 0, 0x0A, 0x00));
        idle();
        // The one battery value is followed by five state values, all drawn from the single
        // notification sent on 26, in the order shown.
        assertEquals(asList("battery 80", "state 6", "state 5", "state 1", "state 10", "state 9"), events);
    }
}
