/*
 * Builds one native view state command from the stored state and timestamp in doInBackground. In
 * onPostExecute it hands that string to each registered session whose id is in the given id set.
 */
package com.aldevio.avid.library.verve.walking.async;

import com.aldevio.avid.library.verve.registration.AvidAdSessionRegistry;
import com.aldevio.avid.library.verve.session.internal.InternalAvidAdSession;
import com.aldevio.avid.library.verve.utils.AvidCommand;
import com.aldevio.avid.library.verve.utils.AvidJSONUtil;

import java.util.HashSet;

import org.json.JSONObject;

public class AvidEmptyPublishAsyncTask extends AbstractAvidPublishAsyncTask {
    public AvidEmptyPublishAsyncTask(StateProvider stateProvider, AvidAdSessionRegistry adSessionRegistry, HashSet<String> sessionIds, JSONObject state, double timestamp) {
        super(stateProvider, adSessionRegistry, sessionIds, state, timestamp);
    }

    @Override
    protected String doInBackground(Object... params) {
        // The tree JSON is serialized to text before it is wrapped, so the background result is
        // one ready command string.
        return AvidCommand.setNativeViewState(AvidJSONUtil.getTreeJSONObject(this.state, this.timestamp).toString());
    }

    @Override
    protected void onPostExecute(String treeString) {
        for (InternalAvidAdSession internalAvidAdSession : this.adSessionRegistry.getInternalAvidAdSessions()) {
            // Sessions whose id is not in sessionIds are skipped, so an empty set publishes to
            // none.
            if (this.sessionIds.contains(internalAvidAdSession.getAvidAdSessionId())) {
                internalAvidAdSession.publishEmptyNativeViewStateCommand(treeString, this.timestamp);
            }
        }
        // The parent's post-execute step runs only after every matching session has received the
        // command.
        super.onPostExecute(treeString);
    }
}
