/*
 * Stand-in for the ad server: answers the SDK's ad GET (banner, interstitial, splash, inline,
 * listing) with the XML <ad> document the SDK parses, built from what was asked (keyword "b", ad
 * unit, size), and serves the creative's image, click-through and tracking pixel. Runs on the
 * LocalServer, which records every request; an error status is set there (answerError).
 */
package localserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What the answer holds is chosen per keyword (query "b"): a raw HTML ad by default, or an image
 * ad (image, click-through and tracking pixel), no ad (200, empty body) or a broken document.
 */
public final class AdServer implements LocalServer.Route {

    public enum Kind { RAW, IMAGE, NO_AD, BAD_XML }

    public static final String IMAGE_PATH = "/ad/image";
    public static final String CLICK_PATH = "/ad/click";
    public static final String TRACKING_PATH = "/ad/track";

    private final LocalServer server;
    private final Map<String, Kind> kinds = new HashMap<>();
    private final AtomicLong requestIds = new AtomicLong();

    private AdServer(LocalServer server) {
        this.server = server;
    }

    /**
     * Answers ad requests on path, and the creative's image, click and tracking paths.
     */
    public static AdServer register(LocalServer server, String path) {
        final AdServer ads = new AdServer(server);
        server.route(path, ads);
        server.route(IMAGE_PATH, new LocalServer.Route() {
            @Override
            public LocalServer.Response answer(LocalServer.Request request) {
                return ads.image(request);
            }
        });
        server.route(CLICK_PATH, new LocalServer.Route() {
            @Override
            public LocalServer.Response answer(LocalServer.Request request) {
                return LocalServer.Response.text(200, "text/html",
                        "<html><body><h1>Landing page of " + escape(request.param("b")) + "</h1></body></html>");
            }
        });
        server.route(TRACKING_PATH, new LocalServer.Route() {
            @Override
            public LocalServer.Response answer(LocalServer.Request request) {
                return LocalServer.Response.status(204);
            }
        });
        return ads;
    }

    /**
     * Requests with this keyword get this kind of answer from now on.
     */
    public synchronized AdServer answer(String keyword, Kind kind) {
        kinds.put(keyword, kind);
        return this;
    }

    private synchronized Kind kindFor(String keyword) {
        Kind kind = kinds.get(keyword);
        return kind != null ? kind : Kind.RAW;
    }

    @Override
    public LocalServer.Response answer(LocalServer.Request request) throws IOException {
        String keyword = request.param("b");
        String size = sizeOf(request);
        String unit = request.param("adunit") != null ? request.param("adunit")
                : request.param("pos") != null ? request.param("pos") : "banner";
        String requestId = String.valueOf(requestIds.incrementAndGet());

        LocalServer.Response response;
        switch (kindFor(keyword)) {
            case NO_AD:
                response = LocalServer.Response.status(200);
                break;
            case BAD_XML:
                response = xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads><ad><url>" + CLICK_PATH);
                break;
            case IMAGE:
                String query = "?b=" + encode(keyword) + "&size=" + size;
                response = xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads><ad>"
                        + "<useRawResponse>false</useRawResponse>"
                        + "<image_url>" + server.url(IMAGE_PATH) + escape(query) + "</image_url>"
                        + "<image_alt>" + escape(unit + " ad " + size + " for " + keyword) + "</image_alt>"
                        + "<tracking_image_url>" + server.url(TRACKING_PATH) + escape(query + "&r=" + requestId) + "</tracking_image_url>"
                        + "<leadin>" + escape(keyword) + "</leadin>"
                        + "<url>" + server.url(CLICK_PATH) + escape(query) + "</url>"
                        + "</ad></ads>");
                break;
            default:
                String[] wh = size.split("x");
                String click = server.url(CLICK_PATH) + "?b=" + encode(keyword) + "&size=" + size;
                String html = "<div id=\"ad\" style=\"width:" + wh[0] + "px;height:" + wh[1] + "px\">"
                        + "<a href=\"" + escape(click) + "\">" + escape(unit + " ad " + size + " for " + keyword) + "</a></div>";
                response = xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads><ad>"
                        + "<useRawResponse>true</useRawResponse>"
                        + "<response><![CDATA[" + html + "]]></response>"
                        + "<url>" + escape(click) + "</url>"
                        + "</ad></ads>");
                break;
        }
        return response.header("x-vrv-request-id", requestId).header("x-vrv-network-id", "local");
    }

    /**
     * The size asked for; the SDK leaves it out for a plain 320x50 banner.
     */
    private static String sizeOf(LocalServer.Request request) {
        String size = request.param("size");
        return size != null && size.matches("\\d+x\\d+") ? size : "320x50";
    }

    private LocalServer.Response image(LocalServer.Request request) {
        String[] wh = sizeOf(request).split("x");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + wh[0] + "\" height=\"" + wh[1] + "\">"
                + "<rect width=\"100%\" height=\"100%\" fill=\"#1e6fd9\"/>"
                + "<text x=\"8\" y=\"24\" fill=\"#ffffff\">" + escape(request.param("b")) + "</text></svg>";
        return new LocalServer.Response(200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
    }

    private static LocalServer.Response xml(String body) {
        return LocalServer.Response.text(200, "text/xml", body);
    }

    private static String encode(String text) {
        try {
            return java.net.URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
