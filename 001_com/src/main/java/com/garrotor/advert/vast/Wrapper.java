package com.garrotor.advert.vast;

/**
 * An ad whose VASTAdTagURI names the next VAST document; its trackers add to the ad found there.
 */
class Wrapper extends Ad {
    private String vastAdTagUri;

    @Override
    boolean isWrapper() {
        return true;
    }

    void setVastAdTagUri(String vastAdTagUri) {
        this.vastAdTagUri = vastAdTagUri;
    }

    String getAdTagUri() {
        return vastAdTagUri;
    }
}
