/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.walking.async;

import android.os.AsyncTask;

import com.aldevio.avid.library.verve.registration.AvidAdSessionRegistry;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Publishes one view state to the given sessions. Once published, the state becomes the
 * provider's previous state, which the next walk compares against.
 */
public abstract class AbstractAvidPublishAsyncTask extends AsyncTask<Object, Void, String> {
    /**
     * Keeps the last view state published.
     */
    public interface StateProvider {
        void setPreviousState(JSONObject state);
    }

    private final StateProvider stateProvider;
    protected final AvidAdSessionRegistry adSessionRegistry;
    protected final HashSet<String> sessionIds;
    protected final JSONObject state;
    protected final double timestamp;

    public AbstractAvidPublishAsyncTask(StateProvider stateProvider, AvidAdSessionRegistry adSessionRegistry, HashSet<String> sessionIds, JSONObject state, double timestamp) {
        this.stateProvider = stateProvider;
        this.adSessionRegistry = adSessionRegistry;
        this.sessionIds = sessionIds;
        this.state = state;
        this.timestamp = timestamp;
    }

    @Override
    protected void onPostExecute(String result) {
        if (stateProvider != null) {
            stateProvider.setPreviousState(state);
        }
    }
}
