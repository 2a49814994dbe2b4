/*
 * Defines integer codes for VAST versions, ad placements, video MIME types, delivery types,
 * tracking events and click types. Parser methods turn strings into these codes, and name methods
 * turn codes back into strings. When the input does not match, a parser returns a fallback such as
 * NONE, UNSUPPORTED, PROGRESSIVE or -1. A name method maps values outside its range to a default
 * string, so none of them returns null.
 */
package com.garrotor.advert.vast;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class VastConstants {

    /**
     * NONE (-1) is what VersionParser returns for a missing or unrecognised version string.
     */
    public static final class VastVersions {
        public static final int NONE = -1;
        public static final int V_2_VIDEO = 2;
        public static final int V_3 = 3;
        public static final int V_4 = 4;
        /**
         * Every version, including NONE, V_3 and V_4, yields "vast2.0", because the V_2_VIDEO case
         * and the default return the same string.
         */
        public static String versionName(int version) {
            switch (version) {
                case V_2_VIDEO:
                    return "vast2.0";
                default:
                    return "vast2.0";
            }
        }
    }

    public static final class AdPlacements {
        public static final int AUTOPLAY = 0;
        public static final int HANDSET_BANNER = 1;
        public static final int HANDSET_ARTICLE = 2;
        public static final int HANDSET_FEED = 3;
        public static final int HANDSET_FLOATING = 4;

        public static String placementName(@IntRange(from = AUTOPLAY, to = HANDSET_FLOATING) int placement) {
            switch (placement) {
                case AUTOPLAY:
                    return "stream";
                case HANDSET_BANNER:
                    return "banner";
                case HANDSET_ARTICLE:
                    return "article";
                case HANDSET_FEED:
                    return "feed";
                case HANDSET_FLOATING:
                    return "floating";
                default:
                    return "stream";
            }
        }
    }

    public static class MimeTypes {
        public static final int UNSUPPORTED = -1;
        public static final int MIME_TYPE_3GPP = 0;
        public static final int MIME_TYPE_MP4 = 1;

        /**
         * Only MIME_TYPE_3GPP yields "video/3gpp". MIME_TYPE_MP4, UNSUPPORTED and any other value
         * all yield "video/mp4".
         */
        public static String mimeTypeName(@IntRange(from = MIME_TYPE_3GPP, to = MIME_TYPE_MP4) int mimeType) {
            switch (mimeType) {
                case MIME_TYPE_3GPP:
                    return "video/3gpp";
                case MIME_TYPE_MP4:
                    return "video/mp4";
                case UNSUPPORTED:
                    return "video/mp4";
                default:
                    return "video/mp4";
            }
        }

        /**
         * Checks whether the argument is a suffix of each known type string. Both "video/mp4" and
         * "mp4" give MIME_TYPE_MP4, and "3gp" gives MIME_TYPE_3GPP. A longer string such as
         * "video/mp4; codecs" is a suffix of nothing and gives UNSUPPORTED.
         */
        static int parseMimeType(@NonNull String mimeType) {
            if ("video/3gpp".endsWith(mimeType) ||
                    "video/3gp".endsWith(mimeType)) {
                return MIME_TYPE_3GPP;
            }
            if ("video/mp4".endsWith(mimeType)) {
                return MIME_TYPE_MP4;
            }
            return UNSUPPORTED;
        }
    }

    public static final class DeliveryTypes {
        public static final int STREAMING = 0;
        public static final int PROGRESSIVE = 1;

        /**
         * Null, empty, unknown or differently cased values such as "Streaming" all fall back to
         * PROGRESSIVE. Only the exact string "streaming" gives STREAMING.
         */
        static int parseDeliveryType(String deliveryType) {
            if (!TextUtils.isEmpty(deliveryType)) {
                switch (deliveryType) {
                    case "streaming":
                        return STREAMING;
                    case "progressive":
                        return PROGRESSIVE;
                    default:
                        break;
                }
            }
            return PROGRESSIVE;
        }

        /**
         * Values outside STREAMING to PROGRESSIVE are named "progressive", which matches the
         * parser's fallback.
         */
        public static String deliveryTypeName(@IntRange(from = STREAMING, to = PROGRESSIVE) int type) {
            switch (type) {
                case STREAMING:
                    return "streaming";
                case PROGRESSIVE:
                    return "progressive";
                default:
                    return "progressive";
            }
        }
    }

    static final class VersionParser {
        /**
         * Only the major number before the first dot matters. "2.0" and "2.1" give V_2_VIDEO and
         * "4.2" gives V_4. A bare "2" with no dot, "1.0", "5.0", null or empty all give NONE.
         */
        static int parseVersion(String version) {
            if (!TextUtils.isEmpty(version)) {
                if (version.startsWith("2.")) {
                    return VastVersions.V_2_VIDEO;
                }
                if (version.startsWith("3.")) {
                    return VastVersions.V_3;
                }
                if (version.startsWith("4.")) {
                    return VastVersions.V_4;
                }
            }
            return VastVersions.NONE;
        }
    }

    public static final class TrackingEvents {
        public static final int CREATIVE_VIEW = 0;
        public static final int START = 1;
        public static final int FIRST_QUARTILE = 2;
        public static final int MIDPOINT = 3;
        public static final int THIRD_QUARTILE = 4;
        public static final int COMPLETE = 5;

        public static final int MUTE = 6;
        public static final int UNMUTE = 7;
        public static final int PAUSE = 8;
        public static final int REWIND = 9;
        public static final int RESUME = 10;
        public static final int FULL_SCREEN = 11;
        public static final int EXIT_FULL_SCREEN = 12;
        public static final int EXPAND = 13;
        public static final int COLLAPSE = 14;

        public static final int ACCEPT_INVITATION = 15;
        public static final int CLOSE = 16;

        public static final int SKIP = 17;
        public static final int PROGRESS = 18;

        /**
         * Matching is exact and case-sensitive, so "fullscreen" and "exitFullscreen" must appear
         * exactly as written. Null, empty or unknown names give -1, which lies outside the 0 to 18
         * range of the constants above.
         */
        static int parseTrackingEvent(String eventName) {
            if (!TextUtils.isEmpty(eventName)) {
                switch (eventName) {
                    case "creativeView":
                        return CREATIVE_VIEW;
                    case "start":
                        return START;
                    case "firstQuartile":
                        return FIRST_QUARTILE;
                    case "midpoint":
                        return MIDPOINT;
                    case "thirdQuartile":
                        return THIRD_QUARTILE;
                    case "complete":
                        return COMPLETE;
                    case "mute":
                        return MUTE;
                    case "unmute":
                        return UNMUTE;
                    case "pause":
                        return PAUSE;
                    case "rewind":
                        return REWIND;
                    case "resume":
                        return RESUME;
                    case "fullscreen":
                        return FULL_SCREEN;
                    case "exitFullscreen":
                        return EXIT_FULL_SCREEN;
                    case "expand":
                        return EXPAND;
                    case "collapse":
                        return COLLAPSE;

                    case "acceptInvitation":
                        return ACCEPT_INVITATION;
                    case "close":
                        return CLOSE;
                    case "skip":
                        return SKIP;
                    case "progress":
                        return PROGRESS;
                    default:
                        break;
                }
            }
            return -1;
        }
    }

    static final class ClickTypeParser {
        /**
         * Returns 0, 1 or 2 for the three exact, case-sensitive names. The default case is empty
         * and falls through the switch, so unmatched, null or empty input ends at -1.
         */
        static int parseClickType(String clickType) {
            if (!TextUtils.isEmpty(clickType)) {
                switch (clickType) {
                    case "ClickThrough":
                        return 0;
                    case "ClickTracking":
                        return 1;
                    case "CustomClick":
                        return 2;
                    default:
                }
            }
            return -1;
        }
    }
}
