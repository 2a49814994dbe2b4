/*
 * Stand-in for the geofence (ad attribution) server: answers the SDK's regions GET
 * (BASE/waypoints) with the regions and beacons a run gives it and takes the events POST
 * (BASE/events), keeping the posted events for the run. Runs on the LocalServer, which records
 * every request; an error status is set there (answerError).
 */
package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The regions answer is {"waypoints":[{"id","name","guid","major","minor","latitude","longitude",
 * "radius","segment_id","priority"},...]} (a waypoint with a guid is a beacon). A regions request
 * lacking one of the parameters the SDK sends (ui, uis, appid, appver, hwmdl, ll) gets HTTP 400.
 * The events POST must carry {"monitorevents":[...]}: its events are kept and answered 200; any
 * other body gets HTTP 400.
 */
public final class GeofenceServer {

    public static final List<String> PARAMETERS = Arrays.asList("ui", "uis", "appid", "appver", "hwmdl", "ll");

    private final JSONArray waypoints = new JSONArray();
    private final List<JSONObject> events = new ArrayList<>();

    private GeofenceServer() {
    }

    /**
     * Answers on base + "/waypoints" and base + "/events"; the SDK's server setting is then
     * server.url(base).
     */
    public static GeofenceServer register(LocalServer server, String base) {
        final GeofenceServer geofence = new GeofenceServer();
        server.route(base + "/waypoints", new LocalServer.Route() {
            @Override
            public LocalServer.Response answer(LocalServer.Request request) {
                return geofence.answerWaypoints(request);
            }
        });
        server.route(base + "/events", new LocalServer.Route() {
            @Override
            public LocalServer.Response answer(LocalServer.Request request) throws IOException {
                return geofence.answerEvents(request);
            }
        });
        return geofence;
    }

    public synchronized GeofenceServer region(String id, String name, double latitude, double longitude, float radius, int segment, int priority) {
        return waypoint(id, name, null, 0, 0, latitude, longitude, radius, segment, priority);
    }

    public synchronized GeofenceServer beacon(String id, String name, String guid, int major, int minor, double latitude, double longitude, float radius, int segment, int priority) {
        return waypoint(id, name, guid, major, minor, latitude, longitude, radius, segment, priority);
    }

    private GeofenceServer waypoint(String id, String name, String guid, int major, int minor, double latitude, double longitude, float radius, int segment, int priority) {
        try {
            JSONObject waypoint = new JSONObject().put("id", id).put("name", name == null ? JSONObject.NULL : name)
                    .put("guid", guid == null ? JSONObject.NULL : guid).put("major", major).put("minor", minor)
                    .put("latitude", latitude).put("longitude", longitude).put("radius", radius)
                    .put("segment_id", segment).put("priority", priority);
            waypoints.put(waypoint);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * The events posted so far, in the order received.
     */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    private synchronized LocalServer.Response answerWaypoints(LocalServer.Request request) {
        for (String parameter : PARAMETERS) {
            if (request.param(parameter) == null) {
                return LocalServer.Response.text(400, "text/plain", "missing parameter " + parameter);
            }
        }
        return LocalServer.Response.json("{\"waypoints\":" + waypoints + "}");
    }

    private synchronized LocalServer.Response answerEvents(LocalServer.Request request) throws IOException {
        try {
            JSONArray posted = new JSONObject(request.text()).getJSONArray("monitorevents");
            for (int i = 0; i < posted.length(); i++) {
                events.add(posted.getJSONObject(i));
            }
        } catch (JSONException e) {
            return LocalServer.Response.text(400, "text/plain", "not an events body: " + e.getMessage());
        }
        return LocalServer.Response.json("{}");
    }
}
