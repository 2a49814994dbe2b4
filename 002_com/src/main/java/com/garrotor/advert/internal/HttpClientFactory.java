package com.garrotor.advert.internal;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Makes the Apache HTTP clients the SDK's HttpClient based tasks send their requests with.
 */
public class HttpClientFactory {

    /**
     * @return a new client with the default settings: redirects followed, connections pooled
     */
    public static HttpClient createClient() {
        return HttpClients.createDefault();
    }

    /**
     * @return a new client, as {@link #createClient()}
     */
    public static HttpClient createHttpClient() {
        return createClient();
    }
}
