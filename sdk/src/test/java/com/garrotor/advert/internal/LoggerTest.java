package com.garrotor.advert.internal;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Before
    public void clearLog() {
        ShadowLog.reset();
    }

    private static List<String> printed() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            lines.add(item.type + " " + item.tag + " " + item.msg + (item.throwable != null ? " +t" : ""));
        }
        return lines;
    }

    @Test
    public void loggerPrintsThroughAdLogWhereOnlyWarningsAndErrorsReachTheLog() {
        Exception failure = new Exception("boom");
        Logger.logDebug("debug");
        Logger.logDebug("debug with", failure);
        Logger.logDebug("BeaconService", "started");
        Logger.logInfo("info");
        Logger.logWarning("warning");
        Logger.logWarning("warning with", failure);
        Logger.logWarning("ChromeClient", "console warning");
        Logger.logError("error");
        Logger.logError("Write to file", "failed");

        assertEquals(List.of(
                Log.INFO + " adcell info",
                Log.WARN + " adcell warning",
                Log.WARN + " adcell warning with +t",
                Log.WARN + " ChromeClient console warning",
                Log.ERROR + " adcell error",
                Log.ERROR + " Write to file failed"), printed());
    }

    @Test
    public void adLogDropsDebugEvenWhenAskedForItAndDropsTheErrorWithAThrowable() {
        AdLog.setDebug(true);
        AdLog.debug("debug");
        AdLog.debug("tag", "debug");
        AdLog.error("tag", "message", new Exception("boom"));
        AdLog.warn("tag", "warning");

        assertEquals(List.of(Log.WARN + " tag warning"), printed());
        assertEquals(false, Logger.isDebugEnabled());
    }
}
