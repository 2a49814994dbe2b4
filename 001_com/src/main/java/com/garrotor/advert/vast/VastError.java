/*
 * Holds one numeric VAST error code, either given directly or resolved from a source error and a
 * sub-error.
 */
package com.garrotor.advert.vast;

public class VastError {
    static final int PARSER_ERROR = 1;

    static final int UNSUPPORTED_VERSION = -110;

    static final int VPAID_ERROR = Integer.MIN_VALUE;

    public static final int VPAID_NOT_SUPPORTED = 401;
    public static final int LOAD_ERROR_COUNT = 402;

    public static final int VIDEO_NOT_FOUND = 405;

    /**
     * Both constructors overwrite this initial 900.
     */
    protected int errorCode = 900;

    VastError(int srcError, int subError) {
        errorCode = resolveErrorCode(srcError, subError);
    }

    public VastError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Resolution starts at VIDEO_NOT_FOUND (405), PARSER_ERROR changes it to 900, and a matching
     * sub-error then overrides either value. For example, (PARSER_ERROR, UNSUPPORTED_VERSION)
     * gives 402, (PARSER_ERROR, 0) gives 900, and (7, VPAID_ERROR) gives 401.
     */
    private int resolveErrorCode(int srcError, int subError) {
        int resolvedCode = VastError.VIDEO_NOT_FOUND;
        switch (srcError) {
            case VastError.PARSER_ERROR:
                resolvedCode = 900;
                break;
            default:
                break;
        }

        switch (subError) {
            case VPAID_ERROR:
                resolvedCode = VastError.VPAID_NOT_SUPPORTED;
                break;
            case UNSUPPORTED_VERSION:
                resolvedCode = VastError.LOAD_ERROR_COUNT;
                break;
            default:
                break;
        }
        return resolvedCode;
    }
}
