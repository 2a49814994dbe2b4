/*
 * Stand-in for the VAST ad server: answers the SDK's video ad GET with a VAST 2.0 document built
 * from what was asked (keyword "b", duration, videoMime, deliveryType, skip), optionally behind a
 * chain of wrappers, and serves the media file, the click-through page and every tracker URL the
 * documents name. Runs on the LocalServer, which records every request (so every tracker hit); an
 * error status is set there (answerError).
 */
package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a keyword (query "b") gets is chosen per keyword: an inline ad by default, or no ad (a VAST
 * document without ads), a document that is not VAST, an inline ad missing its MediaFiles, or one
 * whose only media file the SDK cannot play (streaming, VPAID). A keyword can also be given a
 * number of wrappers to pass through before that answer; each wrapper names the next document
 * with the request's query carried over.
 */
public final class VastServer implements LocalServer.Route {

    public enum Kind { INLINE, NO_AD, NOT_VAST, NO_MEDIA_FILES, UNUSABLE_MEDIA }

    public static final String WRAPPER_PATH = "/vast/wrapper/";
    public static final String MEDIA_PATH = "/vast/media/ad.mp4";
    public static final String LANDING_PATH = "/vast/landing";
    /**
     * Tracker URLs are TRACK_PATH + the event ("impression", "start", "firstQuartile", ...,
     * "click", "error"); the query holds the ad id and, for errors, the code.
     */
    public static final String TRACK_PATH = "/vast/track/";

    /**
     * The first bytes of an MP4 file (an ftyp box and an empty mdat box).
     */
    private static final byte[] MEDIA = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't'};

    private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
            "pause", "resume", "mute", "unmute", "close"};

    private final LocalServer server;
    private final Map<String, Kind> kinds = new HashMap<>();
    private final Map<String, Integer> wrappers = new HashMap<>();

    private VastServer(LocalServer server) {
        this.server = server;
    }

    /**
     * Answers VAST requests on path and on the wrapper, media, landing and tracker paths.
     */
    public static VastServer register(LocalServer server, String path) {
        final VastServer vast = new VastServer(server);
        server.route(path, vast);
        server.route(WRAPPER_PATH, vast);
        server.route(MEDIA_PATH, new LocalServer.Route() {
            @Override
            public LocalServer.Response answer(LocalServer.Request request) {
                return new LocalServer.Response(200, "video/mp4", MEDIA);
            }
        });
        server.route(LANDING_PATH, new LocalServer.Route() {
            @Override
            public LocalServer.Response answer(LocalServer.Request request) {
                return LocalServer.Response.text(200, "text/html",
                        "<html><body><h1>Landing page of ad " + escape(request.param("ad")) + "</h1></body></html>");
            }
        });
        server.route(TRACK_PATH, new LocalServer.Route() {
            @Override
            public LocalServer.Response answer(LocalServer.Request request) {
                return LocalServer.Response.text(200, "text/plain", "ok");
            }
        });
        return vast;
    }

    public synchronized VastServer kind(String keyword, Kind kind) {
        kinds.put(keyword, kind);
        return this;
    }

    public synchronized VastServer wrappers(String keyword, int count) {
        wrappers.put(keyword, count);
        return this;
    }

    /**
     * The events of the tracker URLs hit so far, in the order they came ("impression", "start",
     * ..., "error:303" for an error with its code, "wrapper-impression").
     */
    public List<String> trackerHits() {
        List<String> hits = new ArrayList<>();
        for (LocalServer.Request request : server.requests()) {
            if (request.path.startsWith(TRACK_PATH)) {
                String event = request.path.substring(TRACK_PATH.length());
                hits.add(request.param("code") != null ? event + ":" + request.param("code") : event);
            }
        }
        return hits;
    }

    @Override
    public LocalServer.Response answer(LocalServer.Request request) {
        String keyword = request.param("b") != null ? request.param("b") : "";
        Kind kind;
        int chain;
        synchronized (this) {
            kind = kinds.containsKey(keyword) ? kinds.get(keyword) : Kind.INLINE;
            chain = wrappers.containsKey(keyword) ? wrappers.get(keyword) : 0;
        }
        // The wrapper path counts the wrappers already passed.
        int passed = request.path.startsWith(WRAPPER_PATH) ? Integer.parseInt(request.path.substring(WRAPPER_PATH.length())) : 0;
        String adId = escape(keyword) + "-" + passed;
        if (passed < chain) {
            String next = server.url(WRAPPER_PATH + (passed + 1)) + (request.query != null ? "?" + request.query : "");
            return LocalServer.Response.xml("<VAST version=\"2.0\"><Ad id=\"" + adId + "\"><Wrapper>"
                    + "<AdSystem>local</AdSystem>"
                    + "<VASTAdTagURI><![CDATA[" + next + "]]></VASTAdTagURI>"
                    + "<Error><![CDATA[" + track("error", adId) + "&code=[ERRORCODE]]]></Error>"
                    + "<Impression><![CDATA[" + track("wrapper-impression", adId) + "]]></Impression>"
                    + "<Creatives><Creative><Linear><TrackingEvents>"
                    + "<Tracking event=\"start\"><![CDATA[" + track("wrapper-start", adId) + "]]></Tracking>"
                    + "</TrackingEvents></Linear></Creative></Creatives>"
                    + "</Wrapper></Ad></VAST>");
        }
        switch (kind) {
            case NO_AD:
                return LocalServer.Response.xml("<VAST version=\"2.0\"></VAST>");
            case NOT_VAST:
                return LocalServer.Response.xml("<html><body>no VAST here</body></html>");
            default:
                return LocalServer.Response.xml(inline(request, kind, adId));
        }
    }

    private String inline(LocalServer.Request request, Kind kind, String adId) {
        // The ad lasts what was asked: the duration, else the longest, else the shortest, else 15 s.
        String seconds = first(request.param("duration"), request.param("maxDuration"), request.param("minDuration"), "15");
        String type = first(request.param("videoMime"), "video/mp4");
        String delivery = first(request.param("deliveryType"), "progressive");
        StringBuilder xml = new StringBuilder("<VAST version=\"2.0\"><Ad id=\"" + adId + "\"><InLine>"
                + "<AdSystem version=\"1.0\">local</AdSystem><AdTitle>Video ad for " + escape(request.param("b")) + "</AdTitle>"
                + "<Error><![CDATA[" + track("error", adId) + "&code=[ERRORCODE]]]></Error>"
                + "<Impression id=\"local\"><![CDATA[" + track("impression", adId) + "&cb=[CACHEBUSTING]]]></Impression>"
                + "<Creatives><Creative id=\"" + adId + "\"><Linear"
                + ("true".equals(request.param("skip")) ? " skipoffset=\"00:00:05\"" : "") + ">"
                + "<Duration>" + String.format("00:%02d:%02d", Integer.parseInt(seconds) / 60, Integer.parseInt(seconds) % 60)
                + "</Duration><TrackingEvents>");
        for (String event : EVENTS) {
            xml.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(track(event, adId))
                    .append("&t=[CONTENTPLAYHEAD]]]></Tracking>");
        }
        xml.append("</TrackingEvents><VideoClicks>")
                .append("<ClickThrough><![CDATA[").append(server.url(LANDING_PATH)).append("?ad=").append(adId).append("]]></ClickThrough>")
                .append("<ClickTracking><![CDATA[").append(track("click", adId)).append("]]></ClickTracking>")
                .append("</VideoClicks>");
        if (kind == Kind.UNUSABLE_MEDIA) {
            xml.append("<MediaFiles><MediaFile delivery=\"streaming\" type=\"application/javascript\" apiFramework=\"VPAID\" ")
                    .append("width=\"640\" height=\"360\"><![CDATA[").append(server.url("/vast/media/vpaid.js"))
                    .append("]]></MediaFile></MediaFiles>");
        } else if (kind != Kind.NO_MEDIA_FILES) {
            xml.append("<MediaFiles><MediaFile id=\"1\" delivery=\"").append(delivery).append("\" type=\"").append(type)
                    .append("\" bitrate=\"500\" width=\"640\" height=\"360\" scalable=\"true\" maintainAspectRatio=\"true\">")
                    .append("<![CDATA[").append(server.url(MEDIA_PATH)).append("]]></MediaFile></MediaFiles>");
        }
        xml.append("</Linear></Creative></Creatives></InLine></Ad></VAST>");
        return xml.toString();
    }

    private String track(String event, String adId) {
        return server.url(TRACK_PATH + event) + "?ad=" + adId;
    }

    private static String first(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
