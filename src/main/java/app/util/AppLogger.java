/*
 * Appends timestamped text lines to a log file on the device. writeLogFile formats the current
 * date and time, asks getLogDirectory for a base folder, creates its Logs subfolder if needed and
 * appends to SampleApp_logs.txt there. An IOException is printed and swallowed, so callers never
 * see a write failure.
 */
package app.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class AppLogger {
    private static final boolean DEBUG = false;
    private static final String LOG_DIR = "Logs";
    private static final String LOG_NAME = "SampleApp_logs.txt";

    public static void logCharacteristicChange(String tag, BluetoothGattCharacteristic characteristic, BluetoothGattCharacteristic changed) {

    }

    public static void logDescriptorChange(String tag, BluetoothGattDescriptor descriptor, BluetoothGattDescriptor changed) {

    }

    public static void logError(String tag, String message) {

    }

    public static void logTagged(String tag, String message) {

    }

    public static void logDebug(String message) {

    }

    public static void logWarning(String message) {

    }

    /**
     * Picks the app-specific external files folder when external storage is mounted or built in,
     * and the internal files folder otherwise.
     */
    private static String getLogDirectory(Context context) {
        String logDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            logDir = context.getExternalFilesDir(null).getPath();
        } else {
            logDir = context.getFilesDir().getPath();
        }
        return logDir;
    }

    public static void writeLogFile(final Context context, String message) {
        try {
            // Each entry is the locale date-time, three spaces, the message, then a space before
            // the newline.
            String writeMessage = DateFormat.getDateTimeInstance().format(new Date()) + "   " + message + " \n";
            FileOutputStream fout = null;
            String logDir = getLogDirectory(context);
            File folder = new File(logDir + "/" + LOG_DIR);
            if (!folder.exists()) {
                // The mkdirs result is unchecked; if the folder cannot be made, opening the stream
                // throws an IOException caught below.
                folder.mkdirs();
            }
            File logFile = new File(folder, LOG_NAME);
            // The true flag opens in append mode, so earlier entries are kept.
            fout = new FileOutputStream(logFile, true);
            try {
                byte[] bytes = writeMessage.getBytes();
                fout.write(bytes);
                fout.flush();
            } finally {
                fout.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logToFile(Context context, String message) {

    }

}
