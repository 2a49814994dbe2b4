package com.garrotor.advert.vast;

import java.util.List;

/**
 * A parsed VAST document: its major version and its ads in document order.
 */
class VastDocument {
    private int version;
    private List<Ad> ads;

    void setVersion(int version) {
        this.version = version;
    }

    void setAds(List<Ad> ads) {
        this.ads = ads;
    }

    List<Ad> getAds() {
        return ads;
    }
}
