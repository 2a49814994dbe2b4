/*
 * Stand-in for the IAS Avid viewability library (relocated to com.aldevio.avid.library.verve):
 * that library is not served by Maven Central, so this holds only what the SDK calls.
 */
package com.aldevio.avid.library.verve.session;

/**
 * What the integrating partner tells the library about a session: its own version.
 */
public class ExternalAvidAdSessionContext {
    private final String partnerVersion;

    public ExternalAvidAdSessionContext(String partnerVersion) {
        this.partnerVersion = partnerVersion;
    }

    public String getPartnerVersion() {
        return partnerVersion;
    }
}
