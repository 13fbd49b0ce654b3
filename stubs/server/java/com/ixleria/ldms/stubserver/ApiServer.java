package com.ixleria.ldms.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixleria.ldms.stubserver.Data.Comment;
import com.ixleria.ldms.stubserver.Data.Doc;
import com.ixleria.ldms.stubserver.Data.Item;
import com.ixleria.ldms.stubserver.Data.Pub;
import com.ixleria.ldms.stubserver.Data.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's API server, which can't be reached here (stubs/server). It listens on
 * 127.0.0.1 with the JDK's HTTP server, keeps its data in memory (loaded from
 * stubs/server/data.json, or the file named by the system property stubserver.data) and computes
 * every answer from that data and the request: home, metadata, users with a session cookie,
 * search, documents (paid check: message 202, no purchase is ever recorded), comments,
 * favourites, device tokens, info pages, images, PDF files and the site's pages. Every href
 * points at this server. Tests: {@code ApiServer server = ApiServer.start(0); server.baseUrl();
 * server.stop();}. Standalone: {@code java ... com.ixleria.ldms.stubserver.ApiServer [port]}.
 */
public class ApiServer implements HttpHandler {
    static final String SESSION_NAME = "SESSldms";
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Format of favourites' lastChecked. */
    static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Data data;
    private final HttpServer http;
    private final String base, site;
    private final Documents documents;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    /** Session id to user id. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Uploaded avatar key to image bytes. */
    private final Map<String, byte[]> uploads = new HashMap<>();

    private ApiServer(int port, Path dataFile) throws IOException {
        data = Data.load(dataFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
        site = "http://127.0.0.1:" + http.getAddress().getPort() + "/site";
        documents = new Documents(this);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json")));
    }

    public static ApiServer start(int port, Path dataFile) throws IOException {
        return new ApiServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API base: " + server.baseUrl());
    }

    /** "http://127.0.0.1:PORT/api/". */
    public String baseUrl() {
        return base;
    }

    /** The siteURL of the metadata (no trailing slash). */
    public String siteUrl() {
        return site;
    }

    /** The device tokens registered for the named user (the live list, for tests). */
    public List<String> devTokens(String userName) {
        for (User user : data.users) {
            if (user.name.equals(userName)) {
                return user.devTokens;
            }
        }
        return null;
    }

    public void stop() {
        http.stop(0);
    }

    /** A map of alternating keys and values; null values are left out of the JSON. */
    static Map<String, Object> m(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    Map<String, Object> href(String path) {
        return m("href", base + path);
    }

    static Map<String, Object> envelope(Object data, List<Object> messages, Map<String, Object> pagination) {
        return m("meta", m("messages", messages != null ? messages : new ArrayList<>(), "pagination", pagination),
                "result", m("data", data));
    }

    /** Non-ASCII characters as HTML references (html) or JSON escapes, whatever charset the client assumes. */
    static String ascii(String text, boolean html) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : html ? "&#" + (int) c + ";" : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    /** An answer other than 2xx, with its body. */
    private static class Fail extends RuntimeException {
        final int status;
        final Object body;

        Fail(int status, Object body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body;
        }

        Fail(int status, String message) {
            this(status, m("meta", m("messages", Arrays.asList(m("code", status, "description", message))), "result", null));
        }
    }

    /** One request: path segments after /api/, query and form parameters, language and session user. */
    private class Req {
        final HttpExchange exchange;
        final String method;
        final boolean api;
        final String[] path;
        final Map<String, String> query, form;
        final String lang;
        final String sessionId;
        final User user;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String raw = exchange.getRequestURI().getPath();
            api = raw.startsWith("/api/");
            path = raw.substring(api ? 5 : 1).split("/");
            query = params(exchange.getRequestURI().getRawQuery());
            form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String accept = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Language"));
            String code = accept.split("[,;-]")[0].trim().toLowerCase();
            lang = Arrays.asList(Data.LANGS).contains(code) ? code : "ka";
            String session = null;
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            for (String cookie : cookies != null ? cookies : new ArrayList<String>()) {
                for (String pair : cookie.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(SESSION_NAME) && sessions.containsKey(kv[1])) {
                        session = kv[1];
                    }
                }
            }
            sessionId = session;
            user = session != null ? data.user(sessions.get(session)) : null;
        }

        boolean is(String method, String... segments) {
            if (!this.method.equals(method) || path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].equals("*") && !segments[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        /** The session's user; 403 (which every caller treats as a lost session) without one. */
        User needUser() {
            if (user == null) {
                throw new Fail(403, "no session");
            }
            return user;
        }

        void send(int status, String type, byte[] body, String... headers) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        void json(int status, Object body, String... headers) throws IOException {
            send(status, "application/json; charset=utf-8", ascii(gson.toJson(body), false).getBytes(StandardCharsets.UTF_8), headers);
        }

        void ok(Object data, String... headers) throws IOException {
            json(200, envelope(data, null, null), headers);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Req req = new Req(exchange);
            try {
                route(req);
            } catch (Fail fail) {
                req.json(fail.status, fail.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void route(Req req) throws IOException {
        if (!req.api && req.path[0].equals("site")) {
            site(req);
        } else if (!req.api) {
            throw new Fail(404, "not found");
        } else if (req.is("GET", "home")) {
            req.ok(home(req.lang));
        } else if (req.is("GET", "metadata")) {
            req.ok(metadata(req.lang));
        } else if (req.path[0].equals("user") || req.path[0].equals("comments") || req.path[0].equals("comment")) {
            users(req);
        } else if (req.is("GET", "documents-search")) {
            req.json(200, documents.search(req.query, req.lang, req.user));
        } else if (req.path[0].equals("document") && req.path.length > 1) {
            document(req);
        } else if (req.is("GET", "favorites")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> e : req.needUser().favorites.entrySet()) {
                list.add(m("documentId", e.getKey(), "lastChecked", e.getValue()));
            }
            req.ok(list);
        } else if (req.is("POST", "favorites", "*", "create")) {
            req.needUser().favorites.put(doc(req.path[1]).id, LocalDateTime.now().format(SECOND));
            req.ok(m());
        } else if (req.is("POST", "favorites", "*", "delete")) {
            req.needUser().favorites.remove(req.path[1]);
            req.ok(m());
        } else if (req.is("POST", "devtokens", "*", "create")) {
            User user = req.needUser();
            user.devTokens.remove(req.path[1]);
            user.devTokens.add(req.path[1]);
            req.ok(m());
        } else if (req.is("POST", "devtokens", "*", "delete")) {
            req.needUser().devTokens.remove(req.path[1]);
            req.ok(m());
        } else if (req.is("GET", "info", "*") && data.pages.containsKey(req.path[1])) {
            Data.Page page = data.pages.get(req.path[1]);
            String lang = page.body.containsKey(req.lang) ? req.lang : "ka";
            req.ok(m("title", Data.tr(page.title, lang), "body", Data.tr(page.body, lang), "language", lang, "changed", page.changed));
        } else if (req.is("GET", "img", "avatar", "*") && uploads.containsKey(req.path[2])) {
            req.send(200, "image/jpeg", uploads.get(req.path[2]));
        } else if (req.is("GET", "img", "avatar", "*") && data.avatars.contains(req.path[2])) {
            req.send(200, "image/png", png(req.path[2].equals("male") ? 0x3b6ea8 : 0xc0587e));
        } else if (req.is("GET", "img", "news", "*")) {
            req.send(200, "image/png", png(0x2e8b57 + req.path[2].hashCode() % 97 * 0x10101));
        } else {
            throw new Fail(404, "not found");
        }
    }

    private Doc doc(String id) {
        Doc doc = data.doc(id);
        if (doc == null) {
            throw new Fail(404, "document not found");
        }
        return doc;
    }

    private Map<String, Object> home(String lang) {
        LocalDate latest = LocalDate.MIN;
        for (Doc doc : data.documents) {
            latest = Data.published(doc).isAfter(latest) ? Data.published(doc) : latest;
        }
        List<Object> marquees = new ArrayList<>();
        for (Item group : data.groups) {
            int count = 0;
            for (Doc doc : data.documents) {
                count += doc.group.equals(group.key) && Data.published(doc).equals(latest) ? 1 : 0;
            }
            if (count > 0) {
                marquees.add(m("name", Data.tr(group.name, lang), "count", String.valueOf(count),
                        "self", href("documents-search?group=" + group.key + "&publishing_date_from=" + latest.format(Data.DAY))));
            }
        }
        List<Doc> recent = new ArrayList<>(data.documents);
        recent.sort(new Comparator<Doc>() {
            @Override
            public int compare(Doc a, Doc b) {
                return Data.published(b).compareTo(Data.published(a));
            }
        });
        List<Object> normative = new ArrayList<>(), informative = new ArrayList<>(), news = new ArrayList<>();
        for (Doc doc : recent.subList(0, Math.min(5, recent.size()))) {
            ("informative".equals(doc.kind) ? informative : normative).add(documents.summary(doc, lang));
        }
        for (Data.News item : data.news) {
            news.add(m("title", Data.tr(item.title, lang), "text", Data.tr(item.text, lang).replace("{BASE}", base), "createdDate", item.date));
        }
        return m("newlyPublishedDocuments", marquees, "newDocuments", m("normative", normative, "informative", informative),
                "news", news, "metadata", href("metadata"), "documentsCount", String.valueOf(data.documents.size()));
    }

    private Map<String, Object> metadata(String lang) {
        List<Object> issuers = new ArrayList<>(), avatars = new ArrayList<>(), services = new ArrayList<>();
        for (Item issuer : data.issuers) {
            issuers.add(m("name", Data.tr(issuer.name, lang), "documentTypeKeys", issuer.groups));
        }
        for (String avatar : data.avatars) {
            avatars.add(avatar(avatar));
        }
        for (Item type : data.serviceTypes) {
            services.add(m("key", type.key, "title", Data.tr(type.name, lang)));
        }
        return m("groups", items(data.groups, lang), "labels", items(data.labels, lang), "issuers", issuers,
                "interests", items(data.interests, lang), "avatars", avatars, "serviceTypes", services,
                "conditions", href("info/conditions"), "instructions", href("info/instructions"), "contact", data.contact,
                "apiKey", data.apiKey, "siteURL", site);
    }

    private static List<Object> items(List<Item> items, String lang) {
        List<Object> list = new ArrayList<>();
        for (Item item : items) {
            list.add(m("key", item.key, "value", Data.tr(item.name, lang)));
        }
        return list;
    }

    private Map<String, Object> avatar(String key) {
        return key == null ? null : m("key", key, "value", base + "img/avatar/" + key);
    }

    private Map<String, Object> user(User user) {
        String path = "user/" + user.id + "/";
        return m("userId", user.id, "name", user.name, "fullName", user.fullName, "mail", user.mail, "interest", user.interest,
                "avatar", avatar(user.avatar), "subscribedLabels", user.labels, "edit", href(path + "edit"),
                "subscription", href(path + "subscription"), "payments", href(path + "payments"), "comments", href(path + "comments"));
    }

    /** User account and comment endpoints. */
    private void users(Req req) throws IOException {
        Map<String, String> f = req.form;
        if (req.is("POST", "user", "login")) {
            for (User user : data.users) {
                if (user.name.equals(f.get("username")) && user.password.equals(f.get("password"))) {
                    byte[] id = new byte[16];
                    random.nextBytes(id);
                    String session = new java.math.BigInteger(1, id).toString(16);
                    sessions.put(session, user.id);
                    req.ok(m("sessionId", session, "sessionName", SESSION_NAME, "user", user(user)),
                            "Set-Cookie", SESSION_NAME + "=" + session + "; Path=/");
                    return;
                }
            }
            throw new Fail(401, "wrong username or password");
        } else if (req.is("POST", "user", "logout")) {
            if (req.sessionId == null) {
                throw new Fail(406, "not logged in");
            }
            sessions.remove(req.sessionId);
            req.ok(m(), "Set-Cookie", SESSION_NAME + "=deleted; Path=/; Max-Age=0");
        } else if (req.is("POST", "user", "password_reset")) {
            for (User user : data.users) {
                if (user.mail.equalsIgnoreCase(String.valueOf(f.get("mail")).trim())) {
                    req.ok(m());
                    return;
                }
            }
            throw new Fail(404, "unknown e-mail address");
        } else if (req.is("POST", "user")) {
            User user = new User();
            user.id = nextId(data.users);
            user.name = f.getOrDefault("username", "").trim();
            user.password = f.get("password");
            Map<String, String> errors = profile(user, f, req.lang);
            for (User other : data.users) {
                if (other.name.equalsIgnoreCase(user.name)) {
                    errors.put("name", data.text("taken", req.lang));
                }
            }
            if (user.name.isEmpty()) {
                errors.put("name", data.text("required", req.lang));
            }
            if (user.password == null || user.password.isEmpty()) {
                errors.put("pass", data.text("required", req.lang));
            }
            if (!errors.isEmpty()) {
                throw new Fail(406, m("errors", errors));
            }
            data.users.add(user);
            req.ok(user(user));
        } else if (req.is("POST", "user", "*", "edit")) {
            User user = self(req);
            User changed = gson.fromJson(gson.toJson(user), User.class);
            Map<String, String> errors = profile(changed, f, req.lang);
            String password = f.getOrDefault("password", "");
            if (!password.isEmpty() && !user.password.equals(f.get("currentPassword"))) {
                errors.put("pass", data.text("badPass", req.lang));
            }
            if (!errors.isEmpty()) {
                throw new Fail(400, m("errors", errors));
            }
            changed.password = password.isEmpty() ? user.password : password;
            changed.devTokens = user.devTokens;
            data.users.set(data.users.indexOf(user), changed);
            req.ok(user(changed));
        } else if (req.is("POST", "user", "*", "subscription")) {
            User user = self(req);
            Map<Integer, String> labels = new TreeMap<>();
            for (Map.Entry<String, String> e : f.entrySet()) {
                if (e.getKey().matches("labels\\[\\d+]")) {
                    if (data.item(data.labels, e.getValue()) == null) {
                        throw new Fail(400, "unknown label " + e.getValue());
                    }
                    labels.put(Integer.valueOf(e.getKey().replaceAll("\\D", "")), e.getValue());
                }
            }
            user.labels = new ArrayList<>(labels.values());
            req.ok(user.labels);
        } else if (req.is("GET", "user", "*", "payments")) {
            List<Object> list = new ArrayList<>();
            for (Data.Payment p : self(req).payments) {
                Doc doc = p.document != null ? data.doc(p.document) : null;
                list.add(m("type", p.type, "status", p.status, "payDate", p.payDate, "expirationDate", p.expirationDate,
                        "document", doc == null ? null : m("href", base + "document/" + doc.id,
                                "documentTitle", Data.tr(doc.title, Data.docLang(doc, req.lang)))));
            }
            req.ok(list);
        } else if (req.is("GET", "user", "*", "comments")) {
            User user = self(req);
            List<Object> list = new ArrayList<>();
            for (Comment c : data.comments) {
                if (c.user.equals(user.id)) {
                    list.add(comment(c, req.lang));
                }
            }
            req.ok(list);
        } else if (req.is("GET", "comments", "*")) {
            comments(req, doc(req.path[1]));
        } else if (req.is("POST", "comments", "*")) {
            User user = req.needUser();
            Doc doc = doc(req.path[1]);
            String part = f.get("part_id"), text = f.getOrDefault("text", "").trim();
            if (part == null || partTitle(doc, part, req.lang) == null || text.isEmpty()) {
                throw new Fail(400, "part_id and text required");
            }
            Comment c = new Comment();
            c.id = nextId(data.comments);
            c.doc = doc.id;
            c.part = part;
            c.partTitle = f.get("part_title");
            c.user = user.id;
            c.date = LocalDateTime.now().format(MINUTE);
            c.text = text;
            data.comments.add(c);
            req.ok(comment(c, req.lang));
        } else if (req.is("POST", "comment", "*", "*")) {
            User user = req.needUser();
            Comment c = data.comment(req.path[1]);
            if (c == null) {
                throw new Fail(404, "comment not found");
            }
            boolean own = c.user.equals(user.id);
            if (req.path[2].equals("rate")) {
                if (!c.rating.remove(user.id)) {
                    c.rating.add(user.id);
                }
                req.ok(comment(c, req.lang));
            } else if (req.path[2].equals("edit") && own) {
                if (f.getOrDefault("text", "").trim().isEmpty()) {
                    throw new Fail(400, "text required");
                }
                c.text = f.get("text").trim();
                req.ok(comment(c, req.lang));
            } else if (req.path[2].equals("delete") && own) {
                data.comments.remove(c);
                req.ok(m());
            } else {
                throw new Fail(own ? 404 : 403, "not allowed");
            }
        } else {
            throw new Fail(404, "not found");
        }
    }

    /** One more than the largest numeric id of the users or comments. */
    private static String nextId(List<?> list) {
        int max = 0;
        for (Object o : list) {
            max = Math.max(max, Integer.parseInt(o instanceof User ? ((User) o).id : ((Comment) o).id));
        }
        return String.valueOf(max + 1);
    }

    /** The user named in the path, who must be the session's user. */
    private User self(Req req) {
        User user = req.needUser();
        if (!user.id.equals(req.path[1])) {
            throw new Fail(403, "not your account");
        }
        return user;
    }

    /** Applies mail, fullName, interest and avatar from a form; returns the form errors. */
    private Map<String, String> profile(User user, Map<String, String> f, String lang) {
        Map<String, String> errors = new LinkedHashMap<>();
        user.mail = f.containsKey("mail") ? f.get("mail").trim() : user.mail;
        user.fullName = f.containsKey("fullName") ? f.get("fullName").trim() : user.fullName;
        if (user.mail == null || !user.mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("mail", data.text("badMail", lang));
        }
        for (User other : data.users) {
            if (other.mail.equalsIgnoreCase(String.valueOf(user.mail)) && !other.id.equals(user.id)) {
                errors.put("mail", data.text("taken", lang));
            }
        }
        if (user.fullName == null || user.fullName.isEmpty()) {
            errors.put("field_full_name", data.text("required", lang));
        }
        if (f.containsKey("interest")) {
            user.interest = f.get("interest").isEmpty() ? null : f.get("interest");
            if (user.interest != null && data.item(data.interests, user.interest) == null) {
                errors.put("field_interest", data.text("badValue", lang));
            }
        }
        if (f.containsKey("avatarData")) {
            user.avatar = "upload" + (uploads.size() + 1);
            uploads.put(user.avatar, Base64.getMimeDecoder().decode(f.get("avatarData")));
        } else if (f.containsKey("avatar") && (data.avatars.contains(f.get("avatar")) || uploads.containsKey(f.get("avatar")))) {
            user.avatar = f.get("avatar");
        }
        return errors;
    }

    /** The part's title in the document's newest publication that has it, or null. */
    private static String partTitle(Doc doc, String partId, String lang) {
        for (int i = doc.publications.size() - 1; i >= 0; i--) {
            for (Data.Part part : Data.flat(doc.publications.get(i).parts, new ArrayList<Data.Part>())) {
                if (part.id.equals(partId)) {
                    return Data.tr(part.title, Data.docLang(doc, lang));
                }
            }
        }
        return null;
    }

    private Map<String, Object> comment(Comment c, String lang) {
        Doc doc = data.doc(c.doc);
        String path = "comment/" + c.id + "/", title = partTitle(doc, c.part, lang);
        return m("commentId", c.id, "userId", c.user, "partId", c.part, "partName", title != null ? title : c.partTitle,
                "text", c.text, "createDate", c.date, "rating", c.rating, "rate", href(path + "rate"), "edit", href(path + "edit"),
                "delete", href(path + "delete"), "thread", href("comments/" + doc.id + "?part_id=" + c.part),
                "document", m("name", Data.tr(doc.title, Data.docLang(doc, lang)), "href", base + "document/" + doc.id));
    }

    /** A part's thread with its authors (part_id given), else a summary per commented part. */
    private void comments(Req req, Doc doc) throws IOException {
        String part = req.query.get("part_id");
        Map<String, List<Comment>> byPart = new LinkedHashMap<>();
        for (Data.Part p : Data.flat(doc.publications.get(doc.publications.size() - 1).parts, new ArrayList<Data.Part>())) {
            byPart.put(p.id, new ArrayList<Comment>());
        }
        for (Comment c : data.comments) {
            if (c.doc.equals(doc.id)) {
                if (!byPart.containsKey(c.part)) {
                    byPart.put(c.part, new ArrayList<Comment>());
                }
                byPart.get(c.part).add(c);
            }
        }
        if (part != null) {
            List<Object> list = new ArrayList<>();
            Map<String, Object> authors = new LinkedHashMap<>();
            for (Comment c : byPart.getOrDefault(part, new ArrayList<Comment>())) {
                list.add(comment(c, req.lang));
                User author = data.user(c.user);
                authors.put(author.id, m("userId", author.id, "name", author.name, "fullName", author.fullName, "avatar", avatar(author.avatar)));
            }
            req.ok(m("comments", list, "authors", new ArrayList<>(authors.values())));
            return;
        }
        List<Object> summary = new ArrayList<>();
        for (Map.Entry<String, List<Comment>> e : byPart.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            int rating = 0;
            LocalDateTime last = LocalDateTime.MIN;
            for (Comment c : e.getValue()) {
                rating += c.rating.size();
                last = LocalDateTime.parse(c.date, MINUTE).isAfter(last) ? LocalDateTime.parse(c.date, MINUTE) : last;
            }
            String title = partTitle(doc, e.getKey(), req.lang);
            summary.add(m("partId", e.getKey(), "partTitle", title != null ? title : String.valueOf(e.getValue().get(0).partTitle),
                    "rating", String.valueOf(rating), "lastUpdateDate", last.format(MINUTE), "count", String.valueOf(e.getValue().size()),
                    "self", href("comments/" + doc.id + "?part_id=" + e.getKey())));
        }
        req.ok(summary);
    }

    /** document/{id}[?publication=], its publication files and its reference lists. */
    private void document(Req req) throws IOException {
        Doc doc = doc(req.path[1]);
        String pubId = req.path.length > 2 ? req.path[2] : req.query.get("publication");
        Pub pub = pubId == null ? doc.publications.get(doc.publications.size() - 1) : Data.pub(doc, pubId);
        boolean locked = pub != null && pub.paid && !Data.entitled(req.user, doc);
        if (req.is("GET", "document", "*", "references") || req.is("GET", "document", "*", "explanations")) {
            req.ok(documents.referenceList(doc, req.query.get("part_id"), req.path[2].equals("explanations"), req.lang));
            return;
        } else if (pub == null || !req.method.equals("GET")) {
            throw new Fail(404, "publication not found");
        }
        if (req.is("GET", "document", "*")) {
            List<Object> messages = new ArrayList<>();
            if (locked) {
                messages.add(m("code", 202, "description", data.text("paid202", req.lang)));
            }
            if (!Data.docLang(doc, req.lang).equals(req.lang)) {
                messages.add(m("code", 201, "description", data.text("lang201", req.lang)));
            }
            req.json(200, envelope(documents.document(doc, pub, req.lang), messages, null));
        } else if (req.is("GET", "document", "*", "*", "content")) {
            req.send(200, "text/html; charset=utf-8", documents.content(doc, pub, req.lang, locked).getBytes(StandardCharsets.UTF_8));
        } else if (req.is("GET", "document", "*", "*", "structure")) {
            req.ok(documents.structure(doc, pub, req.lang));
        } else if (locked && (req.is("GET", "document", "*", "*", "pdf") || req.is("GET", "document", "*", "*", "enclosure", "*"))) {
            throw new Fail(403, data.text("paid202", req.lang));
        } else if (req.is("GET", "document", "*", "*", "pdf") && pub.pdf) {
            req.send(200, "application/pdf", documents.pdf(doc, "Publication " + pub.id + " of " + pub.date));
        } else if (req.is("GET", "document", "*", "*", "enclosure", "*") && req.path[4].matches("\\d+")
                && Integer.parseInt(req.path[4]) < pub.enclosures.size()) {
            Data.Enclosure enclosure = pub.enclosures.get(Integer.parseInt(req.path[4]));
            req.send(200, "application/pdf", documents.pdf(doc, "Enclosure " + enclosure.name,
                    Data.tr(enclosure.description, "en")), "Content-Disposition", "attachment; filename=\"" + enclosure.name + "\"");
        } else {
            throw new Fail(404, "not found");
        }
    }

    /** The site pages the app opens in a browser: a document's share page and the buy page (records nothing). */
    private void site(Req req) throws IOException {
        String body;
        if (req.is("GET", "site", "document", "view", "*")) {
            Doc doc = doc(req.path[3]);
            body = "<h1>" + Data.tr(doc.title, Data.docLang(doc, req.lang)) + "</h1><p><a href=\"" + base + "document/" + doc.id
                    + "\">" + base + "document/" + doc.id + "</a></p>";
        } else if (req.is("GET", "site", "document", "buy")) {
            body = "<h1>" + req.query.getOrDefault("service_type", "") + " " + req.query.getOrDefault("document_title", "")
                    .replaceAll("[<>&\"]", "") + "</h1><p>" + data.text("buy", req.lang) + "</p>";
        } else {
            throw new Fail(404, "not found");
        }
        req.send(200, "text/html; charset=utf-8", ascii("<!DOCTYPE html><html><body>" + body + "</body></html>", true)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A small single-colour PNG (32x32, RGB). */
    static byte[] png(int rgb) throws IOException {
        int size = 32;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflate.write(0);
                for (int x = 0; x < size; x++) {
                    deflate.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        png.write(ByteBuffer.allocate(4).putInt(body.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(body);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
