package com.garrotor.advert.vast;

/**
 * A Creative element; only its Linear part is read.
 */
class Creative {
    private String adId;
    private String id;
    private Linear linear;

    void setAdId(String adId) {
        this.adId = adId;
    }

    void setId(String id) {
        this.id = id;
    }

    void setLinear(Linear linear) {
        this.linear = linear;
    }

    Linear getLinear() {
        return linear;
    }
}
