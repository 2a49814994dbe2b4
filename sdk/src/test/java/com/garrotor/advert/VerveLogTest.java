package com.garrotor.advert;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerveLogTest {

    @Before
    public void clearLog() {
        ShadowLog.reset();
    }

    @After
    public void restoreDefaultLevel() {
        VerveLog.setLogLevel(Log.ERROR);
    }

    private static List<String> printed() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VerveAdSdk")) {
            lines.add(item.type + " " + item.msg);
        }
        return lines;
    }

    private static void logEveryLevel() {
        VerveLog.verbose("v");
        VerveLog.debug("d");
        VerveLog.info("i");
        VerveLog.warn("w");
        VerveLog.error("e");
    }

    @Test
    public void printsAtAndAboveTheLevelSetAndNothingBelow() {
        VerveLog.setLogLevel(Log.WARN);
        logEveryLevel();
        assertEquals(List.of(Log.WARN + " w", Log.ERROR + " e"), printed());
    }

    @Test
    public void defaultLevelPrintsErrorsOnly() {
        logEveryLevel();
        assertEquals(List.of(Log.ERROR + " e"), printed());
    }

    @Test
    public void levelsBelowInfoAreRaisedToInfoAndDebugNeverPrints() {
        VerveLog.setLogLevel(Log.VERBOSE);
        assertEquals(Log.INFO, VerveLog.getLogLevel());
        logEveryLevel();
        assertEquals(List.of(Log.INFO + " i", Log.WARN + " w", Log.ERROR + " e"), printed());
    }
}
