/*
 * StubServer: a stand-in for the missing PHP back end of this client. It is NOT the real server and
 * does not imitate its internals; it only answers the client's calls well enough to run and test it.
 *
 * What it does: an HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps a generic record
 * store in memory, one collection of JSON records per entity, loaded from stubs/seed.json at start.
 *   POST or GET  http://127.0.0.1:<port>/<op>?type=<type>   body: form fields (UTF-8)
 *   op = masterfetch | mastercreate | masterupdate | masterdelete | masterpost
 * stubs/types.txt maps each type to a collection, its key field and options (documented there).
 * Replies are JSON: an array of records for fetch, {"status","message","overLoad1","overLoad2"} for
 * the other ops. Derived replies (dashboard figures and the like) come from the named rules in
 * RULES, computed from the stored records; each area keeps its rules in stubs/<Area>Rules.java.
 * Nothing is written to disk: every start begins again from the seed.
 *
 * Start:  java -cp <test classes and Gson> StubServer           (port: -Dstub.port, else the
 *         port of "server" in ./settings.properties, else 8765; files: -Dstub.dir, else ./stubs)
 * In-process (tests): StubServer s = StubServer.start(0); ... s.port() ...; s.stop();
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StubServer {

    /** A derived reply, computed from the request params and the stored records. */
    public interface Rule {
        JsonElement apply(Map<String, String> params, Store store);
    }

    /** Derived rules by name, as written after derived= in types.txt. */
    public static final Map<String, Rule> RULES = new HashMap<>();

    static {
        registerRules(RULES);
    }

    /** The registration list: one line per area rules file (stubs/<Area>Rules.java). */
    static void registerRules(Map<String, Rule> rules) {
        ShellRules.register(rules);
        AssetRules.register(rules);
        VendorRules.register(rules);
        TradeRules.register(rules);
        FinanceRules.register(rules);
        FinanceBRules.register(rules);
        HrRules.register(rules);
        PayrollRules.register(rules);
        SmsRules.register(rules);
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer http;
    public final Store store;
    boolean verbose;

    private StubServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    public static void main(String[] a) throws IOException {
        StubServer s = start(configuredPort());
        s.verbose = true;
        System.out.println("StubServer (stand-in for the PHP back end) listening on http://127.0.0.1:" + s.port() + "/");
    }

    /** Starts a server on 127.0.0.1 with a fresh store loaded from the seed; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        Path dir = Paths.get(System.getProperty("stub.dir", Files.exists(Paths.get("stubs", "types.txt")) ? "stubs" : "."));
        Store store = new Store(dir.resolve("types.txt"), dir.resolve("seed.json"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer s = new StubServer(http, store);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** -Dstub.port, else the port of "server" in ./settings.properties, else 8765. */
    static int configuredPort() {
        String p = System.getProperty("stub.port");
        if (p != null && !p.isBlank()) return Integer.parseInt(p.trim());
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("settings.properties"))) {
            settings.load(in);
            int port = URI.create(settings.getProperty("server", "").trim()).getPort();
            if (port > 0) return port;
        } catch (Exception e) {
            // no settings file or no usable server entry: use the default
        }
        return 8765;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        JsonElement reply;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String op = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = params.remove("type"); // from the URL only: a body field may be called type too
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            reply = dispatch(op, type == null ? "" : type, params);
            if (verbose) System.out.println(op + " " + type + " " + params);
        } catch (Exception e) {
            e.printStackTrace();
            reply = response(false, "Stub server error: " + e, "", "");
        }
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- operations

    /** Answers one call; also usable directly from tests without HTTP. */
    public synchronized JsonElement dispatch(String op, String typeName, Map<String, String> rawParams) {
        // lastSeen: each call made for a signed-in user (actingUser) stamps that user with the time
        JsonObject acting = store.find("users", "userName", rawParams.get("actingUser"));
        if (acting != null) acting.addProperty("lastSeen", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        Type t = store.types.getOrDefault(op + ":" + typeName, store.types.get(typeName));
        if (t == null) {
            System.err.println("StubServer: unknown type '" + typeName + "' (" + op + "); add it to stubs/types.txt");
            return op.equals("masterfetch") ? new JsonArray() : response(false, "Unknown type " + typeName, "", "");
        }
        Map<String, String> p = new LinkedHashMap<>();
        rawParams.forEach((k, v) -> p.put(t.rename.getOrDefault(k, k), v));
        if (t.derived != null) {
            Rule rule = RULES.get(t.derived);
            if (rule == null) {
                System.err.println("StubServer: no rule named '" + t.derived + "' for type " + typeName);
                return op.equals("masterfetch") ? new JsonArray() : response(false, "No rule " + t.derived, "", "");
            }
            return rule.apply(p, store);
        }
        p.remove("actingUser");
        switch (op) {
            case "masterfetch": {
                JsonArray out = new JsonArray();
                store.fetch(t.collection, p, t.where).forEach(out::add);
                return out;
            }
            case "mastercreate": return create(t, p);
            case "masterupdate": return update(t, p);
            case "masterdelete": return delete(t, p);
            case "masterpost": return post(t, p);
            default: return response(false, "Unknown operation " + op, "", "");
        }
    }

    private JsonObject create(Type t, Map<String, String> p) {
        List<JsonObject> records = store.records(t.collection);
        if (t.key == null) {
            JsonObject rec = new JsonObject();
            merge(rec, p, t.set);
            records.add(rec);
            return response(true, "Saved successfully", "", "");
        }
        String key = p.getOrDefault(t.key, "").trim();
        boolean drawn = false;
        if (key.isEmpty() && t.auto) {
            key = String.valueOf(records.stream().mapToLong(r -> (long) num(r, t.key)).max().orElse(0) + 1);
        } else if (key.isEmpty() && t.series > 0) {
            key = store.nextNumber(t.series);
            if (key == null) return response(false, "Number series " + t.series + " not found", "", "");
            drawn = true;
        } else if (key.isEmpty()) {
            return response(false, "Missing " + t.key, "", "");
        }
        p.put(t.key, key);
        JsonObject rec = store.find(t.collection, t.key, key);
        if (rec != null && t.unique) return response(false, key + " already exists", "", "");
        if (rec == null) {
            rec = new JsonObject();
            records.add(rec);
        }
        merge(rec, p, t.set);
        if (t.series > 0 && (drawn || key.equals(store.nextNumber(t.series)))) store.useNumber(t.series, key);
        return response(true, "Saved successfully", key, "");
    }

    private JsonObject update(Type t, Map<String, String> p) {
        JsonObject rec = t.key == null ? null : store.find(t.collection, t.key, p.get(t.key));
        if (rec == null) return response(false, "Record not found", "", "");
        merge(rec, p, t.set);
        return response(true, "Updated successfully", str(rec.get(t.key)), "");
    }

    private JsonObject delete(Type t, Map<String, String> p) {
        JsonObject rec = t.key == null ? null : store.find(t.collection, t.key, p.get(t.key));
        if (rec == null) return response(false, "Record not found", "", "");
        store.records(t.collection).remove(rec);
        return response(true, "Deleted successfully", str(rec.get(t.key)), "");
    }

    /** Sets the type's flag (posted, reversed, ...) on the record, or only its set= fields when it has no flag. */
    private JsonObject post(Type t, Map<String, String> p) {
        JsonObject rec = t.key == null ? null : store.find(t.collection, t.key, p.get(t.key));
        if (rec == null) return response(false, "Record not found", "", "");
        String key = str(rec.get(t.key));
        if (t.flag == null && !t.set.isEmpty()) {
            merge(rec, Map.of(), t.set);
            return response(true, "Saved successfully", key, "");
        }
        String flag = t.flag != null ? t.flag : t.name.startsWith("reverse") ? "reversed" : "posted";
        if (isTrue(rec.get(flag))) return response(false, "Already " + flag, key, "");
        if (flag.equals("reversed") && !isTrue(rec.get("posted"))) return response(false, "Not posted", key, "");
        rec.addProperty(flag, true);
        merge(rec, Map.of(), t.set);
        return response(true, Character.toUpperCase(flag.charAt(0)) + flag.substring(1) + " successfully", key, "");
    }

    private static void merge(JsonObject rec, Map<String, String> params, Map<String, String> set) {
        params.forEach((k, v) -> rec.add(k, value(v)));
        set.forEach((k, v) -> rec.add(k, value(v)));
    }

    // ---------------------------------------------------------------- helpers (also for rule files)

    public static JsonObject response(boolean status, String message, String overLoad1, String overLoad2) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        r.addProperty("overLoad1", overLoad1);
        r.addProperty("overLoad2", overLoad2);
        return r;
    }

    /** Form text to JSON: true/false, plain numbers (no leading zeros), JSON text, else a string. */
    public static JsonElement value(String s) {
        if (s == null) return JsonNull.INSTANCE;
        String t = s.trim();
        if (t.equals("true") || t.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(t));
        if (t.matches("-?(0|[1-9]\\d*)(\\.\\d+)?")) return new JsonPrimitive(new BigDecimal(t));
        if (t.startsWith("[") || t.startsWith("{")) {
            try {
                return JsonParser.parseString(t);
            } catch (Exception e) {
                // not JSON after all: keep the text
            }
        }
        return new JsonPrimitive(s);
    }

    /** The text of a primitive value ("" for null or missing). */
    public static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A record field as a number (0 when missing or not numeric). */
    public static double num(JsonObject rec, String field) {
        try {
            return new BigDecimal(str(rec.get(field)).trim()).doubleValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /** true, 1 or "true"/"1". */
    public static boolean isTrue(JsonElement e) {
        String s = str(e);
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /** false, 0 or "false"/"0" (missing or null is not false here). */
    public static boolean isFalse(JsonElement e) {
        String s = str(e);
        return s.equalsIgnoreCase("false") || s.equals("0");
    }

    /** Whether a stored primitive matches a param text: as text, as numbers, or booleans as 1/0. */
    public static boolean matches(JsonElement stored, String wanted) {
        if (stored == null || stored.isJsonNull()) return wanted.isEmpty() || wanted.equals("0") || wanted.equalsIgnoreCase("false");
        if (!stored.isJsonPrimitive()) return false;
        String s = stored.getAsString();
        if (s.equals(wanted)) return true;
        if (stored.getAsJsonPrimitive().isBoolean() || wanted.equalsIgnoreCase("true") || wanted.equalsIgnoreCase("false")) {
            return (isTrue(stored) && isTrue(new JsonPrimitive(wanted))) || (isFalse(stored) && isFalse(new JsonPrimitive(wanted)));
        }
        try {
            return new BigDecimal(s.trim()).compareTo(new BigDecimal(wanted.trim())) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- type table

    /** One line of types.txt. */
    static class Type {
        String name, collection, key, flag, derived;
        boolean auto, unique;
        int series;
        Map<String, String> rename = new HashMap<>(), set = new LinkedHashMap<>(), where = new LinkedHashMap<>();
        List<String[]> nest = new ArrayList<>(), list = new ArrayList<>();

        static Type parse(String line) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 3) throw new IllegalArgumentException("types.txt: need <type> <collection> <key>: " + line);
            Type t = new Type();
            t.name = w[0].substring(w[0].indexOf(':') + 1);
            t.collection = w[1].equals("-") ? null : w[1];
            t.key = w[2].equals("-") ? null : w[2];
            for (int i = 3; i < w.length; i++) {
                String opt = w[i], name = opt.contains("=") ? opt.substring(0, opt.indexOf('=')) : opt;
                String val = opt.substring(name.length()).replaceFirst("^=", "");
                switch (name) {
                    case "auto": t.auto = true; break;
                    case "unique": t.unique = true; break;
                    case "series": t.series = Integer.parseInt(val); break;
                    case "flag": t.flag = val; break;
                    case "derived": t.derived = val; break;
                    case "rename": pairs(val, t.rename); break;
                    case "set": pairs(val, t.set); break;
                    case "where": pairs(val, t.where); break;
                    case "nest": for (String n : val.split(",")) t.nest.add(n.split(":")); break;
                    case "list": for (String n : val.split(",")) t.list.add(n.split(":")); break;
                    default: throw new IllegalArgumentException("types.txt: unknown option " + opt + " in: " + line);
                }
            }
            return t;
        }

        private static void pairs(String val, Map<String, String> into) {
            for (String pair : val.split(",")) into.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
        }
    }

    // ---------------------------------------------------------------- store

    /** The records, by collection, and the type table. */
    public static class Store {
        final Map<String, Type> types = new LinkedHashMap<>();
        private final Map<String, List<JsonObject>> data = new LinkedHashMap<>();
        private final Map<String, String> keys = new HashMap<>();
        private final Map<String, List<String[]>> nests = new HashMap<>(), lists = new HashMap<>();

        Store(Path typesFile, Path seedFile) throws IOException {
            for (String line : Files.readAllLines(typesFile, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.trim().startsWith("#")) continue;
                Type t = Type.parse(line);
                types.put(line.trim().split("\\s+")[0], t);
                if (t.collection == null) continue;
                if (t.key != null) keys.putIfAbsent(t.collection, t.key);
                addAll(nests, t.collection, t.nest);
                addAll(lists, t.collection, t.list);
            }
            JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                for (JsonElement r : e.getValue().getAsJsonArray()) records(e.getKey()).add(r.getAsJsonObject().deepCopy());
            }
        }

        private static void addAll(Map<String, List<String[]>> into, String collection, List<String[]> specs) {
            List<String[]> have = into.computeIfAbsent(collection, c -> new ArrayList<>());
            for (String[] s : specs) if (have.stream().noneMatch(h -> h[0].equals(s[0]))) have.add(s);
        }

        /** The live list of a collection (created empty when new). */
        public List<JsonObject> records(String collection) {
            return data.computeIfAbsent(collection, c -> new ArrayList<>());
        }

        /** The stored record whose field matches the value, or null. */
        public JsonObject find(String collection, String field, String value) {
            if (value == null || value.isEmpty()) return null;
            for (JsonObject r : records(collection)) if (matches(r.get(field), value)) return r;
            return null;
        }

        /**
         * Copies of the records that match every param naming a field that some record has (blank
         * params and other names are ignored) and every where pair, with nested objects filled in.
         */
        public List<JsonObject> fetch(String collection, Map<String, String> params, Map<String, String> where) {
            List<JsonObject> all = records(collection), out = new ArrayList<>();
            Map<String, String> filter = new LinkedHashMap<>();
            params.forEach((k, v) -> {
                if (!v.isEmpty() && all.stream().anyMatch(r -> r.has(k))) filter.put(k, v);
            });
            filter.putAll(where);
            for (JsonObject r : all) {
                if (filter.entrySet().stream().allMatch(f -> fieldMatches(collection, r, f.getKey(), f.getValue()))) {
                    out.add(nested(collection, r, 0));
                }
            }
            return out;
        }

        private boolean fieldMatches(String collection, JsonObject rec, String field, String wanted) {
            JsonElement v = rec.get(field);
            if (v != null && v.isJsonObject()) {
                String[] n = nestSpec(collection, field);
                return n != null && matches(v.getAsJsonObject().get(matchField(n)), wanted);
            }
            return matches(v, wanted);
        }

        private String[] nestSpec(String collection, String field) {
            for (String[] n : nests.getOrDefault(collection, List.of())) if (n[0].equals(field)) return n;
            return null;
        }

        private String matchField(String[] n) {
            return n.length > 2 ? n[2] : keys.getOrDefault(n[1], "id");
        }

        /** A copy of the record with nest= fields replaced by the records they name and list= fields filled. */
        public JsonObject nested(String collection, JsonObject rec, int depth) {
            JsonObject out = rec.deepCopy();
            if (depth > 5) { // a cycle (an employee heading its own department) ends here: its keys are dropped
                nests.getOrDefault(collection, List.of()).forEach(n -> out.remove(n[0]));
                return out;
            }
            for (String[] n : nests.getOrDefault(collection, List.of())) {
                JsonElement v = out.get(n[0]);
                if (v == null || v.isJsonNull()) continue;
                if (v.isJsonArray()) {
                    JsonArray a = new JsonArray();
                    for (JsonElement e : v.getAsJsonArray()) a.add(lookup(n, e, depth));
                    out.add(n[0], a);
                } else {
                    out.add(n[0], lookup(n, v, depth));
                }
            }
            String key = keys.get(collection);
            for (String[] l : lists.getOrDefault(collection, List.of())) {
                JsonArray a = new JsonArray();
                for (JsonObject r : records(l[1])) if (key != null && matches(r.get(l[2]), str(rec.get(key)))) a.add(nested(l[1], r, depth + 1));
                out.add(l[0], a);
            }
            return out;
        }

        private JsonElement lookup(String[] n, JsonElement v, int depth) {
            String wanted = v.isJsonObject() ? str(v.getAsJsonObject().get(matchField(n))) : str(v);
            JsonObject target = find(n[1], matchField(n), wanted);
            if (target != null) return nested(n[1], target, depth + 1);
            return v.isJsonObject() ? v : JsonNull.INSTANCE;
        }

        /** The next number of a series, as the client computes it, or null when there is no such series. */
        public String nextNumber(int code) {
            JsonObject s = find("numberseries", "code", String.valueOf(code));
            if (s == null) return null;
            String prefix = str(s.get("prefix"));
            String last = prefix.isEmpty() ? str(s.get("lastNumberUsed")) : str(s.get("lastNumberUsed")).replace(prefix, "");
            String next = String.valueOf((last.isBlank() ? 0 : Long.parseLong(last.trim())) + 1);
            int zeros = (int) num(s, "length") - (prefix + next).length();
            return prefix + "0".repeat(Math.max(0, zeros)) + next;
        }

        /** Records number as the series' last number used. */
        public void useNumber(int code, String number) {
            JsonObject s = find("numberseries", "code", String.valueOf(code));
            if (s != null) s.addProperty("lastNumberUsed", number);
        }
    }
}
