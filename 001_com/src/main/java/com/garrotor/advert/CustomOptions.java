/*
 * Contract for setting a custom query string and a scheme.
 */
package com.garrotor.advert;

public interface CustomOptions {
    void setCustomQuery(String query);

    void setScheme(String scheme);
}
