/*
 * Produces the "sessions" section from a SessionTracker rather than from device queries.
 * setSessionId starts a tracked session. A normal load stops that session and reports its record,
 * while forceRefresh switches to reporting the stored record instead.
 */
package com.garrotor.advert.collector;

import android.content.Context;

import androidx.annotation.Nullable;

import com.garrotor.advert.config.SessionsValues;
import com.garrotor.advert.config.SettingsFlags;

import java.util.concurrent.locks.ReentrantLock;

public class SessionCollector extends Collector<SessionsValues> {
    private final SessionTracker sessionStore;
    private boolean cachedOnly = false;

    private static final ReentrantLock lock = new ReentrantLock();

    public SessionCollector(Context context, SessionsValues config) {
        // The base class receives session id 0; the real id reaches the tracker through
        // setSessionId.
        super(context, 0L, config);
        sessionStore = new SessionTracker();
    }

    @Override
    protected String getName() {
        return "sessions";
    }

    @Override
    protected DataPayload createPayload() {
        if (cachedOnly) {
            // cachedOnly is never reset in this class. After forceRefresh, every later payload is
            // loaded from storage and the current session is no longer stopped.
            return sessionStore.loadRecord(context);
        } else {
            // The session is stopped before its record is read, so the record reflects the stopped
            // session.
            sessionStore.stopSession(context);
            return sessionStore.getRecord();
        }
    }

    @Override
    @Nullable
    Class getIntervalConfigClass() {
        return null;
    }

    @Override
    Class getSectionClass() {
        return SettingsFlags.class;
    }

    @Override
    String getKey() {
        return "kljsdafu907";
    }

    @Override
    protected ReentrantLock getLock() {
        // One lock shared by every instance of this collector, handed to the base class through
        // getLock.
        return lock;
    }

    /**
     * Makes the 'sessions' payload come from the stored session record instead of stopping
     * the current session, then loads it.
     */
    public void forceRefresh() {
        cachedOnly = true;
        super.load();
    }

    public void setSessionId(long id) {
        sessionStore.startSession(context, id);
    }

    @Override
    public int getType() {
        return -1;
    }
}
