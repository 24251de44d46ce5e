/*
 * Programs a firmware image into the device over BLE. start() enables notifications through
 * prepare, then loads the file into a 256 KB buffer, pads it to 16-byte blocks, and writes a
 * 16-byte header carrying the image CRC to writeUuid. Each notification from notifyUuid cancels
 * the 1.5-second response timeout and writes the next 18-byte frame: a block index plus 16 image
 * bytes. Each successful write advances TransferState and reports progress, and the last one ends
 * in succeed(). A load failure, write failure or missing response ends in fail(), whose release()
 * disconnects and tears down the notifications, the timeout and the timer.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.connect.response.CloseNotifyCallback;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.bluetooth.connect.response.WriteCallback;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.operation.exceptions.OperationTimeoutException;
import com.zenromex.smart.operation.exceptions.ReadFailedException;
import com.zenromex.smart.operation.exceptions.WriteFailedException;
import com.zenromex.smart.profiles.Profile;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FirmwareUpdate extends BaseOperation {

	private static final String TAG = "l";

	public interface FirmwareListener extends BaseOperation.OperationListener {
		void onProgress(int progress);

		void onImageLoaded(int fileSize);
	}

	/**
	 * Runs on the Timer's own thread and adds one second to elapsedMs per tick, starting from
	 * startProgramming.
	 */
	private class ElapsedTimerTask extends TimerTask {
		@Override
		public void run() {
			transferState.elapsedMs += 1000;
		}
	}

	/**
	 * Header describing the loaded image. Its CRC is computed once, in the constructor, from the
	 * padded buffer.
	 */
	public class FirmwareImage {

		final int wordCount;
		final short startAddr = 0x0000;
		final byte[] padding = new byte[4];
		final short reserved = 0;
		final byte version = 1;
		final short crc;
		final short marker = -1;

		public FirmwareImage(byte[] buf, int len) {
			// len is the padded size, a multiple of 16, so the division is exact: 112 bytes give
			// 28 words.
			wordCount = len / 4;
			padding[0] = padding[1] = padding[2] = padding[3] = 0x45;
			short blockCount = 0;
			short crc = computeBlockCrc(blockCount, buf);
			this.crc = crc;
		}

		/**
		 * Returns the CRC of every image byte from the fifth onward, up to wordCount words,
		 * followed by two zero bytes. fullBlocks counts the complete 4096-byte blocks, and
		 * partialBlock is the byte position where data ends in the block after them. For 112
		 * bytes: fullBlocks is 0, partialBlock is 112 and lastBlock is 0, so bytes 4-111 are
		 * hashed and the method returns at n == 112. For exactly 4096 bytes, block 0 is hashed
		 * whole and block 1 returns at n == 0, so the buffer is never read past the image.
		 */
		short computeBlockCrc(int blockIndex, byte[] buf) {
			// Each block consists of 1024 words (= 4K bytes)
			long offset = blockIndex * 4096; // move across that many blocks (= 4K bytes)
			final byte firstBlock = (byte) blockIndex;
			final byte fullBlocks = (byte) (wordCount / 1024);
			int partialBlock = wordCount;
			partialBlock -= fullBlocks * 1024;
			partialBlock *= 4;
			// Break condition as block that contains last word
			final byte lastBlock = (byte) (fullBlocks + firstBlock);
			short crc = 0;
			while (true) {
				// Sweep through all bytes in block
				for (int n = 0; n < 4096; n++) {
					// Skip the first word of the first block
					if (blockIndex == firstBlock && n == 0) {
						// n += 3 plus the loop's n++ lands on 4, which skips bytes 0-3.
						n += 3;
					} else {
						if (blockIndex == lastBlock && n == partialBlock) {
							return crcByte(crcByte(crc, (byte) 0), (byte) 0);
						}
						crc = crcByte(crc, buf[(int) (n + offset)]);
					}
				}
				blockIndex++;
				offset = blockIndex * 4096;
			}
		}

		/**
		 * One CRC-16 step with polynomial 0x1021. Each data bit, high bit first, is shifted into
		 * bit 0, while the bit leaving bit 15 decides whether to XOR. Because data enters at the
		 * bottom, two zero bytes must be fed at the end to push it through all 16 bits.
		 */
		short crcByte(short crc, byte data) {
			for (byte i = 0; i < 8; i++) {
				boolean hasOverflow = (crc & 0x8000) == 0x8000;
				crc <<= 1;
				if ((data & 0x80) == 0x80) {
					crc |= 0x1;
				}
				if (hasOverflow) {
					crc ^= 0x1021;
				}
				data <<= 1;
			}
			return crc;
		}

		/**
		 * Builds the sixteen-byte header: CRC at 0-1, marker at 2-3, start address at 4-5, the low
		 * 16 bits of wordCount at 6-7, the padding value in 8-11, reserved at 12-13, version at 14
		 * and -1 at 15. Each 16-bit field is written lowByte first.
		 */
		byte[] toHeaderBytes() {

			byte[] data = new byte[16];

			data[0] = ByteUtils.lowByte(crc);
			data[1] = ByteUtils.highByte(crc);
			data[2] = ByteUtils.lowByte(marker);
			data[3] = ByteUtils.highByte(marker);
			data[4] = ByteUtils.lowByte(startAddr);
			data[5] = ByteUtils.highByte(startAddr);
			data[6] = ByteUtils.lowByte((short) wordCount);
			data[7] = ByteUtils.highByte((short) wordCount);
			data[8] = data[9] = data[10] = data[11] = padding[0];
			data[12] = ByteUtils.lowByte(reserved);
			data[13] = ByteUtils.highByte(reserved);
			data[14] = version;
			data[15] = -1;

			return data;
		}
	}

	private static final int WORD_BYTES = 4;
	private static final int BLOCK_SIZE = 16;
	private static final int FRAME_SIZE = 18;
	private static final int HEADER_SIZE = 8;

	/**
	 * Largest image the loader keeps; reading stops when the buffer is full.
	 */
	private static final int BUFFER_SIZE = 256 * 1024;
	private static final long TICK_MS = 1000;
	/**
	 * Time allowed for each response before blockTimeoutTask fails the update.
	 */
	private final long responseTimeout = 1500;

	/**
	 * True only while blocks are being sent. Once a timeout, a write failure or the end of the
	 * image clears it, sendNextBlock does nothing.
	 */
	private boolean busy = false;
	private final TransferState transferState = new TransferState();
	private FirmwareImage image;
	private Timer elapsedTimer;

	private final byte[] imageBuffer = new byte[BUFFER_SIZE];
	/**
	 * Reused for every block: two index bytes followed by BLOCK_SIZE image bytes.
	 */
	private final byte[] frameBuffer = new byte[FRAME_SIZE];
	private final String path;
	private final boolean fromAssets;

	private final UUID imageServiceUuid;
	private final UUID writeUuid;
	private final UUID notifyUuid;

	/**
	 * Clears busy first, so a late notification cannot send another block after the failure.
	 */
	private final Runnable blockTimeoutTask = new Runnable() {
		@Override
		public void run() {
			busy = false;
			fail(new OperationTimeoutException());
		}
	};

	private final ResponseListener blockNotifyCallback = new ResponseListener() {
		@Override
		public void onResponse(int status) {
			if (status != 0) {
				AppLogger.logWarning(TAG + ": notify failed");
				fail(new OpenNotificationFailedException(status));
			}
		}

		@Override
		public void onNotify(UUID servUuid, UUID chrUuid, byte[] data) {
			AppLogger.logWarning("receive value ***********: " + ByteUtils.bytesToHexString(data));
			if (servUuid.equals(imageServiceUuid) && chrUuid.equals(notifyUuid)) {
				AppLogger.logWarning("programBlock");
				// The reply has arrived, so the pending timeout is dropped before sendNextBlock
				// arms the next one. The first notification after the header write sends block 0.
				handler.removeCallbacks(blockTimeoutTask);
				sendNextBlock();
			}
		}
	};

	private final CloseNotifyCallback blockUnnotifyCallback = new CloseNotifyCallback() {
		@Override
		public void onStatus(int status) {
			if (status != 0) {
				AppLogger.logWarning(TAG + ": unnotify failed");
			}
		}
	};

	/**
	 * Used only for the header write. Success needs no action here, because the device's
	 * notification starts the blocks.
	 */
	private final WriteCallback firstWriteCallback = new WriteCallback() {
		@Override
		public void onStatus(int status) {
			if (status != 0) {
				AppLogger.logWarning(TAG + ": write failed");
				fail(new WriteFailedException(status));
			}
		}
	};

	/**
	 * A successful write moves the transfer forward; sending the next block waits for the next
	 * notification.
	 */
	private final WriteCallback blockWriteCallback = new WriteCallback() {
		@Override
		public void onStatus(int status) {
			if (status == 0) {
				onBlockWritten();
			} else {
				AppLogger.logWarning(TAG + ": write failed");
				onWriteFailed(status);
			}
		}
	};

	/**
	 * Returns false on any IOException or an empty file, and the caller turns that into
	 * ReadFailedException. The padding always fits: the buffer size is a multiple of 16, so a
	 * completely filled buffer needs no padding.
	 */
	private boolean loadImage(String path, boolean fromAssets) {
		int fileSize = 0;

		try {
			InputStream dataStream = null;
			if (fromAssets) {
				dataStream = context.getAssets().open(path);
			} else {
				File binFile = new File(path);
				dataStream = new FileInputStream(binFile);
			}

			// one read may return only part of the file, so read until its end
			int read;
			while ((read = dataStream.read(imageBuffer, fileSize, imageBuffer.length - fileSize)) > 0) {
				fileSize += read;
			}
			// For a 100-byte file, 100 % 16 = 4, so 12 bytes of 0xFF are added and fileSize
			// becomes 96 + 16 = 112. A size that is already a multiple of 16 gives bytesToPad 16
			// and is left as is.
			int bytesToPad = BLOCK_SIZE - (fileSize % BLOCK_SIZE);

			// pad the image to a whole number of blocks with 0xFF
			if (bytesToPad != BLOCK_SIZE) {
				for (int i = 0; i < bytesToPad; i++) {
					imageBuffer[fileSize + i] = (byte) 0xFF;
				}
				fileSize = (fileSize / BLOCK_SIZE * BLOCK_SIZE) + BLOCK_SIZE;
			}

			dataStream.close();
			if (fileSize == 0) {
				throw new IOException("Empty file");
			}
		} catch (IOException e) {
			AppLogger.logWarning(e.toString());
			AppLogger.logWarning("File open failed: " + path + "\n");
			return false;
		}
		((FirmwareListener) listener).onImageLoaded(fileSize);
		// The constructor only accepts a FirmwareListener, so the cast above holds. The size
		// passed to onImageLoaded is the padded one.
		this.image = new FirmwareImage(imageBuffer, fileSize);
		AppLogger.logWarning("Programming image : " + path + "\n");
		AppLogger.logWarning("File size : " + fileSize + " bytes (" + fileSize / BLOCK_SIZE + ") blocks\n");
		AppLogger.logWarning("Ready to program device!\n");
		return true;
	}

	/**
	 * With timer starting at 20, the loop body runs once, giving a single 10 ms sleep.
	 */
	public void sleepBriefly() {
		int timer = 20;
		while ((timer -= 10) > 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendNextBlock() {

		if (!busy)
			return;

		if (transferState.blockIndex < transferState.blockCount) {
			busy = true;
			// The block index goes as two bytes ahead of the data. offset is always blockIndex *
			// 16, so frame n carries image bytes 16n to 16n+15.
			frameBuffer[0] = ByteUtils.lowByte(transferState.blockIndex);
			frameBuffer[1] = ByteUtils.highByte(transferState.blockIndex);

			System.arraycopy(imageBuffer, transferState.offset, frameBuffer, 2, BLOCK_SIZE);
			// The timeout is armed before the write, so it also covers a write that never answers.
			handler.postDelayed(blockTimeoutTask, responseTimeout);
			// Frames are written to notifyUuid, the same characteristic whose notifications pace
			// them, not to writeUuid, which takes the header.
			bluetooth.write(device.getMac(), imageServiceUuid, notifyUuid, frameBuffer, blockWriteCallback);
		} else {
			busy = false;
		}
	}

	private void onWriteFailed(int status) {
		busy = false;
		fail(new WriteFailedException(status));
	}

	private void onBlockWritten() {

		// Progress is reported as bytes written, so it ends at the padded fileSize that was passed
		// to onImageLoaded.
		transferState.blockIndex++;
		transferState.offset += BLOCK_SIZE;
		((FirmwareListener) listener).onProgress(transferState.offset);
		// last block written?
		if (transferState.blockIndex == transferState.blockCount) {
			busy = false;
			AppLogger.writeLogFile(context, "Firmware finish updated. ");
			succeed();
		}
	}

	/**
	 * Called from start() after super.start(), so notifications have already been requested. The
	 * image must be loaded before transferState.reset(), which reads image.wordCount.
	 */
	private void startProgramming(String path, boolean fromAssets) {
		if (!loadImage(path, fromAssets)) {
			fail(new ReadFailedException());
			return;
		}
		busy = true;
		transferState.reset();
		elapsedTimer = new Timer();
		elapsedTimer.scheduleAtFixedRate(new ElapsedTimerTask(), 0, TICK_MS);

		handler.postDelayed(blockTimeoutTask, responseTimeout);
		bluetooth.write(device.getMac(), imageServiceUuid, writeUuid, image.toHeaderBytes(), firstWriteCallback);
	}

	public FirmwareUpdate(Context context, Device device, String path, boolean fromAssets, FirmwareListener listener) {
		super(context, device, listener);

		this.path = path;
		this.fromAssets = fromAssets;
		// The UUIDs are resolved once from the device mode; prepare, sendNextBlock and release all
		// use them.
		imageServiceUuid = Profile.getUUID(2, device.getDeviceMode());
		writeUuid = Profile.getUUID(3, device.getDeviceMode());
		notifyUuid = Profile.getUUID(4, device.getDeviceMode());
	}

	/**
	 * Same CRC-16 step as crcByte, written with an int so the bit shifted out shows up at bit 16.
	 */
	private short crcStep(short crc, byte data) {
		// unsigned and unshortened, so that bit 16 holds the bit shifted out and the marker bit
		// of bits ends the loop after all eight data bits
		int crct = crc & 0xFFFF;
		int bits = (data & 0xFF) | 0x100;
		for (;;) {
			crct <<= 1;
			bits <<= 1;
			// If hex 100 is set, bring it into CRC
			if ((bits & 0x100) == 0x100) {
				crct += 0x0001;
			}
			// When bit 16 is set, XOR with 0x1021
			if ((crct & 0x10000) == 0x10000) {
				crct ^= 0x1021;
			}
			if (0x10000 == (bits & 0x10000)) {
				break;
			}
		}
		return (short) (crct & 0xFFFF);
	}

	@Override
	protected void prepare() {
		// The base timeout is turned off; each step uses its own responseTimeout instead.
		timeoutMs = NO_TIMEOUT;
		bluetooth.enableNotify(device.getMac(), imageServiceUuid, notifyUuid, blockNotifyCallback);
	}

	@Override
	void start() {
		super.start();
		startProgramming(path, fromAssets);
	}

	@Override
	protected void release() {
		bluetooth.disconnect(device.getMac());
		handler.removeCallbacks(blockTimeoutTask);
		bluetooth.disableNotify(device.getMac(), imageServiceUuid, notifyUuid, blockUnnotifyCallback);
		// elapsedTimer is still null when loading failed, hence the check.
		if (elapsedTimer != null) {
			elapsedTimer.cancel();
		}
	}

	private class TransferState {

		int offset = 0;
		short blockIndex = 0;
		short blockCount = 0;
		int elapsedMs = 0;

		void reset() {
			offset = 0;
			blockIndex = 0;
			elapsedMs = 0;
			// Counts the 16-byte blocks at four words each, so 28 words give 7 blocks.
			blockCount = (short) ((image.wordCount) / (BLOCK_SIZE / 4));
		}
	}

	/*
	 * CRC16 (polynomial 0x1021) over the buffer, followed by two zero bytes.
	 */
	short computeImageCrc(byte crcBuffer[], int size) {
		short crcVal = 0;
		byte c, data;
		int index = 0;

		// Feeds size bytes starting at index 0 through crcStep; a size of 0 yields just the CRC of
		// the two zero bytes.
		while (size > 0) {
			data = crcBuffer[index++];
			crcVal = crcStep(crcVal, data);
			size--;
		}
		// Append two zero bytes
		c = 0;
		crcVal = crcStep(crcVal, c);
		c = 0;
		crcVal = crcStep(crcVal, c);
		// AND value to 16 bits
		return (short) (crcVal & 0xFFFF);
	}

}
