/*
 * Tests that DefalutLogger passes only enabled levels to logcat, under the appcore tag, and to a
 * dated file in the configured folder. It also checks that a logger set with setLogger takes over
 * output. All the singleton's settings are reset before the assertions, so no other test sees
 * them.
 */
package com.zenbeno.androidcore.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenbeno.androidcore.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DefalutLoggerTest {

    @Test
    public void enabledLevelsGoToLogcatAndTheDatedFileUntilAnotherLoggerTakesOver() throws Exception {
        DefalutLogger logger = DefalutLogger.getInstance();
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // The levels form a bit mask. With only INFO and ERROR set, the debug line goes nowhere.
        logger.setLoggerLevel(BaseLogger.INFO | BaseLogger.ERROR);
        logger.setOutLoggerFileFolderPath(folder.getPath());
        logger.setIsOutLogger(true);
        logger.OnInfo("info line");
        logger.OnDebug("debug line");
        logger.OnError("error line");

        final StringBuilder other = new StringBuilder();
        // From here on the warn line reaches only this logger, not logcat or the file.
        logger.setLogger(new BaseLogger() {
            public void OnDebug(String msg) {
            }

            public void OnInfo(String msg) {
            }

            public void OnWarn(String msg) {
                other.append(msg);
            }

            public void OnError(String msg) {
            }

            public void OnWriteLogger(String msg) {
            }
        });
        logger.OnWarn("warn line");
        logger.setLogger(null);
        logger.setIsOutLogger(false);
        logger.setLoggerLevel(0);

        assertEquals("warn line", other.toString());
        // Two entries arrive, the info and error lines: debug is masked and warn went to the other
        // logger.
        assertEquals(2, ShadowLog.getLogsForTag("appcore").size());
        // The file is named from TimeHelper.getCurrentDate(7) plus _log, so it must be read back
        // on the same day it was written.
        String file = new String(Files.readAllBytes(new File(folder, TimeHelper.getCurrentDate(7) + "_log").toPath()), "UTF-8");
        // Each entry is # level letter ## timestamp # message, written in call order.
        assertTrue(file.matches("(?s)# i ## \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d # info line\\s*# e ## .* # error line\\s*"));
        assertFalse(file.contains("debug"));
    }
}
