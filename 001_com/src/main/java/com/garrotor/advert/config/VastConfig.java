/*
 * Parses wrapper_limit, defaulting to 5, and two lists of required element names, one for wrapper
 * and one for inline, defaulting to VASTAdTagURI and MediaFile.
 */
package com.garrotor.advert.config;

import java.util.List;

public class VastConfig extends BaseConfig {

    private static final String[] WRAPPER_ELEMENTS = { "VASTAdTagURI" };
    private static final String[] INLINE_ELEMENTS = { "MediaFile" };

    private int wrapperLimit;
    private List<String> requiredWrapperElements;
    private List<String> requiredInlineElements;

    VastConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        // The result of getNumber is narrowed to int by a cast.
        wrapperLimit = (int) JsonUtils.getNumber(json, "wrapper_limit", 5);

        requiredWrapperElements = JsonUtils.getStringList(json,
                "required_elements_wrapper", false, WRAPPER_ELEMENTS);
        // A list containing none anywhere, such as MediaFile plus none, is replaced whole by null.
        // A list without none is kept as read.
        if (requiredWrapperElements != null && requiredWrapperElements.contains("none")) {
            requiredWrapperElements = null;
        }
        requiredInlineElements = JsonUtils.getStringList(json,
                "required_elements_inline", false, INLINE_ELEMENTS);
        // The same rule as for the wrapper list, applied independently, so one list can be null
        // while the other keeps its entries.
        if (requiredInlineElements != null && requiredInlineElements.contains("none")) {
            requiredInlineElements = null;
        }
    }

    public int getWrapperLimit() {
        return wrapperLimit;
    }

    public List<String> getRequiredWrapperElements() {
        return requiredWrapperElements;
    }

    public List<String> getRequiredInlineElements() {
        return requiredInlineElements;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        VastConfig vastConfig = (VastConfig) obj;

        // Compares the limit and both lists by value, treating two null lists as equal.
        if (wrapperLimit != vastConfig.wrapperLimit) return false;
        if (requiredWrapperElements != null ? !requiredWrapperElements.equals(vastConfig.requiredWrapperElements) : vastConfig.requiredWrapperElements != null)
            return false;
        return requiredInlineElements != null ? requiredInlineElements.equals(vastConfig.requiredInlineElements) : vastConfig.requiredInlineElements == null;

    }

    @Override
    public int hashCode() {
        // Folds the limit and the two list hashes with 31, matching the three fields equals
        // compares.
        int result = wrapperLimit;
        result = 31 * result + (requiredWrapperElements != null ? requiredWrapperElements.hashCode() : 0);
        result = 31 * result + (requiredInlineElements != null ? requiredInlineElements.hashCode() : 0);
        return result;
    }
}
