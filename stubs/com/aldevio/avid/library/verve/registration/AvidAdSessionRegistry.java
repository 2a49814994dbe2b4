/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.registration;

import com.aldevio.avid.library.verve.session.internal.InternalAvidAdSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The started sessions, by session id, in the order they started.
 */
public class AvidAdSessionRegistry {
    private static final AvidAdSessionRegistry INSTANCE = new AvidAdSessionRegistry();

    private final Map<String, InternalAvidAdSession<?>> sessions = new LinkedHashMap<>();

    public static AvidAdSessionRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void registerAdSession(InternalAvidAdSession<?> session) {
        sessions.put(session.getAvidAdSessionId(), session);
    }

    public synchronized Collection<InternalAvidAdSession<?>> getInternalAvidAdSessions() {
        return new ArrayList<>(sessions.values());
    }
}
