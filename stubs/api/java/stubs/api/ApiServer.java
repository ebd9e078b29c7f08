/*
 * Stand-in for the ticket tracker's hosted HTTP API (https://<subdomain>.unfuddle.com/api/v1/...),
 * which cannot be reached here. An HTTPS server on 127.0.0.1 (port 443, or -Dapi.port) that serves
 * one account from the in-memory state in Store (loaded from seed.json): JSON answers, XML bodies
 * for POST/PUT, HTTP Basic auth on every request. Own code, written from what the app sends and parses.
 *
 * System properties: api.keystore (PKCS12 key store with the *.unfuddle.com key under alias "api"),
 * api.keystore.password (default "changeit"), api.port (default 443).
 * Run alone in the foreground: java -cp <classes>:<gson jar> -Dapi.keystore=... stubs.api.ApiServer
 */
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Start with {@link #start()}, stop with {@link #stop()}; {@link #reset()} puts the state back to
 * the seed. Requests are handled one at a time.
 */
public final class ApiServer {

    /**
     * Each served path must start with this prefix. The rest is split into segments, so
     * "/api/v1/projects/3/tickets.json" becomes ["projects", "3", "tickets"].
     */
    private static final String PREFIX = "/api/v1/";

    private final HttpsServer server;
    /**
     * The whole store is replaced by reset(). Because reset() and handle() both lock this object,
     * a request never runs while the seed is being reloaded.
     */
    private Store store = Store.loadSeed();
    /**
     * Only main() sets this, so servers started through start() log nothing per request.
     */
    private boolean verbose;

    private ApiServer(HttpsServer server) {
        this.server = server;
    }

    /** Binds 127.0.0.1 on api.port (default 443) with the key store from api.keystore and starts serving. */
    public static ApiServer start() {
        String keystore = System.getProperty("api.keystore");
        // The key store path is required; without it, start() fails before any socket is bound.
        if (keystore == null) {
            throw new IllegalStateException("set -Dapi.keystore to the PKCS12 key store for *.unfuddle.com");
        }
        char[] password = System.getProperty("api.keystore.password", "changeit").toCharArray();
        // This parse sits outside the try, so a non-numeric api.port throws a plain
        // NumberFormatException rather than the wrapped IllegalStateException below.
        int port = Integer.parseInt(System.getProperty("api.port", "443"));
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Only the key side is configured. The null trust managers and null random source take
            // the platform defaults.
            ssl.init(kmf.getKeyManagers(), null, null);

            // A backlog of 0 lets the system choose the queue length.
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ApiServer api = new ApiServer(https);
            // A single context at "/" sends every path to handle(). All routing happens in
            // answer() and route().
            https.createContext("/", api::handle);
            https.start();
            return api;
        } catch (Exception e) {
            throw new IllegalStateException("API stand-in could not start on 127.0.0.1:" + port + ": " + e, e);
        }
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    /** Drops every change made since start and reloads the seed (dates relative to now). */
    public synchronized void reset() {
        store = Store.loadSeed();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Runs the stand-in alone in the foreground, logging each request, until the process is ended. */
    public static void main(String[] args) throws InterruptedException {
        ApiServer api = start();
        api.verbose = true;
        System.out.println("API stand-in serving https://" + api.store.subdomain() + ".unfuddle.com/api/v1/ on 127.0.0.1:" + api.port());
        // The thread waits for its own end, so this never returns. The server's threads keep
        // serving until the process is killed.
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    /** A finished answer: status code and JSON body (null for none). */
    private static final class Answer {
        /**
         * This is the HTTP status. Bodies only ever come with 200 (see json); every other code is
         * sent with no body.
         */
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Answer json(JsonElement body) {
        return new Answer(200, body.toString());
    }

    private static Answer status(int code) {
        return new Answer(code, null);
    }

    /**
     * Being synchronized serializes all requests with each other and with reset(). A
     * RuntimeException from routing becomes a 500, but an IOException while reading the request
     * propagates to the server.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            a = answer(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            a = status(500);
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + a.code);
        }
        if (a.body == null) {
            // A length of -1 tells HttpExchange that no response body follows.
            ex.sendResponseHeaders(a.code, -1);
        } else {
            byte[] bytes = a.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The length is the UTF-8 byte count, not the string length. They differ as soon as a
            // body has a non-ASCII character.
            ex.sendResponseHeaders(a.code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Answer answer(HttpExchange ex) throws IOException {
        // The Host header names the account: <subdomain>.unfuddle.com[:port]
        String host = ex.getRequestHeaders().getFirst("Host");
        // Only the label before the first dot is compared, case-insensitively. For example,
        // "Acme.unfuddle.com:443" yields "Acme". This check comes before authentication, so a
        // wrong host gives 404 even without credentials.
        if (host == null || !host.split("\\.", 2)[0].equalsIgnoreCase(store.subdomain())) {
            return status(404);
        }
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            return status(401);
        }
        // The raw path keeps percent-escapes undecoded, so an escaped id segment fails
        // Long.parseLong and ends as 404.
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith(PREFIX)) {
            return status(404);
        }
        // String.split drops trailing empty strings, so "projects/" gives ["projects"]. The bare
        // prefix gives [""], which route() answers with 404.
        String[] p = path.substring(PREFIX.length()).split("/");
        // "tickets.json" and "tickets" name the same thing
        p[p.length - 1] = p[p.length - 1].replaceFirst("\\.json$", "");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        // The body is read for every method before routing, even when it is then ignored.
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            return route(method, p, query, body);
        } catch (NumberFormatException e) {
            return status(404);
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair;
        try {
            // Malformed Base64 yields false, so the caller answers 401.
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = pair.indexOf(':');
        // The pair splits at the first colon, so the password may contain colons: "me:a:b" gives
        // user "me" and password "a:b". An empty user name (colon at 0) is refused.
        return colon > 0 && store.checkLogin(pair.substring(0, colon), pair.substring(colon + 1));
    }

    /** Splits the query on '&'. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            // Parts without '=' or with an empty name are dropped, and a repeated key keeps its
            // last value. For example, "limit=5&x&limit=2" gives {limit=2}.
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    // ---------------------------------------------------------------- routes

    private Answer route(String method, String[] p, Map<String, String> q, byte[] body) {
        // The method name is matched case-sensitively, so only exactly "GET" counts as a read.
        boolean get = method.equals("GET");
        int n = p.length;
        if (p[0].equals("projects") && n == 1) {
            return get ? json(store.projects()) : status(405);
        }
        if (p[0].equals("people") && n == 2 && p[1].equals("current")) {
            return get ? json(store.currentPerson().deepCopy()) : status(405);
        }
        if (p[0].equals("people") && n == 3 && p[2].equals("involvements")) {
            // Existence is checked before the method, so a POST for an unknown person gets 404
            // rather than 405.
            if (store.person(Long.parseLong(p[1])) == null) {
                return status(404);
            }
            return get ? json(store.involvements(Long.parseLong(p[1]))) : status(405);
        }
        if (!p[0].equals("projects") || n < 3) {
            return status(404);
        }
        long projectId = Long.parseLong(p[1]);
        if (store.project(projectId) == null) {
            return status(404);
        }
        String what = p[2];
        // Every three-segment path except "tickets" is read-only. These lists ignore limit, except
        // activity.
        if (n == 3 && !what.equals("tickets")) {
            if (!get) {
                return status(405);
            }
            switch (what) {
                case "people":
                    return json(store.projectPeople(projectId));
                case "components":
                    return json(store.components(projectId));
                case "milestones":
                    return json(store.milestones(projectId));
                case "activity":
                    return activity(projectId, q);
                default:
                    return status(404);
            }
        }
        // This handles milestone ticket lists such as "projects/1/milestones/4/active_tickets" (n
        // = 5). A bare "milestones/4" (n = 4) reaches the tickets check below and gets 404.
        if (what.equals("milestones") && n == 5) {
            if (store.milestone(projectId, Long.parseLong(p[3])) == null) {
                return status(404);
            }
            long milestoneId = Long.parseLong(p[3]);
            // milestone_id may be JSON null. It is tested first so getAsLong is never called on
            // it.
            Predicate<JsonObject> inMilestone = t -> !t.get("milestone_id").isJsonNull()
                    && t.get("milestone_id").getAsLong() == milestoneId;
            Predicate<JsonObject> closed = t -> t.get("status").getAsString().equalsIgnoreCase("closed");
            if (!get) {
                return status(405);
            }
            switch (p[4]) {
                case "tickets":
                    // Milestone lists ignore any limit in the query.
                    return json(store.tickets(projectId, inMilestone, Integer.MAX_VALUE));
                case "active_tickets":
                    return json(store.tickets(projectId, inMilestone.and(closed.negate()), Integer.MAX_VALUE));
                case "closed_tickets":
                    return json(store.tickets(projectId, inMilestone.and(closed), Integer.MAX_VALUE));
                default:
                    return status(404);
            }
        }
        if (!what.equals("tickets")) {
            return status(404);
        }
        if (n == 3) {
            if (get) {
                return json(store.tickets(projectId, t -> true, limit(q)));
            }
            if (!method.equals("POST")) {
                return status(405);
            }
            // The root must be <ticket>. The store picks the id, the next number in the project
            // and the reporter; the 201 answer carries no body.
            Map<String, String> fields = xmlFields(body, "ticket");
            if (fields == null || !numbers(fields)) {
                return status(400);
            }
            store.createTicket(projectId, fields);
            return status(201);
        }
        // A ticket found by number is wrapped in a one-element array. A missing number gives 404
        // even for non-GET methods.
        if (n == 5 && p[3].equals("by_number")) {
            JsonObject t = store.ticketByNumber(projectId, Long.parseLong(p[4]));
            if (t == null) {
                return status(404);
            }
            JsonArray one = new JsonArray();
            one.add(t.deepCopy());
            return get ? json(one) : status(405);
        }
        // The ticket must belong to this project; Store.ticket returns null otherwise, which gives
        // 404 here.
        JsonObject ticket = store.ticket(projectId, Long.parseLong(p[3]));
        if (ticket == null) {
            return status(404);
        }
        if (n == 4) {
            if (get) {
                JsonObject t = ticket.deepCopy();
                // Comments are attached only for exactly "comments=true". They are added to a
                // copy, so the stored ticket never gains a comments field.
                if ("true".equals(q.get("comments"))) {
                    t.add("comments", store.comments(ticket.get("id").getAsLong()));
                }
                return json(t);
            }
            if (!method.equals("PUT")) {
                return status(405);
            }
            Map<String, String> fields = xmlFields(body, "ticket");
            if (fields == null || !numbers(fields)) {
                return status(400);
            }
            // Unknown elements are still checked by numbers() before being dropped. For example, a
            // reporter_id of "x" gives 400, while a valid reporter_id is silently ignored.
            fields.keySet().retainAll(List.of("status", "priority", "assignee_id", "component_id",
                    "milestone_id", "summary", "description"));
            // The answer is 200 even when nothing changed; the store then records no event.
            store.updateTicket(ticket, fields);
            return status(200);
        }
        if (n == 5 && p[4].equals("comments")) {
            if (!method.equals("POST")) {
                return status(405);
            }
            Map<String, String> fields = xmlFields(body, "comment");
            // A <body> element is required, but empty text is accepted.
            if (fields == null || fields.get("body") == null) {
                return status(400);
            }
            store.addComment(ticket, fields.get("body"));
            return status(201);
        }
        // This covers everything else, such as paths of six or more segments.
        return status(404);
    }

    /** activity.json with limit, start_date and end_date (yyyy-MM-dd, local days). */
    private Answer activity(long projectId, Map<String, String> q) {
        Instant from;
        Instant to;
        try {
            // Both bounds are optional. An unparsable date gives 400, unlike a bad limit, which
            // falls back to no limit.
            from = dayStart(q.get("start_date"));
            to = dayStart(q.get("end_date"));
        } catch (DateTimeParseException e) {
            return status(400);
        }
        return json(store.activity(projectId, from, to, limit(q)));
    }

    private static Instant dayStart(String s) {
        if (s == null) {
            return null;
        }
        // The start of the named day in the server's zone. Because the store's upper bound is
        // exclusive, end_date equal to start_date selects nothing.
        return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant();
    }

    private static int limit(Map<String, String> q) {
        try {
            // A negative limit is clamped to 0, giving an empty list. For example, "limit=-5"
            // gives 0 and "limit=ten" gives Integer.MAX_VALUE.
            return q.containsKey("limit") ? Math.max(0, Integer.parseInt(q.get("limit"))) : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** priority and the *_id fields must be whole numbers. */
    private static boolean numbers(Map<String, String> fields) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            // Only priority and keys ending in "_id" are checked. An empty milestone_id fails
            // Long.parseLong here, so it gives 400.
            if (f.getKey().equals("priority") || f.getKey().endsWith("_id")) {
                try {
                    Long.parseLong(f.getValue());
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses an XML body whose root is the given element into its child elements' texts; null
     * when the body isn't well-formed XML with that root. The app sends no charset, so a body that
     * isn't valid UTF-8 is read as ISO-8859-1 (HttpClient's StringEntity default).
     */
    private static Map<String, String> xmlFields(byte[] body, String root) {
        String text;
        try {
            // A decoder from newDecoder() reports malformed input instead of replacing it, which
            // is what makes the fallback reachable. ISO-8859-1 decodes any byte sequence.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            text = new String(body, StandardCharsets.ISO_8859_1);
        }
        Document doc;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
            doc = builder.parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            return null;
        }
        Element top = doc.getDocumentElement();
        // The root tag is compared exactly, case included.
        if (!top.getTagName().equals(root)) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // Only direct child elements count, and text between them is skipped. Each value is the
        // element's whole text, nested text included. A repeated name keeps the last value: two
        // <summary> elements "A" then "B" give "B". Document order is kept, which sets the order
        // of the "Changed ..." list in updateTicket.
        for (Node c = top.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                fields.put(c.getNodeName(), c.getTextContent());
            }
        }
        return fields;
    }
}
