/*
 * Runs one HTTP request through the supplied client and reports the outcome to a RequestListener.
 * execute routes the result to one callback: onException for interrupted I/O or a
 * NullPointerException from the client, onNoContent when there is no entity, onInvalidStatus for
 * non-2xx codes, otherwise onResponse. Other IOExceptions from the client propagate to the caller.
 * Once a response exists, its entity is consumed afterwards on every path.
 */
package com.garrotor.advert.internal;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestRunner {
    
    public static interface RequestListener {
        
        void onResponse(HttpResponse response, Header contentTypeHeader);
        
        void onException(Exception exception);
        
        void onInvalidStatus(Exception exception);
        
        void onNoContent(Exception exception);
    }
    
    private RequestListener listener;
    private HttpUriRequest request;
    private HttpClient client;
    
    public HttpRequestRunner(RequestListener listener, HttpUriRequest request, HttpClient client) {
        this.listener = listener;
        this.request = request;
        this.client = client;
    }
    
    /**
     * @param response The response.
     * @return Returns true if the response has an entity.
     */
    protected boolean hasContent(HttpResponse response) {
        // Overridable test that execute applies before the status check.
        return response.getEntity() != null;
    }
    
    public void execute() throws IOException {
        HttpResponse response;
        
        try {
            AdLog.debug("Requesting: " + request.getURI());
            response = client.execute(request);
            
        } catch (InterruptedIOException e) {
            listener.onException(e);
            return;
            
        } catch ( NullPointerException npe ) {
            AdLog.debug("Ad request failed through proxy" );
            listener.onException(npe);
            return;
        }
        
        HttpEntity entity = response.getEntity();
        
        try {
            
            int status = response.getStatusLine().getStatusCode();
            
            // ignore null content responses
            if (!hasContent(response)) {
                AdLog.debug("Got response " + status + ", no content response");
                listener.onNoContent(new Exception("bad response"));
                return;
            }
            
            // Runs after the content test, so a 404 without an entity reaches onNoContent rather
            // than onInvalidStatus.
            if (status < 200 || status >= 300) {
                listener.onInvalidStatus(new Exception("invalid request"));
                AdLog.debug("Ad request failed with status " + status);
                return;
            }
            
            Header contentTypeHeader = entity != null ? entity.getContentType() : null;
            
            // The listener must read the body inside this call, because the finally block consumes
            // the entity as soon as it returns.
            listener.onResponse(response, contentTypeHeader);
            AdLog.debug("Got response " + status);
            
        } finally {
            // Runs after early returns and listener exceptions alike; a failure to consume is only
            // logged.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    AdLog.debug("Failed to consume content", e);
                }
            }
        }
    }
}
