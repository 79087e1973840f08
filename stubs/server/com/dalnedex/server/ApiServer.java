/*
 * Stand-in for the marketplace app's REST server (Constant.base), written from the contract
 * the app's code expects. In-memory store, JDK HttpServer on 127.0.0.1, test scope only.
 * PayPal is billing: nothing is ever paid over HTTP; only a test's own markPaid(id) call pays.
 */
package com.dalnedex.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All state lives in the public maps below, keyed by each record's _id (images by "id"). Every API
 * handler runs inside dispatch under this instance's lock, so handlers never race one another even
 * though HTTP exchanges arrive on many threads.
 */
public class ApiServer {
    /**
     * Set once by start and then shared; later start calls return it with whatever data it already
     * holds.
     */
    private static ApiServer instance;
    /**
     * Fixed-width, zero-padded UTC text, so comparing two such strings as text gives the same
     * order as comparing their times; POST products relies on this to test subscribeTo against
     * now().
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * One day in milliseconds, 86,400,000; the long literal keeps products such as packageDuration
     * * DAY in long arithmetic, so they do not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final List<String> STATUSES = Arrays.asList("pending", "shipping", "cancelled", "refunded", "finished");

    /**
     * LinkedHashMap keeps insertion order, which newest() reverses to list the most recent records
     * first; POST messages removes and re-inserts a group to move it to the end of this order.
     */
    public final Map<String, JSONObject> users = new LinkedHashMap<>(), products = new LinkedHashMap<>(),
            images = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), transactions = new LinkedHashMap<>(),
            notifications = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), messages = new LinkedHashMap<>(),
            tickets = new LinkedHashMap<>(), reviews = new LinkedHashMap<>(), devices = new LinkedHashMap<>();
    /**
     * passwords maps a user id to a password and holds entries only for accounts created through
     * POST users; tokens maps a bearer token to a user id, and userForToken ignores the expiredAt
     * that login reports.
     */
    public final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>();
    /**
     * Keyed by the generated file name that saveFile puts into the URL; serve looks files up by
     * the path after "/uploads/".
     */
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * Read from seed.json in the constructor and left untouched by reset; a key missing from the
     * seed leaves the field null, and routes that use it then fail with a 500.
     */
    public final JSONArray categories, packages;
    public final JSONObject config;

    private final HttpServer http;
    private final SocketServer socket;
    /**
     * Base URL including the port the OS assigned, ending in a slash; saveFile and newTransaction
     * build absolute links from it.
     */
    private final String root;
    /**
     * Each entry is {method, path segments, handler}; dispatch tries them in the order routes()
     * registered them.
     */
    private final List<Object[]> routes = new ArrayList<>();
    /**
     * Counter behind newId; only touched from handlers that run under the lock, and reset does not
     * rewind it.
     */
    private long seq;

    /**
     * Builds the server on a separate daemon thread and blocks on FutureTask.get until the
     * constructor finishes; a constructor exception reaches here wrapped and is rethrown as
     * IllegalStateException. Being synchronized, concurrent first calls still create just one
     * instance.
     */
    public static synchronized ApiServer start() {
        if (instance == null) {
            FutureTask<ApiServer> task = new FutureTask<>(ApiServer::new);
            Thread t = new Thread(task, "stub-server-start");
            t.setDaemon(true);
            t.start();
            try {
                instance = task.get();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return instance;
    }

    /**
     * Order matters: the seed must be loaded first because the final fields are set there, routes
     * must be registered before the server starts taking requests, and root can only be computed
     * after start, once the bound port is known.
     */
    private ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json is not on the class path");
            JSONObject seed = parse(new String(in.readAllBytes(), UTF_8));
            categories = seed.optJSONArray("categories");
            packages = seed.optJSONArray("packages");
            config = seed.optJSONObject("config");
        }
        routes();
        // Port 0 lets the OS pick a free port, and backlog 0 means the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Daemon threads, so open handler threads never keep the JVM alive; each exchange may run
        // on its own thread, but the API work itself is serialized by the lock in serve.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        // A single context on "/" sends every path to serve, which splits the traffic into
        // uploads, the pay page and /api/v1/.
        http.createContext("/", this::serve);
        http.start();
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        socket = new SocketServer(this);
    }

    public String getBase() { return root + "api/v1/"; }

    /**
     * Unlike getBase, this URL has no trailing slash and points at the socket server's own port.
     */
    public String getBaseSocket() { return "http://127.0.0.1:" + socket.port; }

    /** True once a socket of this user has sent context "login" (joined the user's room). */
    public boolean isOnline(String userId) { return socket.online(userId); }

    /** Clears everything the app created; the seed (categories, config, packages) stays. */
    public synchronized void reset() {
        // Clears the store maps only; seq keeps counting, so ids created after a reset never
        // repeat earlier ones.
        for (Map<String, ?> m : Arrays.asList(users, products, images, orders, transactions, notifications, groups,
                messages, tickets, reviews, devices, passwords, tokens, files)) m.clear();
    }

    /**
     * Matches case-insensitively against the trimmed argument and returns the first user in
     * insertion order; stored emails are compared as they were saved.
     */
    public synchronized JSONObject userByEmail(String email) {
        for (JSONObject u : users.values()) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /**
     * A null token, an unknown token or a token whose user has been removed all give null.
     */
    public synchronized JSONObject userForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** The only way anything gets paid: a test's own call pays a transaction (or a PayPal order by its id) and applies its effect. */
    public synchronized JSONObject markPaid(String transactionId) {
        // Accepts either a transaction id or an order id; an order found by id is resolved through
        // its transactionId, and a cash-on-delivery order has an empty transactionId, so that
        // lookup ends in the exception below.
        JSONObject tx = transactions.get(transactionId);
        if (tx == null && orders.containsKey(transactionId)) tx = transactions.get(orders.get(transactionId).optString("transactionId"));
        if (tx == null) throw new IllegalArgumentException("no transaction " + transactionId);
        // Returning early makes repeated calls harmless: a second markPaid does not extend a
        // subscription or featuring period again.
        if (tx.optString("status").equals("completed")) return tx;
        set(tx, "status", "completed", "updatedAt", now());
        // The end of the paid period is now plus packageDuration days; for example, 30 days gives
        // 30 * 86,400,000 = 2,592,000,000 ms ahead. Order transactions have a duration of 0, and
        // that branch does not use the value.
        String until = iso(System.currentTimeMillis() + tx.optInt("packageDuration") * DAY);
        String type = tx.optString("type");
        JSONObject target;
        // If the target user, product or order no longer exists, the transaction still ends up
        // completed, but no effect is applied.
        if (type.equals("subscription") && (target = users.get(tx.optString("userId"))) != null) {
            set(target, "isSubscribing", true, "subscribeTo", until);
        } else if (type.equals("featuredProduct") && (target = products.get(tx.optString("productId"))) != null) {
            set(target, "isFeatured", true, "featuredTo", until);
        } else if (type.equals("order") && (target = orders.get(tx.optString("orderId"))) != null) {
            set(target, "paid", true, "updatedAt", now());
        }
        return tx;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    interface Handler { Object handle(Req r) throws Exception; }

    /**
     * Thrown by handlers to choose the HTTP status; serve catches it and answers with msg(message)
     * as JSON.
     */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /**
     * One per request; dispatch fills args with the segments that matched "*", and user is null
     * unless a valid bearer token was sent.
     */
    static class Req {
        String method;
        List<String> args = new ArrayList<>();
        Map<String, String> query;
        byte[] body;
        Headers headers;
        JSONObject user, json;

        String arg(int i) { return args.get(i); }
        /**
         * A missing parameter reads as "", so handlers test isEmpty and num falls back to its
         * default.
         */
        String q(String k) { return query.getOrDefault(k, ""); }
        /**
         * Handlers that call me or myId are the authenticated routes; the anonymous caller gets
         * 401 only when this is reached, after any earlier 404 checks in the handler.
         */
        JSONObject me() {
            if (user == null) throw new Fail(401, "Unauthorized");
            return user;
        }
        String myId() { return me().optString("_id"); }
        /**
         * Parsed once and cached; an empty body reads as {}, and a body that is not a JSON object
         * becomes a 400.
         */
        JSONObject json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? new JSONObject() : parse(new String(body, UTF_8));
                } catch (Exception e) {
                    throw new Fail(400, "Invalid JSON body");
                }
            }
            return json;
        }
        /**
         * Missing or JSON null becomes "", and anything else becomes trimmed text, so a number 5
         * reads as "5".
         */
        String str(String k) { return ApiServer.str(json(), k); }
    }

    private void on(String method, String pattern, Handler h) { routes.add(new Object[]{method, pattern.split("/"), h}); }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/uploads/") && ex.getRequestMethod().equals("GET")) {
                byte[] data;
                // The map is read under the lock because upload handlers may be writing to it from
                // another thread at the same time.
                synchronized (this) { data = files.get(path.substring(9)); }
                if (data == null) throw new Fail(404, "Not found");
                // Served as JPEG whatever the bytes are, since uploads are saved with a .jpg name.
                send(ex, 200, "image/jpeg", data);
                return;
            }
            if (path.equals("/paypal/pay") && ex.getRequestMethod().equals("GET")) {
                // Only renders a page; nothing changes state, so payment over HTTP is impossible
                // and markPaid remains the sole way to pay.
                send(ex, 200, "text/html; charset=utf-8", payPage(query.getOrDefault("tx", "")).getBytes(UTF_8));
                return;
            }
            if (!path.startsWith("/api/v1/")) throw new Fail(404, "Not found");
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.query = query;
            r.headers = ex.getRequestHeaders();
            r.body = ex.getRequestBody().readAllBytes();
            String auth = r.headers.getFirst("Authorization");
            // The "Bearer " prefix is case-sensitive; any other header or an unknown token leaves
            // the request anonymous instead of rejecting it here.
            r.user = auth != null && auth.startsWith("Bearer ") ? userForToken(auth.substring(7).trim()) : null;
            // Strips the 8-character "/api/v1/" prefix and trailing slashes before splitting:
            // "/api/v1/products/abc/images/" becomes ["products", "abc", "images"].
            String[] segs = path.substring(8).replaceAll("/+$", "").split("/");
            // Decoding happens after the split, so an encoded slash such as "%2F" stays inside one
            // segment.
            for (int i = 0; i < segs.length; i++) segs[i] = decode(segs[i]);
            // Every handler runs under the instance lock, which serializes API requests and also
            // guards the maps against readers such as payPage.
            synchronized (this) { out = dispatch(r, segs); }
        } catch (Fail f) {
            status = f.status;
            out = msg(f.getMessage());
        } catch (Exception e) {
            status = 500;
            out = msg(e.toString());
        }
        // Error bodies use the same JSON shape as success bodies; a handler's JSONArray is
        // serialized the same way through toString.
        send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
    }

    private Object dispatch(Req r, String[] segs) throws Exception {
        for (Object[] route : routes) {
            String[] pat = (String[]) route[1];
            if (!route[0].equals(r.method) || pat.length != segs.length) continue;
            // Cleared for each candidate route, because an earlier partial match may already have
            // added captured segments.
            r.args.clear();
            boolean match = true;
            for (int i = 0; i < pat.length && match; i++) {
                if (pat[i].equals("*")) r.args.add(segs[i]);
                else match = pat[i].equals(segs[i]);
            }
            if (match) return ((Handler) route[2]).handle(r);
        }
        throw new Fail(404, "Not found");
    }

    /**
     * A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body of unknown
     * length.
     */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /**
     * A pair without '=' maps to "", and a repeated key keeps its last value.
     */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(decode(pair), "");
            else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            // "+" is escaped first so that it stays a literal plus rather than becoming a space:
            // "a+b" stays "a+b", while "a%20b" becomes "a b". A malformed escape such as "%zz" is
            // returned undecoded.
            return URLDecoder.decode(s.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Returns the bytes of the multipart part whose headers contain name="file", or null when the
     * Content-Type has no boundary, the body is malformed, or no such part exists. The boundary
     * value ends at the first ";" and has its quotes removed.
     */
    private static byte[] filePart(Req r) {
        String ct = r.headers.getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = r.body, delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        // The first boundary has no CRLF in front of it, so the search uses the delimiter without
        // its first two bytes. With boundary "XY", delim is "\r\n--XY" (6 bytes), "--XY" is found
        // at 0, and headStart 6 lands just after the "--XY\r\n" line.
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int headStart = pos + delim.length, headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), headStart);
            if (headEnd < 0) return null;
            // A part's content ends right before the next "\r\n--boundary"; the closing
            // "--boundary--" has no header block after it, so the search ends there.
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) return null;
            if (new String(body, headStart, headEnd - headStart, ISO_8859_1).contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headEnd + 4, next);
            }
            // next points at the CRLF of the next delimiter; skipping 2 bytes puts pos on
            // "--boundary", so adding delim.length again skips that line and its CRLF.
            pos = next + 2;
        }
        return null;
    }

    /**
     * Plain byte-by-byte search; returns the first index at or after from, or -1. An empty needle
     * matches at from.
     */
    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private String payPage(String tx) {
        JSONObject t;
        synchronized (this) { t = transactions.get(tx); }
        // Shows the amount with the seed's currencySymbol in front; an unknown id gives "Unknown
        // payment".
        String what = t == null ? "Unknown payment" : "PayPal payment of " + config.optString("currencySymbol") + t.optString("amount");
        return "<html><body><h2>" + what + "</h2><p>Payment pending. This stand-in never takes a payment.</p></body></html>";
    }

    // ---------------------------------------------------------------- helpers

    static String iso(long millis) { return ISO.format(Instant.ofEpochMilli(millis)); }

    static String now() { return iso(System.currentTimeMillis()); }

    /**
     * 8 hex digits of epoch seconds, then 16 hex digits of the counter, 24 characters in all; with
     * seq 1 the last 16 characters are "0000000000000001". Ids are unique within the instance, and
     * ids from a later second sort later.
     */
    private String newId() { return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++seq); }

    /** org.json's put() throws a checked exception on Android; this sets key/value pairs without it. */
    static JSONObject set(JSONObject o, Object... keyValues) {
        try {
            // Arguments alternate key, value, and each key must be a String; with org.json, a null
            // value removes the key instead of storing it.
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
            return o;
        } catch (JSONException e) {
            // Turns an org.json rejection, such as a non-finite number, into an unchecked
            // exception that serve answers with 500.
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject obj(Object... keyValues) { return set(new JSONObject(), keyValues); }

    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The same text goes under both "message" and "msg".
     */
    static JSONObject msg(String text) { return obj("message", text, "msg", text); }

    /**
     * The isNull check matters because optString on a JSON null gives the text "null", not "".
     */
    static String str(JSONObject o, String k) { return o.isNull(k) ? "" : o.optString(k).trim(); }

    static double num(String s, double def) {
        try {
            // Blank or unparsable text gives def: " 12.5 " gives 12.5, and "abc" gives def.
            return s.trim().isEmpty() ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static <T> T found(T o, String what) {
        // Turns a missing record into a 404 whose message is, for example, "Product not found".
        if (o == null) throw new Fail(404, what + " not found");
        return o;
    }

    private JSONObject brief(String userId) {
        JSONObject u = users.get(userId);
        // A user who no longer exists still gets an entry with the id, an empty name and an empty
        // avatar URL.
        return obj("_id", userId, "name", u == null ? "" : u.optString("name"), "avatarUrl", u == null ? "" : u.optString("avatarUrl"));
    }

    private static List<JSONObject> newest(Map<String, JSONObject> map, Predicate<JSONObject> p) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : map.values()) if (p.test(o)) list.add(o);
        // Reversing insertion order puts the newest records first, because records are inserted as
        // they are created.
        Collections.reverse(list);
        return list;
    }

    private static JSONObject page(List<JSONObject> list, Req r) {
        // page starts at 1, and take defaults to 10 when it is missing, unparsable or not
        // positive.
        int page = Math.max(1, (int) num(r.q("page"), 1)), take = (int) num(r.q("take"), 10);
        if (take <= 0) take = 10;
        JSONArray items = new JSONArray();
        // With 25 items, page 3 and take 10, indexes 20 to 24 give 5 items; page 4 starts at 30
        // and gives none, while count stays 25 either way.
        for (int i = (page - 1) * take; i < Math.min(list.size(), page * take); i++) items.put(list.get(i));
        return obj("count", list.size(), "items", items);
    }

    /**
     * Only stores the record for GET notifications; nothing is pushed over the socket here.
     */
    private void notify(String userId, String event, String text, JSONObject meta) {
        String id = newId(), at = now();
        notifications.put(id, obj("_id", id, "userId", userId, "event", event, "text", text, "meta", meta, "read", false,
                "createdAt", at, "updatedAt", at));
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        // Linear scan that returns the first element whose key equals value as text, or null.
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString(key).equals(value)) return list.optJSONObject(i);
        return null;
    }

    private String saveFile(byte[] data) {
        // The name is newId() + ".jpg", and the returned absolute URL is what serve's "/uploads/"
        // branch resolves by that name.
        String name = newId() + ".jpg";
        files.put(name, data);
        return root + "uploads/" + name;
    }

    private JSONObject login(JSONObject u) {
        // Every login adds a fresh random token, and earlier tokens of the same user keep working.
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.optString("_id"));
        return obj("token", token, "expiredAt", iso(System.currentTimeMillis() + 365 * DAY));
    }

    private JSONObject newUser(String name, String email, String phone, String provider) {
        String id = newId(), at = now();
        // Stores no password; POST users adds one afterwards, while social accounts never get one.
        JSONObject u = obj("_id", id, "name", name, "email", email, "avatarUrl", "", "phoneNumber", phone, "address", "",
                "paypalId", "", "isSubscribing", false, "subscribeTo", "", "reviewRateAvg", 0, "provider", provider,
                "createdAt", at, "updatedAt", at);
        users.put(id, u);
        return u;
    }

    private JSONObject productView(JSONObject p) {
        JSONObject c = find(categories, "id", p.optString("categoryId"));
        // Writes owner and category into the stored product itself, since set returns the same
        // object; they are rebuilt on every view, and the category name is "" if the category has
        // gone.
        return set(p, "owner", brief(p.optString("ownerId")),
                "category", obj("id", p.optString("categoryId"), "name", c == null ? "" : c.optString("name")));
    }

    private JSONObject ownProduct(Req r) {
        // Checks existence before ownership, so a missing product answers 404 even for an
        // anonymous caller, and an existing one answers 401 or 403.
        JSONObject p = found(products.get(r.arg(0)), "Product");
        if (!p.optString("ownerId").equals(r.myId())) throw new Fail(403, "You are not the owner of this product");
        return p;
    }

    /**
     * On create every listed field is set, with a missing key becoming ""; on update only keys
     * present in the body change. Fields are assigned before validation, so a failure can leave p
     * half-updated, which is why PUT runs this method on a copy first.
     */
    private void applyProduct(JSONObject p, JSONObject b, boolean create) {
        for (String k : new String[]{"name", "description", "phoneNumber", "productCondition", "address", "city",
                "cityCode", "state", "stateCode", "country", "countryCode", "zipCode", "categoryId"}) {
            if (create || b.has(k)) set(p, k, str(b, k));
        }
        if (p.optString("name").isEmpty()) throw new Fail(400, "Product name is required");
        if (find(categories, "id", p.optString("categoryId")) == null) throw new Fail(400, "Category is required");
        if (create || b.has("price")) set(p, "price", b.optDouble("price", 0));
        if (create || b.has("discountPrice")) set(p, "discountPrice", b.optDouble("discountPrice", 0));
        if (create || b.has("discount")) set(p, "discount", b.optBoolean("discount", false));
        if (create || b.has("stockQuantity")) set(p, "stockQuantity", b.optInt("stockQuantity", 0));
        if (create || b.has("isActive")) set(p, "isActive", b.optBoolean("isActive", true));
        if (create || b.has("attributes")) set(p, "attributes", b.optJSONObject("attributes") == null ? new JSONObject() : b.optJSONObject("attributes"));
        // Stored as two numbers; search reads index 1 as latitude and index 0 as longitude. A
        // product created without a location gets [0.0, 0.0].
        JSONArray loc = b.optJSONArray("location");
        if (loc != null || create) {
            set(p, "location", new JSONArray(Arrays.asList(loc == null ? 0.0 : loc.optDouble(0, 0), loc == null ? 0.0 : loc.optDouble(1, 0))));
        }
        // Checked after assignment: on create p is not stored yet, and on update the copy in PUT
        // catches the failure first.
        if (p.optDouble("price") < 0) throw new Fail(400, "Price must not be negative");
        set(p, "updatedAt", now());
    }

    /**
     * The main image is the oldest remaining image of the product in insertion order, or "" once
     * none is left.
     */
    private void updateMainImage(String productId) {
        String url = "";
        for (JSONObject img : images.values()) {
            if (img.optString("productId").equals(productId)) {
                url = img.optString("url");
                break;
            }
        }
        if (products.containsKey(productId)) set(products.get(productId), "mainImageUrl", url);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine distance with an Earth radius of 6371 km: two points 1 degree of latitude
        // apart on the same meridian give about 6371 * π / 180 ≈ 111.19 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject orderView(JSONObject o) {
        // Like productView, this adds user and seller summaries to the stored order itself.
        return set(o, "user", brief(o.optString("userId")), "seller", brief(o.optString("sellerId")));
    }

    private JSONObject myOrder(Req r) {
        // Only the buyer or the seller may see or change the order; a missing order answers 404
        // before the caller is checked.
        JSONObject o = found(orders.get(r.arg(0)), "Order");
        String me = r.myId();
        if (!o.optString("userId").equals(me) && !o.optString("sellerId").equals(me)) throw new Fail(403, "Forbidden");
        return o;
    }

    /**
     * Any order between the two counts, whatever its status or payment state.
     */
    private boolean hasOrder(String buyer, String seller) {
        for (JSONObject o : orders.values()) {
            if (o.optString("userId").equals(buyer) && o.optString("sellerId").equals(seller)) return true;
        }
        return false;
    }

    private JSONObject newTransaction(String userId, String type, double amount) {
        String id = newId(), at = now();
        // Starts pending, with a paymentLink to this server's pay page; callers fill in the
        // package, product or order fields afterwards.
        JSONObject t = obj("_id", id, "userId", userId, "type", type, "packageId", "", "packageName", "", "packageDuration", 0,
                "amount", amount, "productId", "", "orderId", "", "paymentMethod", "paypal", "status", "pending",
                "paymentLink", root + "paypal/pay?tx=" + id, "createdAt", at, "updatedAt", at);
        transactions.put(id, t);
        return t;
    }

    /**
     * Assumes the group has a userIds array, as POST messages/groups always creates one.
     */
    private static boolean member(JSONObject g, String userId) {
        JSONArray ids = g.optJSONArray("userIds");
        for (int i = 0; i < ids.length(); i++) if (ids.optString(i).equals(userId)) return true;
        return false;
    }

    private JSONObject groupView(JSONObject g) {
        JSONArray ids = g.optJSONArray("userIds"), us = new JSONArray();
        // Member summaries are rebuilt on each view, so name and avatar changes show up.
        for (int i = 0; i < ids.length(); i++) us.put(brief(ids.optString(i)));
        return set(g, "users", us);
    }

    private JSONObject myGroup(String groupId, String me) {
        JSONObject g = found(groups.get(groupId), "Group");
        if (!member(g, me)) throw new Fail(403, "You are not a member of this group");
        return g;
    }

    /**
     * Recursively turns JSON objects and arrays into LinkedHashMaps and Lists, with
     * JSONObject.NULL mapped to Java null, for socket.send.
     */
    static Object plain(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(((JSONObject) v).opt(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(plain(((JSONArray) v).opt(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    // ---------------------------------------------------------------- routes (literal paths before {id} ones)

    private void routes() {
        on("POST", "users", r -> {
            // Name and email are trimmed, but the password is taken exactly as sent.
            String name = r.str("name"), email = r.str("email"), password = r.json().optString("password", "");
            if (name.isEmpty() || !email.contains("@") || password.isEmpty()) throw new Fail(400, "Name, a valid email and a password are required");
            if (userByEmail(email) != null) throw new Fail(409, "Email already exists");
            JSONObject u = newUser(name, email, r.str("phoneNumber"), "local");
            passwords.put(u.optString("_id"), password);
            // Signing up does not log in; the client still has to call auth/local for a token.
            return u;
        });
        on("POST", "auth/local", r -> {
            JSONObject u = userByEmail(r.str("email"));
            String pw = u == null ? null : passwords.get(u.optString("_id"));
            // An unknown email and a wrong password give the same 401, as does a social account,
            // which has no password.
            if (pw == null || !pw.equals(r.json().optString("password"))) throw new Fail(401, "Email or password is incorrect");
            return login(u);
        });
        on("POST", "auth/social", r -> {
            String email = r.str("email"), provider = r.str("provider");
            if (email.isEmpty()) throw new Fail(400, "Email is required");
            if (!provider.equals("facebook") && !provider.equals("google")) throw new Fail(400, "Unknown provider");
            JSONObject account;
            try {
                // Account details come from the body key named after the provider, as JSON text or
                // a nested object; optString gives either as text, and bad JSON falls back to an
                // empty account.
                account = parse(r.json().optString(provider, "{}"));
            } catch (Exception e) {
                account = new JSONObject();
            }
            // An existing user with this email is reused whatever provider created it; a new
            // user's name is taken from the body, then from the account, then from the email.
            JSONObject u = userByEmail(email);
            if (u == null) {
                String name = r.str("name").isEmpty() ? str(account, "name") : r.str("name");
                u = newUser(name.isEmpty() ? email : name, email, r.str("phoneNumber"), provider);
            }
            if (u.optString("avatarUrl").isEmpty()) set(u, "avatarUrl", str(account, "picture"));
            return login(u);
        });
        // Both outcomes answer 200 and no email is sent; a known address gives only "msg", and an
        // unknown one gives both keys.
        on("POST", "auth/forgot", r -> userByEmail(r.str("email")) != null ? obj("msg", "Email sent!") : msg("Email not found"));
        on("POST", "devices", r -> {
            String me = r.myId(), token = r.str("deviceToken"), id = newId();
            // A device token belongs to a single record: registering it again, even from another
            // user, removes the earlier record first.
            devices.values().removeIf(d -> d.optString("deviceToken").equals(token));
            JSONObject d = obj("_id", id, "userId", me, "type", r.str("type"), "deviceToken", token, "createdAt", now());
            devices.put(id, d);
            return d;
        });
        on("DELETE", "devices", r -> {
            String me = r.myId(), token = r.str("token");
            int before = devices.size();
            // The token is read from the JSON body; an empty token removes all of the caller's
            // devices, and count reports how many were removed.
            devices.values().removeIf(d -> d.optString("userId").equals(me) && (token.isEmpty() || d.optString("deviceToken").equals(token)));
            return set(msg("Device removed"), "count", before - devices.size());
        });

        on("GET", "users/me", Req::me);
        on("PUT", "users", r -> {
            JSONObject u = r.me(), b = r.json();
            // A blank name is rejected, but the other fields may be cleared to ""; email cannot be
            // changed here.
            if (b.has("name") && r.str("name").isEmpty()) throw new Fail(400, "Name is required");
            for (String k : new String[]{"name", "phoneNumber", "paypalId", "address"}) if (b.has(k)) set(u, k, r.str(k));
            return set(u, "updatedAt", now());
        });
        on("POST", "users/avatar", r -> {
            JSONObject u = r.me();
            byte[] data = filePart(r);
            if (data == null || data.length == 0) throw new Fail(400, "No file uploaded");
            String url = saveFile(data);
            set(u, "avatarUrl", url, "updatedAt", now());
            return obj("url", url);
        });
        // The literal "id" segment is part of the path, and the user is taken from the token.
        // Checks run in order: social account, old password, then length, so "abc12" (5
        // characters) is refused.
        on("PUT", "users/id/password", r -> {
            String me = r.myId(), old = r.json().optString("oldPassword"), pw = r.json().optString("newPassword");
            if (!passwords.containsKey(me)) throw new Fail(400, "This account signs in with Facebook or Google and has no password");
            if (!passwords.get(me).equals(old)) throw new Fail(400, "Old password is incorrect");
            if (pw.length() < 6) throw new Fail(400, "New password must have at least 6 characters");
            passwords.put(me, pw);
            return msg("Password changed successfully");
        });
        // Public, with no token needed; passwords live in their own map, so they never appear
        // here.
        on("GET", "users/*", r -> found(users.get(r.arg(0)), "User"));

        on("GET", "systems/configs/frontend", r -> config);
        on("GET", "categories", r -> obj("count", categories.length(), "items", categories));

        // userId=me requires a token. The price filter uses the effective price (discountPrice
        // while discount is true), and a category filter also matches products whose category has
        // that parentId.
        on("GET", "products/search", r -> {
            String owner = r.q("userId").equals("me") ? r.myId() : r.q("userId"), q = r.q("q").trim().toLowerCase(), cat = r.q("categoryId");
            double from = num(r.q("priceFrom"), -1), to = num(r.q("priceTo"), -1);
            // Geo filtering applies only when lat, lng and the "distnace" parameter are all
            // numbers and the radius is positive; a missing radius is NaN, and NaN > 0 is false.
            double lat = num(r.q("lat"), Double.NaN), lng = num(r.q("lng"), Double.NaN), radius = num(r.q("distnace"), Double.NaN);
            boolean geo = !Double.isNaN(lat) && !Double.isNaN(lng) && radius > 0;
            List<JSONObject> list = newest(products, p -> {
                JSONObject c = find(categories, "id", p.optString("categoryId"));
                double price = p.optBoolean("discount") ? p.optDouble("discountPrice") : p.optDouble("price");
                JSONArray loc = p.optJSONArray("location");
                return (owner.isEmpty() || p.optString("ownerId").equals(owner))
                        && (q.isEmpty() || p.optString("name").toLowerCase().contains(q))
                        && (cat.isEmpty() || p.optString("categoryId").equals(cat) || (c != null && c.optString("parentId").equals(cat)))
                        && (from < 0 || price >= from) && (to < 0 || price <= to)
                        && (!geo || (loc != null && distanceKm(lat, lng, loc.optDouble(1), loc.optDouble(0)) <= radius));
            });
            list.forEach(this::productView);
            return page(list, r);
        });
        on("POST", "products", r -> {
            JSONObject me = r.me();
            // Needs isSubscribing and a subscribeTo not earlier than now; an empty subscribeTo
            // compares below any timestamp, so a user who never paid gets 403.
            if (!me.optBoolean("isSubscribing") || me.optString("subscribeTo").compareTo(now()) < 0) {
                throw new Fail(403, "You need an active subscription to sell products");
            }
            String id = newId();
            JSONObject p = obj("_id", id, "ownerId", me.optString("_id"), "isFeatured", false, "featuredTo", "",
                    "mainImageUrl", "", "sharedUrl", root + "products/" + id, "createdAt", now());
            // The product is stored only after validation passes, so a rejected create leaves
            // nothing behind.
            applyProduct(p, r.json(), true);
            products.put(id, p);
            return productView(p);
        });
        on("GET", "products/*/related", r -> {
            JSONObject p = found(products.get(r.arg(0)), "Product");
            String cat = p.optString("categoryId");
            // Same category, excluding the product itself by identity, newest first.
            List<JSONObject> list = newest(products, o -> !cat.isEmpty() && o.optString("categoryId").equals(cat) && o != p);
            list.forEach(this::productView);
            return page(list, r);
        });
        on("GET", "products/*/images", r -> {
            found(products.get(r.arg(0)), "Product");
            List<JSONObject> list = newest(images, i -> i.optString("productId").equals(r.arg(0)));
            // Reversing newest() again gives oldest first, so items[0] is the image
            // updateMainImage picks.
            Collections.reverse(list);
            return obj("count", list.size(), "items", new JSONArray(list));
        });
        on("POST", "products/*/images", r -> {
            JSONObject p = ownProduct(r);
            byte[] data = filePart(r);
            if (data == null || data.length == 0) throw new Fail(400, "No file uploaded");
            String id = newId();
            JSONObject img = obj("id", id, "url", saveFile(data), "productId", p.optString("_id"), "createdAt", now());
            images.put(id, img);
            updateMainImage(p.optString("_id"));
            return img;
        });
        on("DELETE", "products/*/images/*", r -> {
            JSONObject p = ownProduct(r), img = images.get(r.arg(1));
            // An image of another product answers 404 rather than 403.
            if (img == null || !img.optString("productId").equals(p.optString("_id"))) throw new Fail(404, "Image not found");
            images.remove(r.arg(1));
            updateMainImage(p.optString("_id"));
            return msg("Image deleted");
        });
        on("PUT", "products/*", r -> {
            JSONObject p = ownProduct(r);
            // Validates on a parsed copy first, so a rejected update, such as a price of -1 or an
            // unknown category, throws before the stored product is touched; the same body then
            // passes on the real object.
            applyProduct(parse(p.toString()), r.json(), false);
            applyProduct(p, r.json(), false);
            return productView(p);
        });
        on("DELETE", "products/*", r -> {
            JSONObject p = ownProduct(r);
            products.remove(p.optString("_id"));
            // The product's images go with it, while their bytes remain in files and orders keep
            // their own line copies.
            images.values().removeIf(i -> i.optString("productId").equals(p.optString("_id")));
            return msg("Product deleted");
        });

        // Public; lists reviews of the given objectName and objectId, newest first and paged.
        on("GET", "reviews/*/*", r -> page(newest(reviews, v -> v.optString("objectName").equals(r.arg(0))
                && v.optString("objectId").equals(r.arg(1))), r));
        on("POST", "reviews", r -> {
            String me = r.myId(), target = r.str("objectId");
            // A missing rate reads as -1, so it fails the 0 to 5 range check below; both ends of
            // the range are allowed.
            double rate = r.json().optDouble("rate", -1);
            if (!r.str("objectName").equals("User")) throw new Fail(400, "Only users can be reviewed");
            JSONObject reviewed = found(users.get(target), "User");
            if (target.equals(me)) throw new Fail(400, "You cannot review yourself");
            if (rate < 0 || rate > 5) throw new Fail(400, "Rate must be between 0 and 5");
            // Any earlier order from the reviewer to this seller qualifies, whatever its status.
            if (!hasOrder(me, target)) throw new Fail(403, "You have not purchased this seller's product yet");
            String id = newId(), at = now();
            JSONObject v = obj("_id", id, "objectName", "User", "objectId", target, "rate", rate, "comment", r.str("comment"),
                    "ownerId", me, "owner", brief(me), "createdAt", at, "updatedAt", at);
            reviews.put(id, v);
            // The average covers every review of the target, including the new one, and repeat
            // reviews each count: rates 4 and 5 give 4.5.
            double sum = 0;
            int n = 0;
            for (JSONObject o : reviews.values()) {
                if (o.optString("objectId").equals(target)) {
                    sum += o.optDouble("rate");
                    n++;
                }
            }
            set(reviewed, "reviewRateAvg", sum / n);
            // The notification holds a separate parsed copy of the review.
            notify(target, "NEW_REVIEW", r.me().optString("name") + " reviewed you", obj("review", parse(v.toString())));
            return v;
        });

        on("POST", "orders", r -> {
            JSONObject me = r.me();
            String pay = r.str("paymentMethod");
            JSONArray in = r.json().optJSONArray("products");
            if (in == null || in.length() == 0) throw new Fail(400, "Products are required");
            if (!pay.equals("cod") && !pay.equals("paypal")) throw new Fail(400, "Payment method must be cod or paypal");
            JSONArray lines = new JSONArray();
            String seller = null;
            double total = 0;
            // Each line must name an existing product with a quantity of at least 1, and every
            // line must have the same seller. Unit prices are the effective price at order time,
            // so 2 × 9.5 + 1 × 3 gives a total of 22.0; stock is neither checked nor reduced.
            for (int i = 0; i < in.length(); i++) {
                JSONObject item = in.optJSONObject(i) == null ? new JSONObject() : in.optJSONObject(i);
                JSONObject p = found(products.get(str(item, "productId")), "Product");
                int qty = item.optInt("quantity", 0);
                if (qty < 1) throw new Fail(400, "Quantity must be at least 1");
                if (seller == null) seller = p.optString("ownerId");
                if (!seller.equals(p.optString("ownerId"))) throw new Fail(400, "All products of an order must have the same seller");
                double unit = p.optBoolean("discount") ? p.optDouble("discountPrice") : p.optDouble("price");
                lines.put(obj("productId", p.optString("_id"), "name", p.optString("name"), "quantity", qty,
                        "unitPrice", unit, "mainImageUrl", p.optString("mainImageUrl")));
                total += unit * qty;
            }
            // seller is set here, because the list is non-empty and the first line either set it
            // or threw.
            if (seller.equals(me.optString("_id"))) throw new Fail(400, "You cannot buy your own product");
            String id = newId(), at = now();
            JSONObject o = obj("_id", id, "userId", me.optString("_id"), "sellerId", seller, "products", lines,
                    "totalPrice", total, "status", "pending", "paymentMethod", pay, "paid", false, "transactionId", "",
                    "paymentLink", "", "address", r.str("address"), "phoneNumber", r.str("phoneNumber"), "note", r.str("note"),
                    "createdAt", at, "updatedAt", at);
            // Only PayPal orders get a transaction, linked both ways through orderId and
            // transactionId; cash-on-delivery orders keep both fields empty.
            if (pay.equals("paypal")) {
                JSONObject t = set(newTransaction(me.optString("_id"), "order", total), "orderId", id);
                set(o, "transactionId", t.optString("_id"), "paymentLink", t.optString("paymentLink"));
            }
            orders.put(id, o);
            // The notification text names only the first line's product.
            notify(seller, "NEW_ORDER", me.optString("name") + " ordered " + lines.optJSONObject(0).optString("name"),
                    obj("buyer", brief(me.optString("_id")), "order", obj("_id", id)));
            return orderView(o);
        });
        on("GET", "orders/search", r -> {
            String me = r.myId(), opt = r.q("option");
            List<JSONObject> list = newest(orders, o -> (!opt.equals("sell") && o.optString("userId").equals(me))
                    || (!opt.equals("buy") && o.optString("sellerId").equals(me)));
            list.forEach(this::orderView);
            return page(list, r);
        });
        on("GET", "orders/sellers/*/hasOrder", r -> obj("hasOrder", hasOrder(r.myId(), r.arg(0))));
        on("GET", "orders/*", r -> orderView(myOrder(r)));
        on("PUT", "orders/*/status", r -> {
            JSONObject o = myOrder(r);
            String status = r.str("status");
            // myOrder admits the buyer too, so the seller check follows here; any listed status
            // may be set, and the buyer is notified.
            if (!o.optString("sellerId").equals(r.myId())) throw new Fail(403, "Only the seller can change the order status");
            if (!STATUSES.contains(status)) throw new Fail(400, "Unknown status");
            set(o, "status", status, "updatedAt", now());
            notify(o.optString("userId"), "ORDER_CHANGED_STATUS", r.me().optString("name") + " changed your order status to " + status,
                    obj("seller", brief(r.myId()), "order", obj("_id", o.optString("_id"))));
            return orderView(o);
        });

        on("GET", "subscriptions", r -> {
            JSONArray items = new JSONArray();
            for (int i = 0; i < packages.length(); i++) {
                // Without a type parameter every seed package is listed.
                if (r.q("type").isEmpty() || packages.optJSONObject(i).optString("type").equals(r.q("type"))) items.put(packages.optJSONObject(i));
            }
            return obj("count", items.length(), "items", items);
        });
        on("POST", "transactions", r -> {
            String me = r.myId(), productId = r.str("productId");
            JSONObject p = found(find(packages, "_id", r.str("packageId")), "Package");
            // Featuring needs a product the caller owns; for any other package type the productId
            // in the body is ignored.
            if (p.optString("type").equals("featuredProduct")) {
                JSONObject prod = found(products.get(productId), "Product");
                if (!prod.optString("ownerId").equals(me)) throw new Fail(403, "You are not the owner of this product");
            } else {
                productId = "";
            }
            // packageDuration comes from the package's expiryDay and is what markPaid turns into
            // the end of the paid period.
            return set(newTransaction(me, p.optString("type"), p.optDouble("amount")), "packageId", p.optString("_id"),
                    "packageName", p.optString("name"), "packageDuration", p.optInt("expiryDay"), "productId", productId);
        });
        on("GET", "transactions", r -> {
            String me = r.myId(), type = r.q("type");
            return page(newest(transactions, t -> t.optString("userId").equals(me) && (type.isEmpty() || t.optString("type").equals(type))), r);
        });

        // Not paged, and returned as a bare array; since POST messages re-inserts a group, the
        // most recently messaged group comes first.
        on("GET", "messages/groups", r -> {
            String me = r.myId();
            JSONArray out = new JSONArray();
            for (JSONObject g : newest(groups, g -> member(g, me))) out.put(groupView(g));
            return out;
        });
        on("POST", "messages/groups", r -> {
            String me = r.myId(), other = r.str("recipientId");
            found(users.get(other), "User");
            // The recipient must exist (404) before the self-chat check (400).
            if (other.equals(me)) throw new Fail(400, "You cannot chat with yourself");
            // An existing group with both users is returned instead of creating a second one.
            for (JSONObject g : groups.values()) if (member(g, me) && member(g, other)) return groupView(g);
            String id = newId(), at = now();
            JSONObject g = obj("_id", id, "userIds", new JSONArray(Arrays.asList(me, other)), "lastContent", "",
                    "createdAt", at, "updatedAt", at);
            groups.put(id, g);
            return groupView(g);
        });
        on("GET", "messages/groups/*", r -> {
            myGroup(r.arg(0), r.myId());
            // Only members may read; messages come newest first and paged.
            return page(newest(messages, m -> m.optString("messageGroupId").equals(r.arg(0))), r);
        });
        on("POST", "messages", r -> {
            String me = r.myId(), content = r.str("content");
            JSONObject g = myGroup(r.str("messageGroupId"), me);
            if (content.isEmpty()) throw new Fail(400, "Content is required");
            String id = newId(), at = now(), groupId = g.optString("_id");
            JSONObject m = obj("_id", id, "messageGroupId", groupId, "senderId", me, "content", content, "createdAt", at, "updatedAt", at);
            messages.put(id, m);
            // Removing and re-inserting moves the group to the end of insertion order, so newest()
            // lists it first.
            groups.remove(groupId);
            groups.put(groupId, set(g, "lastContent", content, "updatedAt", at));
            JSONArray ids = g.optJSONArray("userIds");
            for (int i = 0; i < ids.length(); i++) {
                // Pushed over the socket to the other members only, as plain Maps; the sender gets
                // the message in the HTTP reply, and no notification record is stored.
                if (!ids.optString(i).equals(me)) socket.send(ids.optString(i), "NEW_MESSAGE", plain(m));
            }
            return m;
        });

        on("POST", "supports/tickets", r -> {
            String me = r.myId(), subject = r.str("subject"), body = r.str("body");
            if (subject.isEmpty() || body.isEmpty()) throw new Fail(400, "Subject and body are required");
            String id = newId(), at = now();
            JSONObject t = obj("_id", id, "userId", me, "subject", subject, "body", body, "status", "open", "createdAt", at, "updatedAt", at);
            tickets.put(id, t);
            return t;
        });
        on("GET", "supports/tickets/search", r -> {
            String me = r.myId(), q = r.q("q").trim().toLowerCase();
            // Case-insensitive match on either subject or body, over the caller's own tickets
            // only.
            return page(newest(tickets, t -> t.optString("userId").equals(me) && (q.isEmpty()
                    || t.optString("subject").toLowerCase().contains(q) || t.optString("body").toLowerCase().contains(q))), r);
        });

        on("GET", "notifications", r -> {
            String me = r.myId();
            return page(newest(notifications, n -> n.optString("userId").equals(me)), r);
        });
        on("PUT", "notifications/*/read", r -> {
            JSONObject n = found(notifications.get(r.arg(0)), "Notification");
            // Existence is checked before ownership, and marking a notification read again simply
            // returns it.
            if (!n.optString("userId").equals(r.myId())) throw new Fail(403, "Forbidden");
            return set(n, "read", true);
        });
    }
}
