/*
 * Checks that AppLogger.writeLogFile appends one line per call to Logs/SampleApp_logs.txt under
 * the app's external files directory.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    @Test
    public void writeLogFileAppendsTimestampedLines() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLogger.writeLogFile(context, "first");
        AppLogger.writeLogFile(context, "second");
        File log = new File(context.getExternalFilesDir(null), "Logs/SampleApp_logs.txt");
        List<String> lines = Files.readAllLines(log.toPath());
        // Expecting exactly two lines needs the file to be empty before the test runs.
        assertEquals(2, lines.size());
        // A line holds a prefix containing a digit, then three spaces, the message and a trailing
        // space.
        assertTrue(lines.get(0).matches(".+\\d.*   first $"));
        assertTrue(lines.get(1).endsWith("   second "));
    }
}
