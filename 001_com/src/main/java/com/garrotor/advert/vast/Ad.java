package com.garrotor.advert.vast;

import java.util.ArrayList;
import java.util.List;

/**
 * One Ad element of a VAST document: an InLine ad or a Wrapper that points to the next document.
 * Lists stay null until the parser sets or adds to them.
 */
abstract class Ad {
    private String id;
    private boolean valid;
    private KeyValuePair adSystem;
    private String error;
    private List<BaseUriId> impressions;
    private List<Creative> creatives;
    private List<String> extensions;

    abstract boolean isWrapper();

    void setId(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    boolean isValid() {
        return valid;
    }

    void setAdSystem(KeyValuePair adSystem) {
        this.adSystem = adSystem;
    }

    /**
     * The Error URL; a later Error element replaces an earlier one.
     */
    void setError(String error) {
        this.error = error;
    }

    String getError() {
        return error;
    }

    void addImpression(BaseUriId impression) {
        if (impressions == null) {
            impressions = new ArrayList<>();
        }
        impressions.add(impression);
    }

    List<BaseUriId> getImpressions() {
        return impressions;
    }

    void setCreatives(List<Creative> creatives) {
        this.creatives = creatives;
    }

    List<Creative> getCreatives() {
        return creatives;
    }

    void setExtensions(List<String> extensions) {
        this.extensions = extensions;
    }

    List<String> getExtensions() {
        return extensions;
    }
}
