package com.garrotor.advert.collector;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Tracks the app's sessions: a session starts with its id and ends when it is stopped. The last
 * ended session is kept as a record, also across restarts.
 */
class SessionTracker {

    private static final String STORE = "verve_session_record";

    private long sessionId = -1L;
    private long startTime;
    @Nullable
    private SessionPayload record;

    synchronized void startSession(@NonNull Context context, long id) {
        if (sessionId != -1L) {
            stopSession(context);
        }
        sessionId = id;
        startTime = System.currentTimeMillis();
    }

    /**
     * Ends the running session, if any, and keeps it as the record.
     */
    synchronized void stopSession(@NonNull Context context) {
        if (sessionId == -1L) {
            return;
        }
        record = new SessionPayload(sessionId, startTime, System.currentTimeMillis());
        sessionId = -1L;
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putLong("id", record.sessionId)
                .putLong("start", record.start)
                .putLong("end", record.end)
                .apply();
    }

    @Nullable
    synchronized DataPayload getRecord() {
        return record;
    }

    /**
     * @return the record kept by an earlier stop, or null when there is none
     */
    @Nullable
    synchronized DataPayload loadRecord(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        if (!prefs.contains("id")) {
            return null;
        }
        return new SessionPayload(prefs.getLong("id", 0L), prefs.getLong("start", 0L), prefs.getLong("end", 0L));
    }

    private static final class SessionPayload extends DataPayload {
        private final long start;
        private final long end;

        SessionPayload(long sessionId, long start, long end) {
            super(sessionId);
            this.start = start;
            this.end = end;
        }

        @Override
        JSONObject buildJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("start", String.valueOf(start / 1000L));
            json.put("end", String.valueOf(end / 1000L));
            json.put("duration", String.valueOf((end - start) / 1000L));
            return json;
        }
    }
}
