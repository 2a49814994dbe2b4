/*
 * Stand-in for the configuration server: answers the SDK's configuration GET with the plain JSON
 * response (the noEnc=1 path) built from the sections a run gives it. Runs on the LocalServer,
 * which records every request; an error status is set there (answerError).
 */
package localserver;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer is {"status":{"code":C,"message":M},"configs":{SECTION:{...},...}}, with status 0
 * "success" and no sections until a run sets them; a status code above 0 is answered without
 * configs, as the real server does. A request that lacks one of the parameters the SDK sends
 * (platform, osVersion, region, sdkVersion, bundleID, sn) gets status 1 naming it; one without
 * noEnc=1 gets HTTP 400, since only the plain answer is served. A run may also answer a raw text
 * instead (a broken or otherwise odd response).
 */
public final class ConfigServer implements LocalServer.Route {

    public static final List<String> PARAMETERS =
            Arrays.asList("platform", "osVersion", "region", "sdkVersion", "bundleID", "sn");

    private final Map<String, String> sections = new LinkedHashMap<>();
    private int code;
    private String message = "success";
    private String raw;

    private ConfigServer() {
    }

    /**
     * Answers configuration requests on path; the SDK's endpoint setting is then
     * server.url(path + "?noEnc=1").
     */
    public static ConfigServer register(LocalServer server, String path) {
        ConfigServer config = new ConfigServer();
        server.route(path, config);
        return config;
    }

    /**
     * Sets a section, e.g. section("log_config", "{\"level\":\"warning\"}"); null removes it.
     */
    public synchronized ConfigServer section(String name, String jsonObject) {
        if (jsonObject == null) {
            sections.remove(name);
        } else {
            sections.put(name, jsonObject);
        }
        return this;
    }

    public synchronized ConfigServer status(int code, String message) {
        this.code = code;
        this.message = message;
        return this;
    }

    /**
     * Answers text as it is instead of the built response; null goes back to the built one.
     */
    public synchronized ConfigServer raw(String text) {
        raw = text;
        return this;
    }

    /**
     * The text answered to a complete request now.
     */
    public synchronized String body() {
        if (raw != null) {
            return raw;
        }
        StringBuilder json = new StringBuilder("{\"status\":{\"code\":").append(code)
                .append(",\"message\":").append(quote(message)).append('}');
        if (code <= 0) {
            json.append(",\"configs\":{");
            String separator = "";
            for (Map.Entry<String, String> section : sections.entrySet()) {
                json.append(separator).append(quote(section.getKey())).append(':').append(section.getValue());
                separator = ",";
            }
            json.append('}');
        }
        return json.append('}').toString();
    }

    @Override
    public LocalServer.Response answer(LocalServer.Request request) {
        if (!"1".equals(request.param("noEnc"))) {
            return LocalServer.Response.text(400, "text/plain", "only the plain answer (noEnc=1) is served here");
        }
        for (String parameter : PARAMETERS) {
            if (request.param(parameter) == null) {
                return LocalServer.Response.json("{\"status\":{\"code\":1,\"message\":"
                        + quote("missing parameter " + parameter) + "}}");
            }
        }
        return LocalServer.Response.json(body());
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
