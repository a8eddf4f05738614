/*
 * Stand-in for the three outside services the app talks to, on one localhost port:
 * - the fleet server's REST API (app.network.MonarchApi, under /api/v1/),
 * - the URL shortener of app.network.TinyUrlService (/api-create.php, short links under /s/),
 * - the sign-in web page of LoginActivity (R.string.okta_url = /login, okta_error_url = /error),
 *   which sets the MTOKEN, MUID and JSESSIONID cookies.
 * It works from the data file stubs/server/data.json (system property standin.data overrides the
 * path) and keeps what it is sent in memory, readable by tests.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The constructor loads the data file once and indexes its objects without copying them, so
 * handlers that change a vehicle or message (camStatus, viewed) change the very objects later
 * replies serialise. Every request runs through the synchronized handle, and the test accessors
 * are synchronized as well, so all maps and lists are plain collections guarded by this instance's
 * monitor; the accessors hand out copies of the collections.
 */
public class FleetServer {

    /** One request as the server received it (path without the query; query decoded). */
    public record Seen(String method, String path, Map<String, String> query, String body) {}

    /**
     * user holds the name as spelled in the data file, not as typed at sign-in; created is the
     * wall-clock millisecond that api compares against sessionMinutes.
     */
    private record Session(String user, long created) {}

    /** A camera stream: polls still answered "not ready", and its end (0 = not started yet). */
    private static final class Stream {
        /**
         * Counted down by one on each startStream call until it reaches 0; only then does the
         * stream get an end time.
         */
        int left;
        long endsAt;
        Stream(int left) { this.left = left; }
    }

    /**
     * The app's "all groups" id: vehiclesOf and driversOf match every vehicle or driver for it,
     * and preferredId falls back to it before falling back to the root.
     */
    private static final int ALL_GROUPS = -1000;
    /**
     * Keys copied from a data/location/store body; anything else in the body is dropped.
     */
    private static final List<String> LOCATION_KEYS = List.of("alerts", "apartmentNumber", "fullAddress",
            "groupName", "lat", "lng", "locationId", "locationPoints", "name", "phone", "radius");

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final JsonObject data;
    /**
     * Seeded message times are counted back from this, and icons() treats it as the moment the
     * icon list last changed.
     */
    private final long startedAt = System.currentTimeMillis();

    /**
     * Keyed by lower-cased name, so both sign-in paths ignore the case of the user name.
     */
    private final Map<String, JsonObject> users = new HashMap<>();
    /**
     * Linked maps keep the data file's order, which list and page replies follow.
     */
    private final Map<Integer, JsonObject> facilities = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> vehicles = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> drivers = new LinkedHashMap<>();
    /**
     * The data file's own object, not a copy; groupJson builds a fresh tree from it for every
     * request.
     */
    private final JsonObject rootGroup;
    /**
     * Keyed by group name; each value is a copy with its "locations" array removed, since the
     * locations live in the locations map.
     */
    private final Map<String, JsonObject> locationGroups = new LinkedHashMap<>();
    /**
     * Each location carries a groupName property, and locationGroup finds a group's members by
     * that name.
     */
    private final Map<Integer, JsonObject> locations = new LinkedHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /**
     * Tokens are never removed from here; a later newSession gets a new token and is not affected.
     */
    private final Set<String> expiredTokens = new HashSet<>();
    /**
     * Vehicle id to the number of cameras/status polls still answered with "sleep"; see
     * powerState.
     */
    private final Map<Integer, Integer> waking = new HashMap<>();
    private final Map<Integer, Stream> streams = new HashMap<>();
    /**
     * The id counters start above the highest ids in the data file, so new ids never clash with
     * seeded ones.
     */
    private int nextMessageId = 1;
    private int nextLocationId = 1;
    private long nextPointId = 1;

    // What the server was sent, for tests to read.
    private final List<Seen> requests = new ArrayList<>();
    private final List<JsonObject> sentMessages = new ArrayList<>();
    private final List<String> markedRead = new ArrayList<>();
    private final List<JsonObject> storedLocations = new ArrayList<>();
    private final Map<String, Integer> defaultGroups = new LinkedHashMap<>();
    private final Map<String, String> shortUrls = new LinkedHashMap<>();

    /** Starts a server on localhost; port 0 picks a free port. */
    public static FleetServer start(int port) throws IOException {
        // The data path comes from the standin.data system property when it is set.
        FleetServer server = new FleetServer(port, Path.of(System.getProperty("standin.data", "stubs/server/data.json")));
        // The listener is started before the server is returned, so callers can send requests
        // right away.
        server.http.start();
        return server;
    }

    /** Runs the server until the process is stopped; the optional argument is the port (8089). */
    public static void main(String[] args) throws Exception {
        FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in fleet server on " + server.url() + " (API /api/v1/, sign-in /login, shortener /api-create.php)");
        // Joining the current thread blocks forever; the HTTP server keeps answering until the
        // process is stopped.
        Thread.currentThread().join();
    }

    private FleetServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Each user object needs a "name"; a later entry with the same name in another case
        // replaces the earlier one.
        for (JsonElement e : data.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT), e.getAsJsonObject());
        }
        // Facilities and drivers are indexed before the loop below, which looks them up for each
        // vehicle.
        index(facilities, "facilities", "facilityID");
        index(drivers, "drivers", "driverId");
        index(vehicles, "vehicles", "vehicleID");
        for (JsonObject v : vehicles.values()) {
            // Every vehicle's facilityId must name a facility in the file; otherwise the
            // constructor fails on the null facility.
            JsonObject facility = facilities.get(v.get("facilityId").getAsInt());
            // A vehicle with no driverID looks up key -1, which gives null and an empty driverName
            // unless a driver has id -1.
            JsonObject driver = drivers.get(v.has("driverID") ? v.get("driverID").getAsInt() : -1);
            v.addProperty("facility", facility.get("name").getAsString());
            v.addProperty("driverName", driver != null ? driver.get("name").getAsString() : "");
            // cam is true only for a non-empty cameraStatus array, and wakeUp refuses vehicles
            // without it.
            v.addProperty("cam", v.has("cameraStatus") && v.getAsJsonArray("cameraStatus").size() > 0);
        }
        for (JsonObject f : facilities.values()) {
            // Counts vehicles whose facilityId equals this facility's facilityID, e.g. three
            // vehicles pointing at facility 2 give it vehicleCount 3.
            f.addProperty("vehicleCount", vehicles.values().stream()
                    .filter(v -> v.get("facilityId").getAsInt() == f.get("facilityID").getAsInt()).count());
        }
        rootGroup = data.getAsJsonObject("assetGroups");
        for (JsonElement e : data.getAsJsonArray("locationGroups")) {
            // Working on a deep copy lets "locations" be removed without changing the parsed data.
            JsonObject group = e.getAsJsonObject().deepCopy();
            for (JsonElement l : group.remove("locations").getAsJsonArray()) {
                JsonObject location = l.getAsJsonObject();
                location.add("groupName", group.get("name"));
                locations.put(location.get("locationId").getAsInt(), location);
                // The next location id ends up one past the highest seen, e.g. ids 3 and 7 leave
                // nextLocationId at 8; point ids are handled the same way.
                nextLocationId = Math.max(nextLocationId, location.get("locationId").getAsInt() + 1);
                for (JsonElement p : array(location, "locationPoints")) {
                    nextPointId = Math.max(nextPointId, p.getAsJsonObject().get("pointId").getAsLong() + 1);
                }
            }
            locationGroups.put(group.get("name").getAsString(), group);
        }
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject vehicle = vehicles.get(m.get("vehicleId").getAsInt());
            // Each seeded message's vehicle must exist and carry a driverID, or the constructor
            // fails here.
            JsonObject driver = drivers.get(vehicle.get("driverID").getAsInt());
            // Asset messages come from the vehicle's driver and are stored under the driver's
            // name; others keep the file's userName.
            boolean fromDriver = m.get("messageType").getAsString().equals("Asset");
            // The timestamp is in seconds: if startedAt / 1000 is 1000000 and minutesAgo is 5, the
            // message gets 1000000 - 300 = 999700.
            JsonObject stored = addMessage(m, fromDriver && driver != null ? driver.get("name").getAsString() : m.get("userName").getAsString(),
                    startedAt / 1000 - m.get("minutesAgo").getAsLong() * 60);
            // addMessage always stores viewed false, so the file's flag is applied afterwards.
            stored.addProperty("viewed", m.has("viewed") && m.get("viewed").getAsBoolean());
        }
        // The listener is bound to the loopback address only; a backlog of 0 leaves the queue
        // length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context takes every path, and handle dispatches on the path itself.
        http.createContext("/", this::handle);
    }

    private void index(Map<Integer, JsonObject> map, String key, String idKey) {
        for (JsonElement e : data.getAsJsonArray(key)) {
            map.put(e.getAsJsonObject().get(idKey).getAsInt(), e.getAsJsonObject());
        }
    }

    /** The base address, e.g. http://127.0.0.1:8089; the API is under url() + "/api/v1/". */
    public String url() {
        // The port is read from the bound socket, so after start(0) this reports the port actually
        // chosen; short URLs, icon links and HLS links are built from it.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ------------------------------------------------------------------ read access for tests

    public synchronized List<Seen> requests() { return new ArrayList<>(requests); }

    /** Messages stored by communication/send, as the server keeps them (with its messageId). */
    public synchronized List<JsonObject> sentMessages() { return new ArrayList<>(sentMessages); }

    /** Message ids received by communication/mark-read, in order. */
    public synchronized List<String> markedRead() { return new ArrayList<>(markedRead); }

    /** Locations stored by data/location/store, as stored (with the locationId handed out). */
    public synchronized List<JsonObject> storedLocations() { return new ArrayList<>(storedLocations); }

    /** The default asset group id each user saved with data/defaultAssetGroups. */
    public synchronized Map<String, Integer> defaultGroups() { return new LinkedHashMap<>(defaultGroups); }

    /** Short URL -> long URL. */
    public synchronized Map<String, String> shortUrls() { return new LinkedHashMap<>(shortUrls); }

    /** Session token -> user name, for tokens handed out by login/user and the sign-in page. */
    public synchronized Map<String, String> sessions() {
        // Only the user names are exposed, in the order the tokens were issued.
        Map<String, String> result = new LinkedHashMap<>();
        sessions.forEach((token, session) -> result.put(token, session.user()));
        return result;
    }

    /** Opens a session for a user of the data file, as a sign-in does, and returns its token. */
    public synchronized String newSession(String user) {
        // A random UUID with its dashes removed gives a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        // The user must exist in the data file (any case), otherwise this throws a
        // NullPointerException; the session stores the file's spelling of the name.
        sessions.put(token, new Session(users.get(user.toLowerCase(Locale.ROOT)).get("name").getAsString(), System.currentTimeMillis()));
        return token;
    }

    /** From now on every open session is answered with HTTP 440 (session expired). */
    public synchronized void expireSessions() {
        // Only tokens open at this moment are marked; sessions opened later are answered normally.
        expiredTokens.addAll(sessions.keySet());
    }

    /** Drops every open session, as a server restart does: their tokens are answered with HTTP 401. */
    public synchronized void forgetSessions() {
        // The tokens are no longer found, so api answers 401 before it ever consults
        // expiredTokens.
        sessions.clear();
    }

    // ------------------------------------------------------------------ HTTP

    /** An answer other than 200, thrown from a handler. */
    private static final class Status extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * The HTTP status that handle sends; the exception message becomes the JSON "message".
         */
        final int code;
        Status(int code, String text) { super(text); this.code = code; }
    }

    /**
     * Being synchronized, requests are served one at a time against the shared state. The body is
     * read in full before dispatch, so every request is recorded even when its handler fails.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        // Recorded before dispatch, so rejected and failing requests also show up in requests().
        requests.add(new Seen(ex.getRequestMethod(), path, query, body));
        try {
            if (path.startsWith("/api/v1/")) {
                // substring(8) drops "/api/v1/": for example "/api/v1/data/vehicles/12/0/50"
                // becomes ["data", "vehicles", "12", "0", "50"].
                reply(ex, 200, "application/json", gson.toJson(api(ex.getRequestMethod(), path.substring(8).split("/"), query, body)));
            } else if (path.equals("/api-create.php")) {
                reply(ex, 200, "text/plain", shorten(query.get("url")));
            } else if (path.startsWith("/s/") && shortUrls.containsKey(url() + path)) {
                ex.getResponseHeaders().add("Location", shortUrls.get(url() + path));
                reply(ex, 302, "text/plain", "");
            } else if (path.equals("/login")) {
                signIn(ex, query, body);
            } else if (path.equals("/error")) {
                page(ex, "Sign-in failed", "<p>The user name or password is wrong.</p><p><a href=\"/login\">Try again</a></p>");
            } else if (path.startsWith("/icons/")) {
                // Everything but digits and minus signs is stripped, so "/icons/7.png" gives 7; a
                // path with no digits fails to parse and is answered with 400.
                icon(ex, Integer.parseInt(path.replaceAll("[^-0-9]", "")));
            } else if (path.startsWith("/hls/")) {
                hls(ex, path.split("/"));
            } else {
                throw new Status(404, "not found: " + path);
            }
        } catch (Status s) {
            // A Status keeps its own code, and its text is sent as {"message": text}.
            reply(ex, s.code, "application/json", gson.toJson(message(s.getMessage())));
        } catch (RuntimeException e) {
            // Any other runtime failure, such as a missing field or a badly formed number, becomes
            // 400 with the exception's text.
            reply(ex, 400, "application/json", gson.toJson(message(e.toString())));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        reply(ex, status, type, text.getBytes(UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // sendResponseHeaders takes -1 to mean "no body", so an empty reply (the 302 and 303
        // redirects) goes out without content.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Decodes a query string or form body. A pair without "=" maps to "", and a repeated key keeps
     * its first position but takes its last value: "a=1&b&a=2" gives {a=2, b=""}.
     */
    private static Map<String, String> form(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ fleet API

    private JsonElement api(String method, String[] s, Map<String, String> q, String body) {
        // Only the first two segments pick the handler; any further segments are its arguments.
        String route = s.length > 1 ? s[0] + "/" + s[1] : s[0];
        // login/user is the only API route that needs no token.
        if (route.equals("login/user")) {
            return login(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        }
        // A request without a token looks up null, finds nothing and gets 401.
        Session session = sessions.get(q.get("token"));
        if (session == null) {
            throw new Status(401, "unknown token");
        }
        // A sessionMinutes of 0 or none at all turns off age expiry; with 30, a session is
        // answered with 440 once it is more than 1800000 ms old.
        long sessionMinutes = data.has("sessionMinutes") ? data.get("sessionMinutes").getAsLong() : 0;
        if (expiredTokens.contains(q.get("token"))
                || sessionMinutes > 0 && System.currentTimeMillis() - session.created() > sessionMinutes * 60000) {
            throw new Status(440, "session expired");
        }
        JsonObject user = users.get(session.user().toLowerCase(Locale.ROOT));
        switch (route) {
            case "login/token":
                return message("1");
            case "user/profile":
                return rights(new JsonObject(), user);
            case "data/assetGroups":
                return list(groupTree(user));
            case "data/preferredAssetGroups":
                return list(preferredGroup(user));
            case "data/defaultAssetGroups":
                // The body must be a JSON array whose first element carries assetGroupId. The id
                // is saved unchecked; preferredId falls back to the root if it is not in the tree.
                int groupId = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject().get("assetGroupId").getAsInt();
                defaultGroups.put(user.get("name").getAsString(), groupId);
                return list(preferredGroup(user));
            case "data/facilities":
                return list(facilities.values());
            case "data/vehicles":
                // s[2] is a group or facility id (see vehiclesOf), s[3] the offset and s[4] the
                // limit.
                return page(vehiclesOf(Integer.parseInt(s[2])), Integer.parseInt(s[3]), Integer.parseInt(s[4]));
            case "data/vehicle":
                // wakeupvehicle reads the query parameter vehicleId, while vehicleUpdate reads the
                // lower-case vehicleid.
                return s.length > 2 && s[2].equals("wakeupvehicle") ? wakeUp(user, Integer.parseInt(q.get("vehicleId"))) : vehicleUpdate(q);
            case "data/drivers":
                // drivers/{id} answers a one-element list, or 404 for an unknown id.
                if (s.length > 2) {
                    return list(find(drivers, Integer.parseInt(s[2]), "driver"));
                }
                JsonObject driverPage = new JsonObject();
                List<JsonObject> groupDrivers = driversOf(q.get("assetGroupId"));
                driverPage.addProperty("count", groupDrivers.size());
                // Without a limit the page runs to the end of the list.
                driverPage.add("drivers", page(groupDrivers, intParam(q, "offset", 0), intParam(q, "limit", groupDrivers.size())));
                return driverPage;
            case "data/groups":
                JsonObject groupPage = new JsonObject();
                List<JsonObject> groups = new ArrayList<>();
                // Groups are listed by name, without their locations; s[2] is the offset and s[3]
                // the limit.
                locationGroups.values().stream().sorted(Comparator.comparing(g -> g.get("name").getAsString()))
                        .forEach(g -> groups.add(locationGroup(g, false)));
                groupPage.addProperty("count", groups.size());
                groupPage.add("groups", page(groups, Integer.parseInt(s[2]), Integer.parseInt(s[3])));
                return groupPage;
            case "data/group":
                return locationGroup(find(locationGroups, s[2], "location group"), true);
            case "data/location":
                // "store" takes the location from the body; any other segment must be a numeric
                // location id.
                return s[2].equals("store") ? storeLocation(JsonParser.parseString(body).getAsJsonObject())
                        : find(locations, Integer.parseInt(s[2]), "location");
            case "data/trail":
                JsonObject trail = new JsonObject();
                // s[3] is a date in MM.dd.yyyy, turned into a count of days before today: a date
                // two days back selects the data file's trail with daysAgo 2, and a future date
                // gives a negative count that matches nothing unless the file has one.
                List<JsonObject> crumbs = trail(Integer.parseInt(s[2]),
                        ChronoUnit.DAYS.between(LocalDate.parse(s[3], DateTimeFormatter.ofPattern("MM.dd.yyyy")), LocalDate.now()));
                trail.addProperty("count", crumbs.size());
                trail.add("breadCrumbs", page(crumbs, Integer.parseInt(s[4]), Integer.parseInt(s[5])));
                return trail;
            case "data/icons":
                return icons(q.get("after"));
            case "communication/send":
                return send(user, JsonParser.parseString(body).getAsJsonObject());
            case "communication/get-new":
                // s[2] is a look-back in seconds: at 1000000 seconds now, 600 gives since =
                // 999400. A message qualifies when it is at least that recent and its id is above
                // s[3] for Asset messages or above s[4] for all others.
                long since = System.currentTimeMillis() / 1000 - Long.parseLong(s[2]);
                int assetId = Integer.parseInt(s[3]);
                int dispatchId = Integer.parseInt(s[4]);
                return list(messages(m -> m.get("timestamp").getAsLong() >= since && m.get("messageId").getAsInt()
                        > (m.get("messageType").getAsString().equals("Asset") ? assetId : dispatchId)));
            case "communication/messages":
                int vehicleId = Integer.parseInt(q.get("vehicleId"));
                List<JsonObject> conversation = messages(m -> m.get("vehicleId").getAsInt() == vehicleId);
                // reversed() applies to the whole chain, so the newest messages come first and, at
                // equal times, the higher id comes first.
                conversation.sort(Comparator.comparing((JsonObject m) -> m.get("timestamp").getAsLong())
                        .thenComparing(m -> m.get("messageId").getAsInt()).reversed());
                return page(conversation, intParam(q, "offset", 0), intParam(q, "limit", conversation.size()));
            case "communication/mark-read":
                int marked = 0;
                // The body is a JSON array of ids, compared as strings. Every id is recorded even
                // if no message matches, and the reply counts only the messages that were matched.
                for (JsonElement id : JsonParser.parseString(body).getAsJsonArray()) {
                    markedRead.add(id.getAsString());
                    for (JsonObject m : messages(m -> m.get("messageId").getAsString().equals(id.getAsString()))) {
                        m.addProperty("viewed", true);
                        marked++;
                    }
                }
                return message(String.valueOf(marked));
            case "communication/canned":
                // The canned messages are returned exactly as they appear in the data file.
                return data.get("cannedMessages");
            case "cameras/status":
                // Each status request also advances the wake-up countdown in powerState.
                return message(String.valueOf(powerState(vehicleOfCamera(Integer.parseInt(s[2])))));
            case "cameras/stream":
                // With a type segment the stream is started or polled; without one the reply is
                // the playlist URL while the stream runs, and an empty message otherwise.
                return s.length > 3 ? startStream(Integer.parseInt(s[2]), Integer.parseInt(s[3]))
                        : message(streamReady(Integer.parseInt(s[2])) ? url() + "/hls/" + s[2] + "/live.m3u8" : "");
            default:
                // cameras/{vehicleId} answers that vehicle's camera list, or an empty array when
                // it has none.
                if (s[0].equals("cameras") && s.length == 2) {
                    JsonObject vehicle = find(vehicles, Integer.parseInt(s[1]), "vehicle");
                    return vehicle.has("cameraStatus") ? vehicle.get("cameraStatus") : new JsonArray();
                }
                throw new Status(404, "no such endpoint: " + method + " " + String.join("/", s));
        }
    }

    private JsonElement login(String name, String passwordMd5) {
        JsonObject user = users.get(name.toLowerCase(Locale.ROOT));
        // The data file keeps plain passwords, while the client sends an MD5 hex digest; hex case
        // does not matter.
        if (user == null || !md5(user.get("password").getAsString()).equalsIgnoreCase(passwordMd5)) {
            throw new Status(401, "wrong user name or password");
        }
        JsonObject reply = new JsonObject();
        // The name is passed as typed; newSession lower-cases it for the lookup and stores the
        // file's spelling.
        reply.addProperty("token", newSession(name));
        return rights(reply, user);
    }

    private static JsonObject rights(JsonObject reply, JsonObject user) {
        reply.add("accessControls", user.get("accessControls"));
        return reply;
    }

    private static boolean hasRight(JsonObject user, int right) {
        // JsonPrimitive equality compares integral numbers by value, so entries must be JSON
        // numbers; a string "54" does not match.
        return user.getAsJsonArray("accessControls").contains(new JsonPrimitive(right));
    }

    private static String md5(String text) {
        try {
            // Signum 1 keeps the digest positive, and %032x restores leading zeros, so the result
            // is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The {"message": text} object is used both for short answers ("0", "1", a URL) and for error
     * replies.
     */
    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    private static JsonArray list(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static JsonArray list(JsonObject item) {
        return list(List.of(item));
    }

    private static JsonArray page(List<JsonObject> items, int offset, int limit) {
        // Offset and limit are clamped to the list: with 10 items, offset 8 and limit 5 give items
        // 8 and 9; offset 20 gives an empty array; a negative offset counts as 0.
        return list(items.subList(Math.min(Math.max(offset, 0), items.size()), Math.min(Math.max(offset, 0) + Math.max(limit, 0), items.size())));
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        // A present but non-numeric value fails to parse, and the request is answered with 400.
        return q.containsKey(name) ? Integer.parseInt(q.get(name)) : fallback;
    }

    private static JsonArray array(JsonObject o, String key) {
        // A missing key gives a new empty array that is not attached to o.
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static <K> JsonObject find(Map<K, JsonObject> map, K key, String what) {
        // containsKey is checked first so that an unknown key is answered with 404 rather than a
        // null further on.
        if (!map.containsKey(key)) {
            throw new Status(404, "no " + what + " " + key);
        }
        return map.get(key);
    }

    // ------------------------------------------------------------------ asset groups, vehicles, drivers

    /** The tree as the app reads it: counts over the subtree, path of ids joined by "|". */
    private JsonObject groupTree(JsonObject user) {
        // The tree is built per user because the pref flag marks that user's preferred group.
        return groupJson(rootGroup, null, preferredId(user));
    }

    private JsonObject groupJson(JsonObject group, JsonObject parent, int preferredId) {
        JsonObject out = new JsonObject();
        int id = group.get("id").getAsInt();
        out.addProperty("id", id);
        out.add("name", group.get("name"));
        out.add("type", group.get("type"));
        // The path joins the ids from the root down, e.g. root 1, child 5 and grandchild 9 give
        // "1|5|9"; it is read from the parent's output object.
        out.addProperty("path", (parent == null ? "" : parent.get("path").getAsString() + "|") + id);
        if (parent != null) {
            // Only the root has no parentId.
            out.add("parentId", parent.get("id"));
        }
        // The counts cover the whole subtree, and an id listed under several descendants is
        // counted once.
        Set<Integer> groupVehicles = members(group, "vehicles");
        out.addProperty("trucks", groupVehicles.size());
        out.addProperty("drivers", members(group, "drivers").size());
        // Counts the distinct facilities of the subtree's vehicles; every vehicle id in the tree
        // must exist in the vehicles map.
        out.addProperty("warehouses", groupVehicles.stream().map(v -> vehicles.get(v).get("facilityId").getAsInt()).distinct().count());
        out.addProperty("folders", array(group, "children").size());
        out.addProperty("pref", id == preferredId ? 1 : 0);
        JsonArray children = new JsonArray();
        for (JsonElement child : array(group, "children")) {
            children.add(groupJson(child.getAsJsonObject(), out, preferredId));
        }
        out.add("children", children);
        return out;
    }

    /**
     * Collects the ids under key from this group and, recursively, from all of its children.
     */
    private static Set<Integer> members(JsonObject group, String key) {
        Set<Integer> ids = new HashSet<>();
        array(group, key).forEach(e -> ids.add(e.getAsInt()));
        array(group, "children").forEach(child -> ids.addAll(members(child.getAsJsonObject(), key)));
        return ids;
    }

    /**
     * A depth-first search that returns the first group with this id, or null. It works on both
     * the data tree and groupJson's output, which share "id" and "children".
     */
    private static JsonObject findGroup(JsonObject group, int id) {
        if (group.get("id").getAsInt() == id) {
            return group;
        }
        for (JsonElement child : array(group, "children")) {
            JsonObject found = findGroup(child.getAsJsonObject(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The saved default group, else the one the data file names, else the root. */
    private int preferredId(JsonObject user) {
        Integer saved = defaultGroups.get(user.get("name").getAsString());
        // A saved default wins over the data file's defaultGroup, which wins over ALL_GROUPS.
        int id = saved != null ? saved : user.has("defaultGroup") ? user.get("defaultGroup").getAsInt() : ALL_GROUPS;
        // An id that is not in the tree, including ALL_GROUPS unless some group has that id, falls
        // back to the root's id.
        return findGroup(rootGroup, id) != null ? id : rootGroup.get("id").getAsInt();
    }

    private JsonObject preferredGroup(JsonObject user) {
        // The search runs over the built tree, so the returned node carries its counts, its
        // children and pref 1.
        return findGroup(groupTree(user), preferredId(user));
    }

    /**
     * The app sends an asset group id in the {facilityid} segment (-1000 = all); a facility id
     * is taken as well.
     */
    private List<JsonObject> vehiclesOf(int groupOrFacility) {
        // A group id wins: if 3 names a group, the vehicles in its subtree are returned; otherwise
        // the vehicles whose facilityId is 3. ALL_GROUPS matches every vehicle either way.
        JsonObject group = findGroup(rootGroup, groupOrFacility);
        Set<Integer> ids = group != null ? members(group, "vehicles") : null;
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject v : vehicles.values()) {
            if (groupOrFacility == ALL_GROUPS || (ids != null ? ids.contains(v.get("vehicleID").getAsInt())
                    : v.get("facilityId").getAsInt() == groupOrFacility)) {
                result.add(v);
            }
        }
        return result;
    }

    private List<JsonObject> driversOf(String assetGroupId) {
        // Without an assetGroupId every driver is listed.
        int id = assetGroupId == null ? ALL_GROUPS : Integer.parseInt(assetGroupId);
        JsonObject group = findGroup(rootGroup, id);
        // An id that names no group, other than ALL_GROUPS, matches no drivers.
        Set<Integer> ids = group != null ? members(group, "drivers") : Set.of();
        List<JsonObject> result = new ArrayList<>();
        drivers.forEach((driverId, driver) -> {
            if (id == ALL_GROUPS || ids.contains(driverId)) {
                result.add(driver);
            }
        });
        result.sort(Comparator.comparing(d -> d.get("name").getAsString()));
        return result;
    }

    private List<JsonObject> trail(int vehicleId, long daysAgo) {
        List<JsonObject> crumbs = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("trails")) {
            JsonObject t = e.getAsJsonObject();
            // Every trail entry for this vehicle and day is appended in file order.
            if (t.get("vehicleID").getAsInt() == vehicleId && t.get("daysAgo").getAsLong() == daysAgo) {
                t.getAsJsonArray("crumbs").forEach(c -> crumbs.add(c.getAsJsonObject()));
            }
        }
        return crumbs;
    }

    /** data/vehicle: the vehicle and today's breadcrumbs after the lastcrumb the app already has. */
    private JsonObject vehicleUpdate(Map<String, String> q) {
        JsonObject vehicle = find(vehicles, Integer.parseInt(q.get("vehicleid")), "vehicle");
        List<JsonObject> crumbs = trail(vehicle.get("vehicleID").getAsInt(), 0);
        JsonObject reply = new JsonObject();
        reply.add("vehicle", vehicle);
        // lastcrumb is used as an offset: with 12 crumbs today and lastcrumb 10, only the last two
        // are sent.
        reply.add("breadCrumbs", page(crumbs, intParam(q, "lastcrumb", 0), crumbs.size()));
        return reply;
    }

    private JsonArray icons(String after) {
        // A client whose after time (in seconds) is earlier than the server start gets the full
        // list; any later or equal time gets an empty array.
        long changed = startedAt / 1000;
        JsonArray result = new JsonArray();
        if (after == null || Long.parseLong(after) < changed) {
            for (JsonElement e : data.getAsJsonArray("customIcons")) {
                JsonObject icon = e.getAsJsonObject().deepCopy();
                // The colour is left out of the reply and used only to draw the PNG.
                icon.remove("color");
                icon.addProperty("download", url() + "/icons/" + icon.get("truckTypeId").getAsInt() + ".png");
                icon.addProperty("altDownload", url() + "/icons/" + icon.get("truckTypeId").getAsInt() + ".png");
                result.add(icon);
            }
        }
        return result;
    }

    /** A square PNG in the icon's colour. */
    private void icon(HttpExchange ex, int truckTypeId) throws IOException {
        for (JsonElement e : data.getAsJsonArray("customIcons")) {
            if (e.getAsJsonObject().get("truckTypeId").getAsInt() == truckTypeId) {
                // A 48 by 48 transparent image with a 40 by 40 filled square, leaving a 4-pixel
                // empty border.
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
                // The colour must be a string that Color.decode accepts; any other value fails the
                // request with 400.
                int rgb = Color.decode(e.getAsJsonObject().get("color").getAsString()).getRGB();
                for (int y = 4; y < 44; y++) {
                    for (int x = 4; x < 44; x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                reply(ex, 200, "image/png", png.toByteArray());
                return;
            }
        }
        throw new Status(404, "no icon " + truckTypeId);
    }

    // ------------------------------------------------------------------ locations

    private JsonObject locationGroup(JsonObject group, boolean withLocations) {
        // Members are found by groupName and sorted by name, and the group is deep-copied, so
        // count and locations never land on the stored group.
        String name = group.get("name").getAsString();
        JsonArray members = new JsonArray();
        locations.values().stream().filter(l -> l.get("groupName").getAsString().equals(name))
                .sorted(Comparator.comparing(l -> l.get("name").getAsString())).forEach(members::add);
        JsonObject out = group.deepCopy();
        out.addProperty("count", members.size());
        if (withLocations) {
            out.add("locations", members);
        }
        return out;
    }

    /** Stores a new (locationId -1 or missing) or changed location; returns its id. */
    private JsonElement storeLocation(JsonObject body) {
        JsonObject location = new JsonObject();
        // Only LOCATION_KEYS are copied; pointIds are then rebuilt below.
        LOCATION_KEYS.stream().filter(body::has).forEach(key -> location.add(key, body.get(key)));
        // A missing, zero or negative id takes the next free id; a positive id must belong to a
        // stored location and replaces it.
        int id = location.has("locationId") ? location.get("locationId").getAsInt() : -1;
        if (id <= 0) {
            id = nextLocationId++;
        } else if (!locations.containsKey(id)) {
            throw new Status(404, "no location " + id);
        }
        location.addProperty("locationId", id);
        // A body without groupName fails here with 400, and a blank one gets a 400 Status.
        String groupName = location.get("groupName").getAsString();
        if (groupName.isBlank()) {
            throw new Status(400, "a location needs a group");
        }
        JsonArray points = new JsonArray();
        for (JsonElement e : array(location, "locationPoints")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject point = new JsonObject();
            point.add("lat", p.get("lat"));
            point.add("lon", p.get("lon"));
            // A point keeps a positive pointId it already has; otherwise it gets the next free
            // one.
            point.addProperty("pointId", p.has("pointId") && p.get("pointId").getAsLong() > 0 ? p.get("pointId").getAsLong() : nextPointId++);
            points.add(point);
        }
        location.add("locationPoints", points);
        // A group named for the first time is created with type 0 and no other fields.
        locationGroups.computeIfAbsent(groupName, name -> {
            JsonObject group = new JsonObject();
            group.addProperty("name", name);
            group.addProperty("type", 0);
            return group;
        });
        locations.put(id, location);
        // The record is a deep copy, so later changes to the live location do not alter what tests
        // read.
        storedLocations.add(location.deepCopy());
        return new JsonPrimitive(id);
    }

    // ------------------------------------------------------------------ messages

    private List<JsonObject> messages(Predicate<JsonObject> filter) {
        List<JsonObject> result = new ArrayList<>();
        // The list holds the stored objects themselves, so changes made through it (as mark-read
        // does) persist.
        messages.stream().filter(filter).forEach(result::add);
        return result;
    }

    /** Stores a message under a new id; the conversation's driver is the vehicle's driver. */
    private JsonObject addMessage(JsonObject m, String userName, long timestamp) {
        // A message without vehicleId is stored with vehicle 0, which gets an empty vehicleName
        // unless a vehicle has id 0.
        int vehicleId = m.has("vehicleId") ? m.get("vehicleId").getAsInt() : 0;
        JsonObject vehicle = vehicles.get(vehicleId);
        int userId = m.has("userId") ? m.get("userId").getAsInt() : 0;
        JsonObject stored = new JsonObject();
        stored.addProperty("messageId", nextMessageId++);
        stored.addProperty("messageType", m.get("messageType").getAsString());
        stored.addProperty("message", m.get("message").getAsString());
        stored.addProperty("vehicleId", vehicleId);
        stored.addProperty("vehicleName", vehicle != null ? vehicle.get("vehicleName").getAsString() : "");
        // A non-zero userId is used as the driverId; otherwise the vehicle's driverID is used, or
        // 0 when there is no vehicle.
        stored.addProperty("driverId", userId != 0 || vehicle == null ? userId : vehicle.get("driverID").getAsInt());
        stored.addProperty("userName", userName);
        stored.addProperty("priority", m.has("priority") && m.get("priority").getAsBoolean());
        stored.addProperty("timestamp", timestamp);
        // The seconds are turned back into milliseconds and printed in the JVM's default time
        // zone.
        stored.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp * 1000)));
        stored.addProperty("sent", true);
        stored.addProperty("viewed", false);
        messages.add(stored);
        return stored;
    }

    /** communication/send: "1" when stored, "0" for a vehicle the server does not know. */
    private JsonObject send(JsonObject user, JsonObject body) {
        int vehicleId = body.has("vehicleId") ? body.get("vehicleId").getAsInt() : 0;
        // && binds tighter than ||: a missing or 0 vehicleId is accepted, an unknown non-zero one
        // is refused, and a body without "message" is always refused.
        if (vehicleId != 0 && !vehicles.containsKey(vehicleId) || !body.has("message")) {
            return message("0");
        }
        if (!body.has("messageType")) {
            // The default type is written into the caller's body object before it is stored.
            body.addProperty("messageType", "Dispatch");
        }
        // A missing or blank userName is replaced by the signed-in user's name.
        String userName = body.has("userName") && !body.get("userName").getAsString().isBlank()
                ? body.get("userName").getAsString() : user.get("name").getAsString();
        sentMessages.add(addMessage(body, userName, System.currentTimeMillis() / 1000).deepCopy());
        return message("1");
    }

    // ------------------------------------------------------------------ cameras

    private JsonObject vehicleOfCamera(int cameraId) {
        // A linear scan that returns the first vehicle listing this camera id.
        for (JsonObject v : vehicles.values()) {
            for (JsonElement c : array(v, "cameraStatus")) {
                if (c.getAsJsonObject().get("cameraId").getAsInt() == cameraId) {
                    return v;
                }
            }
        }
        throw new Status(404, "no camera " + cameraId);
    }

    private JsonObject camera(int cameraId) {
        for (JsonElement c : array(vehicleOfCamera(cameraId), "cameraStatus")) {
            if (c.getAsJsonObject().get("cameraId").getAsInt() == cameraId) {
                return c.getAsJsonObject();
            }
        }
        throw new Status(404, "no camera " + cameraId);
    }

    private int setting(String name) {
        // The data file's "cameras" object must hold this setting, or the request fails with 400.
        return data.getAsJsonObject("cameras").get(name).getAsInt();
    }

    /**
     * The vehicle's power state (PowerState codes: 0 normal, 1 sleep, 2 off). A waking vehicle
     * answers "sleep" for the data file's wakePolls status polls, then turns normal.
     */
    private int powerState(JsonObject vehicle) {
        int vehicleId = vehicle.get("vehicleID").getAsInt();
        // For example, with wakePolls 2 the first two status polls answer 1 (sleep) while the
        // count drops to 0, and the third poll removes the entry, sets camStatus 0 and answers 0.
        Integer left = waking.get(vehicleId);
        if (left != null && left > 0) {
            waking.put(vehicleId, left - 1);
        } else if (left != null) {
            waking.remove(vehicleId);
            vehicle.addProperty("camStatus", 0);
        }
        return vehicle.get("camStatus").getAsInt();
    }

    /** data/vehicle/wakeupvehicle, answered with SendStatus codes: 1 sent, 0 not sent, -1 error, -2 no access. */
    private JsonElement wakeUp(JsonObject user, int vehicleId) {
        JsonObject vehicle = vehicles.get(vehicleId);
        // A user whose accessControls lack 54 gets -2 before the vehicle is even looked at.
        if (!hasRight(user, 54)) {
            return new JsonPrimitive(-2);
        } else if (vehicle == null || !vehicle.get("cam").getAsBoolean()) {
            return new JsonPrimitive(-1);
        } else if (vehicle.get("camStatus").getAsInt() == 1) {
            // Only a sleeping vehicle starts a countdown, and putIfAbsent keeps a running one, so
            // repeated wake-ups do not restart it.
            waking.putIfAbsent(vehicleId, setting("wakePolls"));
        }
        // A vehicle in state 0 or 1 reports 1 (sent) and one in state 2 reports 0; camStatus is
        // still unchanged at this point.
        return new JsonPrimitive(vehicle.get("camStatus").getAsInt() <= 1 ? 1 : 0);
    }

    /**
     * cameras/stream/{camId}/{type} (0 new, 1 extend, 2 resurrect): a stream starts on a normal
     * vehicle and answers "0" for the data file's streamPolls requests, then "1" (ready) for the
     * camera's duration in seconds; an extend restarts that duration.
     */
    private JsonObject startStream(int cameraId, int type) {
        JsonObject camera = camera(cameraId);
        // A vehicle that is not in state 0 answers "0" without creating a stream or spending a
        // poll.
        if (vehicleOfCamera(cameraId).get("camStatus").getAsInt() != 0) {
            return message("0");
        }
        Stream stream = streams.get(cameraId);
        // A new stream replaces one that has ended; a stream still counting its polls (endsAt 0)
        // is kept.
        if (stream == null || stream.endsAt > 0 && System.currentTimeMillis() > stream.endsAt) {
            stream = new Stream(setting("streamPolls"));
            streams.put(cameraId, stream);
        }
        // With streamPolls 2, the first two calls answer "0" and the third sets the end time and
        // answers "1".
        if (stream.left > 0) {
            stream.left--;
            return message("0");
        }
        // The end is set on the first ready answer or on an extend (type 1); types 0 and 2 leave a
        // running stream's end unchanged. A duration of 60 gives now + 60000 ms.
        if (stream.endsAt == 0 || type == 1) {
            stream.endsAt = System.currentTimeMillis() + camera.get("duration").getAsLong() * 1000;
        }
        return message("1");
    }

    private boolean streamReady(int cameraId) {
        Stream stream = streams.get(cameraId);
        // Ready only between the first "1" answer and the end time.
        return stream != null && stream.endsAt > 0 && System.currentTimeMillis() <= stream.endsAt;
    }

    /** /hls/{camId}/live.m3u8 and its segments: a short HLS playlist of empty MPEG-TS segments. */
    private void hls(HttpExchange ex, String[] s) throws IOException {
        // "/hls/7/live.m3u8" splits into "", "hls", "7" and "live.m3u8", hence the length of 4.
        if (s.length != 4 || !streamReady(Integer.parseInt(s[2]))) {
            throw new Status(404, "no stream");
        }
        if (s[3].equals("live.m3u8")) {
            // Three 2-second segments followed by EXT-X-ENDLIST make a fixed playlist; its
            // relative segment names resolve under the same /hls/{camId}/ path.
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) {
                playlist.append("#EXTINF:2.0,\nsegment").append(i).append(".ts\n");
            }
            reply(ex, 200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString());
        } else {
            // Eight 188-byte transport stream packets; any file name other than the playlist gets
            // the same bytes.
            byte[] ts = new byte[188 * 8];
            for (int i = 0; i < ts.length; i += 188) {
                ts[i] = 0x47;            // sync byte
                ts[i + 1] = 0x1F;        // PID 0x1FFF: null packet
                ts[i + 2] = (byte) 0xFF;
                // Adaptation field control 01 (payload only) with continuity counter 0; the
                // payload bytes stay zero.
                ts[i + 3] = 0x10;
            }
            reply(ex, 200, "video/mp2t", ts);
        }
    }

    // ------------------------------------------------------------------ URL shortener, sign-in page

    private String shorten(String longUrl) {
        if (longUrl == null || longUrl.isBlank()) {
            throw new Status(400, "no url");
        }
        // The same long URL always gets back the short URL it was first given.
        for (Map.Entry<String, String> e : shortUrls.entrySet()) {
            if (e.getValue().equals(longUrl)) {
                return e.getKey();
            }
        }
        // Short codes count up in base 36: the first URL gets "1", the tenth "a" and the
        // thirty-sixth "10".
        String shortUrl = url() + "/s/" + Integer.toString(shortUrls.size() + 1, 36);
        shortUrls.put(shortUrl, longUrl);
        return shortUrl;
    }

    /** GET: the form. POST: a known user and password get the session cookies, others /error. */
    private void signIn(HttpExchange ex, Map<String, String> query, String body) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            // The ampersand is replaced first, so the entities added afterwards are not escaped a
            // second time.
            String hint = query.getOrDefault("login_hint", "").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            page(ex, "Sign in", "<form method=\"post\" action=\"/login\">"
                    + "<p><label>User <input name=\"username\" value=\"" + hint + "\"></label></p>"
                    + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                    + "<p><button type=\"submit\">Sign in</button></p></form>");
            return;
        }
        Map<String, String> fields = form(body);
        // The user name is trimmed and lower-cased, while the password is compared as plain text
        // and exactly, unlike login/user's MD5.
        JsonObject user = users.get(fields.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT));
        if (user == null || !user.get("password").getAsString().equals(fields.get("password"))) {
            // A 303 makes the browser fetch /error with GET.
            ex.getResponseHeaders().add("Location", "/error");
            reply(ex, 303, "text/plain", "");
            return;
        }
        String name = user.get("name").getAsString();
        // MTOKEN and MUID must each be followed by "; " in the cookie header (LoginActivity's
        // patterns), so JSESSIONID is set last.
        ex.getResponseHeaders().add("Set-Cookie", "MTOKEN=" + newSession(name) + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "MUID=" + name + "; Path=/");
        // The JSESSIONID value is random and the server never reads it back.
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        page(ex, "Signed in", "<p>Signed in as " + name + ".</p>");
    }

    private static void page(HttpExchange ex, String title, String content) throws IOException {
        reply(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>");
    }
}
