/*
 * Stand-in for the remote REST API that dwt talks to (paths under /v0) and for the SPARQL proxy's
 * download-URL call, neither of which can be had here. It serves only the routes dwt calls, keeps
 * its state in memory, listens with HTTPS on port 443 of localhost and writes a trust store for the
 * certificate it makes, so that DW_API_URL=localhost and DW_SPARQL_PROXY_URL=https://localhost
 * point the program at it.
 *
 * java -cp target/dwt.jar standin.ApiServer TRUSTSTORE PASSWORD TOKEN USER [USER ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a fake HTTPS API from memory: start writes a PKCS12 trust store holding the process-wide
 * certificate, then binds localhost:443 and sends every request to handle. handle rejects any
 * Authorization header other than "Bearer " plus the token with a 401, URL-decodes each path
 * segment while keeping '+' literal, and passes method, segments, raw query and body to route.
 * route branches on those segments to serve user lookups, file uploads and downloads, datasets and
 * projects, their saved queries and file lists, and the download-URL call. Each of these keys its
 * entries by "owner/id", and find checks the owner before any lookup. A thrown Failure sets the
 * status of the JSON {"message": ...} reply, any other RuntimeException gives 400, and byte-array
 * replies go out as application/octet-stream.
 */
public final class ApiServer {

    /**
     * Made once per process, so a restarted server still matches the trust store already loaded.
     */
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .build();

    private final String token;
    private final Set<String> users;
    /** "datasets" or "projects" to "owner/id" to the resource as GET answers it. */
    private final Map<String, Map<String, JSONObject>> resources = Map.of("datasets", new HashMap<>(), "projects", new HashMap<>());
    /** "owner/id" to its saved queries. */
    private final Map<String, JSONArray> queries = new HashMap<>();
    /** "owner/id/name" to the uploaded bytes. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private HttpsServer server;

    private ApiServer(String token, Collection<String> users) {
        this.token = token;
        this.users = new HashSet<>(users);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: ApiServer TRUSTSTORE PASSWORD TOKEN USER [USER ...]");
            System.exit(2);
        }
        start(Path.of(args[0]), args[1], args[2], Arrays.asList(args).subList(3, args.length));
        System.out.println("listening on https://localhost:443, trust store " + args[0]);
    }

    public static ApiServer start(Path trustStore, String password, String token, Collection<String> users) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("localhost", CERTIFICATE.certificate());
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            store.store(out, password.toCharArray());
        }
        ApiServer api = new ApiServer(token, users);
        api.server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        api.server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslContext()));
        api.server.createContext("/", api::handle);
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object reply;
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "Unauthorized: invalid or missing token");
            }
            List<String> path = Arrays.stream(exchange.getRequestURI().getRawPath().substring(1).split("/"))
                    .map(segment -> URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8))
                    .collect(Collectors.toList());
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body);
        } catch (Failure failure) {
            code = failure.code;
            reply = new JSONObject().put("message", failure.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            reply = new JSONObject().put("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, List<String> path, String query, byte[] body) {
        String route = method + " " + String.join("/", path.subList(0, Math.min(path.size(), 2)));
        int size = path.size();
        if (route.equals("POST urls/query_result_download") && size == 4) {
            return downloadUrl(path.get(2), path.get(3), query, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        }
        if (!path.get(0).equals("v0") || size < 3) {
            throw new Failure(404, "No such route");
        }
        String kind = path.get(1);
        String owner = path.get(2);
        String id = size > 3 ? path.get(3) : null;
        String tail = method + " " + String.join("/", path.subList(Math.min(size, 4), size));
        if (kind.equals("users") && size == 3 && method.equals("GET")) {
            user(owner);
            return new JSONObject().put("id", owner);
        }
        if (kind.equals("uploads") && size == 6 && tail.startsWith("PUT files/")) {
            return upload(find(null, owner, id), path.get(5), body);
        }
        if (kind.equals("file_download") && size == 5 && method.equals("GET")) {
            find(null, owner, id);
            byte[] bytes = uploads.get(owner + "/" + id + "/" + path.get(4));
            if (bytes == null) {
                throw new Failure(404, "File not found: " + path.get(4));
            }
            return bytes;
        }
        if (!resources.containsKey(kind)) {
            throw new Failure(404, "No such route");
        }
        JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (size == 3 && method.equals("POST")) {
            return create(kind, owner, json);
        }
        JSONObject resource = find(kind, owner, id);
        String key = owner + "/" + id;
        JSONArray saved = queries.computeIfAbsent(key, k -> new JSONArray());
        if (tail.equals("GET ")) {
            return resource;
        } else if (tail.equals("PATCH ")) {
            return update(kind, resource, json);
        } else if (tail.equals("GET queries")) {
            int limit = query != null && query.startsWith("limit=") ? Integer.parseInt(query.substring(6)) : saved.length();
            JSONArray records = new JSONArray();
            saved.forEach(item -> {
                if (records.length() < limit) {
                    records.put(item);
                }
            });
            return new JSONObject().put("count", saved.length()).put("records", records);
        } else if (tail.equals("POST queries")) {
            JSONObject created = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("name", json.getString("name"))
                    .put("language", json.getString("language"))
                    .put("body", json.getString("content"))
                    .put("published", json.optBoolean("published"));
            saved.put(created);
            return created;
        } else if (size == 6 && tail.startsWith("PUT queries/")) {
            JSONObject existing = (JSONObject) saved.get(indexOf(saved, "id", path.get(5), "Query"));
            existing.put("name", json.optString("name", existing.getString("name")));
            existing.put("body", json.optString("content", existing.getString("body")));
            existing.put("published", json.optBoolean("published", existing.optBoolean("published")));
            return existing;
        } else if (size == 6 && tail.startsWith("DELETE queries/")) {
            saved.remove(indexOf(saved, "id", path.get(5), "Query"));
            return new JSONObject().put("message", "Query deleted");
        } else if (tail.equals("POST files")) {
            JSONArray files = resource.getJSONArray("files");
            json.getJSONArray("files").forEach(item -> {
                JSONObject file = (JSONObject) item;
                if (file.has("source")) {
                    // credentials are used for fetching, never answered back
                    file.getJSONObject("source").remove("authorization");
                }
                removeFile(key, files, file.getString("name"), false);
                files.put(file);
            });
            return new JSONObject().put("message", "Files updated");
        } else if (size == 6 && tail.startsWith("DELETE files/")) {
            removeFile(key, resource.getJSONArray("files"), path.get(5), true);
            return new JSONObject().put("message", "File deleted");
        }
        throw new Failure(404, "No such route");
    }

    private void user(String owner) {
        if (!users.contains(owner)) {
            throw new Failure(404, "User not found: " + owner);
        }
    }

    /**
     * The dataset or project owner/id; a null kind finds either.
     */
    private JSONObject find(String kind, String owner, String id) {
        user(owner);
        for (String each : kind == null ? resources.keySet() : Set.of(kind)) {
            JSONObject resource = resources.get(each).get(owner + "/" + id);
            if (resource != null) {
                return resource;
            }
        }
        throw new Failure(404, String.format("%s not found: %s/%s", kind == null ? "Resource" : kind, owner, id));
    }

    private JSONObject create(String kind, String owner, JSONObject json) {
        user(owner);
        String id = json.getString("title").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String key = owner + "/" + id;
        if (resources.values().stream().anyMatch(map -> map.containsKey(key))) {
            throw new Failure(409, key + " already exists");
        }
        JSONObject resource = new JSONObject().put("owner", owner).put("id", id).put("files", new JSONArray());
        resources.get(kind).put(key, update(kind, resource, json));
        return new JSONObject().put("message", "Created").put("uri", "https://localhost/" + key);
    }

    private JSONObject update(String kind, JSONObject resource, JSONObject json) {
        if (kind.equals("projects") && json.has("linkedDatasets")) {
            json.getJSONArray("linkedDatasets").forEach(item -> {
                JSONObject linked = (JSONObject) item;
                find("datasets", linked.getString("owner"), linked.getString("id"));
            });
        }
        json.keySet().stream()
                .filter(name -> !Set.of("owner", "id", "files").contains(name))
                .forEach(name -> resource.put(name, json.get(name)));
        return resource;
    }

    private JSONObject upload(JSONObject resource, String name, byte[] body) {
        String key = resource.getString("owner") + "/" + resource.getString("id");
        JSONArray files = resource.getJSONArray("files");
        removeFile(key, files, name, false);
        files.put(new JSONObject().put("name", name).put("sizeInBytes", body.length));
        uploads.put(key + "/" + name, body);
        return new JSONObject().put("message", "Upload successful");
    }

    private void removeFile(String key, JSONArray files, String name, boolean mustExist) {
        uploads.remove(key + "/" + name);
        if (mustExist || indexOf(files, "name", name, null) >= 0) {
            files.remove(indexOf(files, "name", name, "File"));
        }
    }

    /**
     * The index of the item whose field has the value; -1, or a 404 naming what when what is given.
     */
    private static int indexOf(JSONArray items, String field, String value, String what) {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(field).equals(value)) {
                return i;
            }
        }
        if (what != null) {
            throw new Failure(404, what + " not found: " + value);
        }
        return -1;
    }

    /**
     * The proxy's shortened download URL for a saved query's results.
     */
    private JSONObject downloadUrl(String owner, String id, String query, JSONObject json) {
        find(null, owner, id);
        return new JSONObject().put("url", json.getString("sparqlProxyBaseUrl") + "/s/" + json.getString("queryId") + "?" + query);
    }
}
