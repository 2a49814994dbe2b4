/*
 * Stand-in for the servers the SDK uploads its data to (supplemental data, its delivery failure
 * reports, app details): answers a POST with 200 and an empty JSON object. Runs on the
 * LocalServer, which records each request with its body (Request.text() unzips a gzipped one);
 * an error status is set there (answerError).
 */
package localserver;

public final class UploadServer implements LocalServer.Route {

    private UploadServer() {
    }

    /**
     * Answers uploads on path; a path ending in '/' takes every path below it.
     */
    public static UploadServer register(LocalServer server, String path) {
        UploadServer upload = new UploadServer();
        server.route(path, upload);
        return upload;
    }

    @Override
    public LocalServer.Response answer(LocalServer.Request request) {
        if (!"POST".equals(request.method)) {
            return LocalServer.Response.status(405);
        }
        return LocalServer.Response.json("{}");
    }
}
