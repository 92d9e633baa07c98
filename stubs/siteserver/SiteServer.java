/*
 * Site server stand-in. The app talks to a site server, which cannot be had here; this is a
 * small working replacement of it. Every answer is built from one data file (site.json: the sites,
 * their themes, menus, pages, files, users and realms) and from the request, plus the server's own
 * state (push registrations, login sessions, login tickets and tokens). It listens on the loopback
 * address only.
 *
 * URLs: the root http://{host}:{port} answers the kurogo APIs for the default site; each site lives
 * under http://{host}:{port}{path}:
 *   {base}/kurogo/{hello,sites,siteconfig,navigation,menus,outbound_link,locatesite}.json
 *   {base}/{messaging module}/{register,unregister}.json
 *   {base}/{login page}/return.json (login return API), {base}/{login page}/token.json (token login;
 *   its answer also gives the token, the URL-encoded token API, which the app keeps for a later login)
 *   {base}/{page or file path} (pages and files of the data file, see SitePages)
 */
package siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {

    public static final int DEFAULT_PORT = 8086;
    public static final String DEFAULT_DATA = "stubs/siteserver/site.json";

    final ObjectMapper mapper = new ObjectMapper();
    final JsonNode data;
    final String host;
    final String deployHash;
    final long dataModified;
    final SitePages pages;
    final HttpAuth auth;
    final SecureRandom random = new SecureRandom();
    int port;
    HttpServer server;
    ExecutorService executor;

    // The server's state.
    final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Session> tickets = new ConcurrentHashMap<>();
    final Map<String, String[]> loginTokens = new ConcurrentHashMap<>();
    final Map<String, Integer> outboundClicks = new ConcurrentHashMap<>();
    final Map<String, RecordedRequest> lastRequests = new ConcurrentHashMap<>();
    final AtomicInteger deviceCounter = new AtomicInteger();

    SiteServer(Path dataFile) throws IOException {
        byte[] bytes = Files.readAllBytes(dataFile);
        data = mapper.readTree(bytes);
        host = data.path("host").asText("localhost");
        deployHash = md5(bytes);
        dataModified = Files.getLastModifiedTime(dataFile).toMillis();
        pages = new SitePages(this);
        auth = new HttpAuth(this);
    }

    /** Starts the server on the loopback address; port 0 picks a free port (see {@link #port()}). */
    public static SiteServer start(int port, Path dataFile) throws IOException {
        SiteServer s = new SiteServer(dataFile);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.port = s.server.getAddress().getPort();
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public int port() {
        return port;
    }

    /** http://{host}:{port}, the app's root URL (string resource kurogo_url). */
    public String rootUrl() {
        return "http://" + host + ":" + port;
    }

    /** The base URL of a site of the data file, or null. */
    public String baseUrl(String siteId) {
        Site site = site(siteId);
        return site == null ? null : base(site);
    }

    /** The device tokens registered for push messages, in no particular order. */
    public List<String> registeredTokens() {
        List<String> tokens = new ArrayList<>();
        for (Registration r : registrations.values()) {
            tokens.add(r.token);
        }
        return tokens;
    }

    /** The user names of the live login sessions. */
    public List<String> sessionUsers() {
        List<String> users = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.alive()) {
                users.add(s.username);
            }
        }
        return users;
    }

    /** The last request made to a path (the raw path, without query), or null. */
    public RecordedRequest lastRequest(String path) {
        return lastRequests.get(path);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        SiteServer s = start(port, dataFile);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Site server stand-in on " + s.rootUrl() + " with " + dataFile);
        for (JsonNode site : s.data.path("sites")) {
            System.out.println("  site " + site.path("id").asText() + ": " + s.baseUrl(site.path("id").asText()));
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    void handle(HttpExchange exchange) throws IOException {
        try {
            Req req = new Req(exchange, rootUrl());
            lastRequests.put(req.rawPath, new RecordedRequest(req));
            Resp resp;
            try {
                resp = route(req);
            } catch (Exception e) {
                resp = Resp.html(500, "<!DOCTYPE html><html><body><h1>500 Internal error</h1><pre>"
                        + SitePages.esc(String.valueOf(e)) + "</pre></body></html>");
            }
            send(exchange, req, resp);
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, Req req, Resp resp) throws IOException {
        for (Map.Entry<String, List<String>> h : resp.headers.entrySet()) {
            for (String v : h.getValue()) {
                exchange.getResponseHeaders().add(h.getKey(), v);
            }
        }
        boolean noBody = resp.body.length == 0 || resp.status == 304 || resp.status == 204
                || "HEAD".equals(req.method);
        if (resp.type != null && resp.status != 304) {
            exchange.getResponseHeaders().set("Content-Type", resp.type);
        }
        exchange.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(resp.body);
            }
        }
    }

    Resp route(Req req) {
        Site site = siteFor(req.path);
        String rest = req.path;
        if (inPath(req.path, site.path)) {
            rest = req.path.substring(site.path.length());
        }
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        if (rest.startsWith("kurogo/") && rest.endsWith(".json")) {
            return api(site, rest.substring("kurogo/".length(), rest.length() - ".json".length()), req);
        }
        String messaging = messagingId();
        if (rest.equals(messaging + "/register.json")) {
            return pushRegister(site, req);
        }
        if (rest.equals(messaging + "/unregister.json")) {
            return pushUnregister(site, req);
        }
        String loginPath = pagePath(site, "login");
        if (loginPath != null && rest.equals(loginPath + "/return.json")) {
            return loginReturn(site, req);
        }
        if (loginPath != null && rest.equals(loginPath + "/token.json")) {
            return loginToken(site, req);
        }
        return pages.serve(site, rest, req);
    }

    // ---------------------------------------------------------------- kurogo APIs

    Resp api(Site site, String tag, Req req) {
        JsonNode user = user(site, req);
        ObjectNode response;
        switch (tag) {
            case "hello":
                response = hello(site);
                break;
            case "sites":
                response = sites();
                break;
            case "siteconfig":
                response = siteConfig(site);
                break;
            case "navigation":
                response = navigation(site, user);
                break;
            case "menus":
                response = menus(site, user, req.param("menu"));
                break;
            case "outbound_link":
                response = outboundLink(req.param("url"));
                break;
            case "locatesite":
                response = locateSite(site, req);
                break;
            default:
                return envelope(site, user, "kurogo", tag, null,
                        error(404, "Unknown API", "There is no API kurogo/" + tag + "."));
        }
        Resp resp = envelope(site, user, "kurogo", tag, response, null);
        if ("hello".equals(tag)) {
            resp.header("X-Kurogo-Device", device(req));
        }
        return resp;
    }

    /** The JSON envelope ResponseParser reads: response, error and the hashes. */
    Resp envelope(Site site, JsonNode user, String module, String tag, ObjectNode response, ObjectNode error) {
        ObjectNode env = mapper.createObjectNode();
        env.put("id", module);
        env.put("tag", tag);
        env.put("version", data.path("version").asText());
        env.set("response", response == null ? NullNode.getInstance() : response);
        env.set("error", error == null ? NullNode.getInstance() : error);
        env.put("stateHash", stateHash(site, user));
        env.put("deployHash", deployHash);
        env.put("navigationMenuAPIHash", navigationMenuHash(site));
        env.put("userMenuAPIHash", userMenuHash(site, user));
        env.put("siteConfigAPIHash", siteConfigHash(site));
        env.put("unreadMessageCount", unread(user));
        return Resp.json(env);
    }

    ObjectNode error(int code, String title, String message) {
        ObjectNode e = mapper.createObjectNode();
        e.put("code", code);
        e.put("title", title);
        e.put("message", message);
        return e;
    }

    ObjectNode hello(Site site) {
        ObjectNode r = mapper.createObjectNode();
        r.put("id", site.id);
        r.put("title", site.title);
        r.put("version", data.path("version").asText());
        r.put("appURL", rootUrl());
        r.put("rootURL", base(site));
        r.put("homeURL", pageUrl(site, site.node.path("home").asText("home")));
        r.put("authority", site.node.path("authority").asText());
        String login = pagePath(site, "login");
        if (login != null) {
            r.put("authfailedURL", loginUrl(site, true));
        }
        ArrayNode modules = r.putArray("modules");
        Set<String> seen = new LinkedHashSet<>();
        for (JsonNode page : site.node.path("pages")) {
            String module = page.path("path").asText().split("/")[0];
            if (seen.add(module)) {
                ObjectNode m = modules.addObject();
                m.put("id", module);
                m.put("parentId", module);
                JsonNode root = findByPath(site.node.path("pages"), module);
                m.put("title", root != null ? root.path("title").asText(module) : module);
            }
        }
        JsonNode messaging = data.path("messaging");
        if (messaging.has("id")) {
            ObjectNode m = modules.addObject();
            m.put("id", messaging.path("id").asText());
            m.put("parentId", messaging.path("parentId").asText("kurogo_messaging"));
            m.put("title", messaging.path("title").asText());
        }
        r.set("capabilities", site.node.path("capabilities").deepCopy());
        return r;
    }

    ObjectNode sites() {
        ObjectNode r = mapper.createObjectNode();
        ObjectNode list = r.putObject("sites");
        for (JsonNode node : data.path("sites")) {
            Site site = new Site(node);
            ObjectNode s = list.putObject(site.id);
            s.put("id", site.id);
            s.put("title", site.title);
            s.put("rootURL", base(site));
            s.put("homeURL", pageUrl(site, node.path("home").asText("home")));
            JsonNode location = node.path("location");
            if (location.has("lat")) {
                s.put("lat", location.path("lat").asDouble());
                s.put("lon", location.path("lon").asDouble());
            }
        }
        r.put("defaultSite", defaultSite().id);
        return r;
    }

    ObjectNode siteConfig(Site site) {
        ObjectNode r = mapper.createObjectNode();
        r.set("theme", site.node.path("theme").deepCopy());
        r.set("navigationGroupLinks", groupLinks(site));
        r.put("siteHomeHasNavigationBar", site.node.path("siteHomeHasNavigationBar").asBoolean(false));
        return r;
    }

    ObjectNode navigation(Site site, JsonNode user) {
        ObjectNode r = mapper.createObjectNode();
        r.set("navigationGroupLinks", groupLinks(site));
        r.put("siteHomeHasNavigationBar", site.node.path("siteHomeHasNavigationBar").asBoolean(false));
        ArrayNode menus = r.putArray("menus");
        ObjectNode nav = navigationMenu(site);
        nav.put("id", "navigation");
        menus.add(nav);
        ObjectNode userMenu = userMenu(site, user);
        userMenu.put("id", "user");
        menus.add(userMenu);
        return r;
    }

    ObjectNode menus(Site site, JsonNode user, String which) {
        ObjectNode r = mapper.createObjectNode();
        if (which == null || which.isEmpty() || "navigation".equals(which)) {
            r.set("navigation", navigationMenu(site));
        }
        if (which == null || which.isEmpty() || "user".equals(which)) {
            r.set("user", userMenu(site, user));
        }
        return r;
    }

    ObjectNode outboundLink(String url) {
        ObjectNode r = mapper.createObjectNode();
        if (url != null && !url.isEmpty()) {
            int clicks = outboundClicks.merge(url, 1, Integer::sum);
            r.put("url", url);
            r.put("clicks", clicks);
        } else {
            ObjectNode links = r.putObject("links");
            for (Map.Entry<String, Integer> e : outboundClicks.entrySet()) {
                links.put(e.getKey(), e.getValue());
            }
        }
        return r;
    }

    /**
     * The nearest site whose radius holds the position. A site other than the asking one gives a
     * prompt to switch (LocateSiteRequest shows it); no site, or the asking site, gives no prompt.
     */
    ObjectNode locateSite(Site current, Req req) {
        ObjectNode r = mapper.createObjectNode();
        ObjectNode summary = r.putObject("summary");
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(first(req.param("_kgourl_lat"), req.param("lat")));
            lon = Double.parseDouble(first(req.param("_kgourl_lon"), req.param("lon")));
        } catch (RuntimeException e) {
            summary.put("located", false);
            summary.put("reason", "no position");
            return r;
        }
        Site nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (JsonNode node : data.path("sites")) {
            JsonNode location = node.path("location");
            if (!location.has("lat")) {
                continue;
            }
            double d = distance(lat, lon, location.path("lat").asDouble(), location.path("lon").asDouble());
            if (d <= location.path("radius").asDouble(0) && d < nearestDistance) {
                nearest = new Site(node);
                nearestDistance = d;
            }
        }
        if (nearest == null) {
            summary.put("located", false);
            summary.put("reason", "no site near");
            return r;
        }
        summary.put("located", true);
        summary.put("siteId", nearest.id);
        summary.put("distance", Math.round(nearestDistance));
        if (nearest.id.equals(current.id)) {
            summary.put("current", true);
            return r;
        }
        ObjectNode prompt = r.putObject("prompt");
        prompt.put("title", nearest.title);
        prompt.put("message", "You are " + Math.round(nearestDistance) + " m from " + nearest.title
                + ". Switch from " + current.title + " to " + nearest.title + "?");
        prompt.put("confirmButtonTitle", "Switch to " + nearest.title);
        prompt.put("confirmButtonWebURL", siteSwitchUrl(nearest));
        prompt.put("cancelButtonTitle", "Stay on " + current.title);
        return r;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- menus

    ObjectNode navigationMenu(Site site) {
        JsonNode nav = site.node.path("navigation");
        ObjectNode m = mapper.createObjectNode();
        m.put("title", nav.path("title").asText(site.title));
        if (nav.has("titleOpen")) {
            m.put("titleOpen", nav.path("titleOpen").asText());
        }
        if (nav.has("image")) {
            m.put("image", href(site, nav.path("image").asText()));
        }
        m.set("sections", sections(site, nav.path("sections")));
        String search = pagePath(site, "search");
        if (search != null) {
            ObjectNode form = m.putObject("siteSearchForm");
            form.put("actionURL", pageUrl(site, search));
            form.put("textInputName", searchParam(site));
            form.put("textInputPlaceholder", site.node.path("search").path("placeholder").asText("Search"));
        }
        JsonNode footer = nav.path("footer");
        if (footer.isObject()) {
            ObjectNode f = footer.deepCopy();
            if (footer.has("siteTextURL")) {
                f.put("siteTextURL", href(site, footer.path("siteTextURL").asText()));
            }
            m.set("footer", f);
        }
        return m;
    }

    /** The data's user menu, after a first section that depends on who is signed in. */
    ObjectNode userMenu(Site site, JsonNode user) {
        JsonNode menu = site.node.path("userMenu");
        ObjectNode m = mapper.createObjectNode();
        m.put("title", menu.path("title").asText("You"));
        ArrayNode sections = m.putArray("sections");
        ObjectNode account = sections.addObject();
        account.put("id", "account");
        account.put("type", "list");
        ArrayNode links = account.putArray("links");
        String accountPage = pagePath(site, "user");
        if (user != null) {
            account.put("heading", user.path("name").asText());
            if (accountPage != null) {
                links.add(linkNode(site, "Signed in as " + user.path("name").asText(), null, pageUrl(site, accountPage)));
            }
            if (pagePath(site, "logout") != null) {
                links.add(linkNode(site, "Sign out", null, logoutUrl(site)));
            }
        } else {
            account.put("heading", "Account");
            if (pagePath(site, "login") != null) {
                links.add(linkNode(site, "Sign in", null, loginUrl(site, true)));
            }
        }
        sections.addAll(sections(site, menu.path("sections")));
        return m;
    }

    ArrayNode sections(Site site, JsonNode sections) {
        ArrayNode out = mapper.createArrayNode();
        for (JsonNode section : sections) {
            ObjectNode s = out.addObject();
            s.put("id", section.path("id").asText());
            s.put("type", "list");
            s.put("heading", section.path("heading").asText(""));
            ArrayNode links = s.putArray("links");
            for (JsonNode link : section.path("links")) {
                ObjectNode l = linkNode(site, link.path("title").asText(), link.path("subtitle").asText(null),
                        href(site, link.path("href").asText()));
                if (link.has("image")) {
                    l.put("image", href(site, link.path("image").asText()));
                    l.put("imageAlt", link.path("imageAlt").asText(link.path("title").asText()));
                }
                links.add(l);
            }
        }
        return out;
    }

    ObjectNode groupLinks(Site site) {
        ObjectNode out = mapper.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> it = site.node.path("navigationGroupLinks").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            ObjectNode l = linkNode(site, e.getValue().path("title").asText(), null,
                    href(site, e.getValue().path("href").asText()));
            l.put("id", e.getKey());
            out.set(e.getKey(), l);
        }
        return out;
    }

    ObjectNode linkNode(Site site, String title, String subtitle, String url) {
        ObjectNode l = mapper.createObjectNode();
        l.put("title", title);
        if (subtitle != null) {
            l.put("subtitle", subtitle);
        }
        l.put("url", url);
        return l;
    }

    // ---------------------------------------------------------------- push registration

    Resp pushRegister(Site site, Req req) {
        JsonNode user = user(site, req);
        String token = req.param("device_token");
        if (token == null || token.isEmpty()) {
            return envelope(site, user, messagingId(), "register", null,
                    error(400, "Missing device token", "The request has no device_token."));
        }
        String deviceId = req.param("device_id");
        Registration reg = deviceId == null ? null : registrations.get(deviceId);
        if (reg == null || !reg.passKey.equals(req.param("pass_key"))) {
            reg = new Registration();
            reg.deviceId = "android-" + deviceCounter.incrementAndGet();
            reg.passKey = randomHex(16);
        }
        reg.token = token;
        reg.platform = req.param("platform");
        reg.appId = req.param("app_id");
        reg.siteId = site.id;
        registrations.put(reg.deviceId, reg);
        ObjectNode r = mapper.createObjectNode();
        r.put("device_id", reg.deviceId);
        r.put("pass_key", reg.passKey);
        return envelope(site, user, messagingId(), "register", r, null);
    }

    /** An empty response object means success to PushRegistrationRequest. */
    Resp pushUnregister(Site site, Req req) {
        JsonNode user = user(site, req);
        String deviceId = req.param("device_id");
        Registration reg = deviceId == null ? null : registrations.get(deviceId);
        if (reg == null || !reg.passKey.equals(req.param("pass_key"))) {
            return envelope(site, user, messagingId(), "unregister", null,
                    error(403, "Unknown device", "No device is registered with that id and pass key."));
        }
        registrations.remove(deviceId);
        return envelope(site, user, messagingId(), "unregister", mapper.createObjectNode(), null);
    }

    // ---------------------------------------------------------------- login return API

    /**
     * The login return API (SessionResponse): a login ticket from the login redirect, or the
     * session cookie, gives the session's state; it sets the session cookie.
     */
    Resp loginReturn(Site site, Req req) {
        String action = first(req.param("action"), "login");
        String ticket = req.param("ticket");
        Session session = ticket == null ? null : tickets.remove(ticket);
        if (session == null) {
            session = session(site, req);
        }
        ObjectNode r = mapper.createObjectNode();
        Resp resp;
        if ("logout".equals(action)) {
            if (session != null) {
                sessions.remove(session.id);
            }
            r.put("logout", true);
            r.put("authority", site.node.path("authority").asText());
            r.put("returnURL", enc(returnTarget(site, req, pageUrl(site, site.node.path("home").asText("home")))));
            resp = envelope(site, null, pagePath(site, "login"), "return", r, null);
            resp.header("Set-Cookie", expiredCookie(site));
        } else if (session != null && session.alive() && session.siteId.equals(site.id)) {
            resp = loggedIn(site, req, session, r);
        } else {
            r.put("login", false);
            r.put("authority", site.node.path("authority").asText());
            r.put("returnURL", enc(pageUrl(site, site.node.path("home").asText("home"))));
            resp = envelope(site, null, pagePath(site, "login"), "return", r, null);
        }
        return resp;
    }

    /** The token login API given as loginTokenAPI: a stored token signs its user in again. */
    Resp loginToken(Site site, Req req) {
        String[] login = loginTokens.get(first(req.param("token"), ""));
        ObjectNode r = mapper.createObjectNode();
        if (login == null || !login[0].equals(site.id) || findUser(login[1]) == null) {
            r.put("login", false);
            r.put("authority", site.node.path("authority").asText());
            r.put("returnURL", enc(loginUrl(site, true)));
            return envelope(site, null, pagePath(site, "login"), "token", r, null);
        }
        Session session = newSession(site, login[1]);
        return loggedIn(site, req, session, r);
    }

    Resp loggedIn(Site site, Req req, Session session, ObjectNode r) {
        String token = null;
        for (Map.Entry<String, String[]> e : loginTokens.entrySet()) {
            if (e.getValue()[0].equals(site.id) && e.getValue()[1].equals(session.username)) {
                token = e.getKey();
            }
        }
        if (token == null) {
            token = randomHex(20);
            loginTokens.put(token, new String[] {site.id, session.username});
        }
        r.put("login", true);
        r.put("authority", site.node.path("authority").asText());
        r.put("userId", session.username);
        r.put("returnURL", enc(returnTarget(site, req, session.successUrl)));
        r.put("loginTokenAPI", enc(pageUrl(site, pagePath(site, "login")) + "/token.json?token=" + token));
        if (req.path.endsWith("token.json")) {
            // the token the app keeps encrypted (EncryptService): a return API that signs in again
            r.put("token", r.path("loginTokenAPI").asText());
        }
        Resp resp = envelope(site, findUser(session.username), pagePath(site, "login"),
                req.path.endsWith("token.json") ? "token" : "return", r, null);
        resp.header("Set-Cookie", sessionCookie(site, session));
        return resp;
    }

    /** Where the app goes after a login: the from URL, then the referer, then the fallback. */
    String returnTarget(Site site, Req req, String fallback) {
        String from = decodeUrl(req.param("_kgologin_from_url"));
        if (from != null && !from.isEmpty()) {
            return from;
        }
        String referer = decodeUrl(req.param("_kgologin_referer_url"));
        if (referer != null && !referer.isEmpty()) {
            return referer;
        }
        return fallback != null ? fallback : pageUrl(site, site.node.path("home").asText("home"));
    }

    // ---------------------------------------------------------------- sessions and users

    Session newSession(Site site, String username) {
        Session s = new Session();
        s.id = randomHex(16);
        s.siteId = site.id;
        s.username = username;
        s.expires = System.currentTimeMillis() + data.path("sessionMinutes").asLong(60) * 60000L;
        sessions.put(s.id, s);
        return s;
    }

    Session session(Site site, Req req) {
        String id = req.cookie(cookieName());
        Session s = id == null ? null : sessions.get(id);
        if (s == null || !s.alive() || !s.siteId.equals(site.id)) {
            return null;
        }
        return s;
    }

    /** The signed-in user of the request (session cookie), or null. */
    JsonNode user(Site site, Req req) {
        Session s = session(site, req);
        return s == null ? null : findUser(s.username);
    }

    JsonNode findUser(String username) {
        for (JsonNode u : data.path("users")) {
            if (u.path("username").asText().equals(username)) {
                return u;
            }
        }
        return null;
    }

    String cookieName() {
        return data.path("sessionCookie").asText("KGOSESSID");
    }

    String sessionCookie(Site site, Session s) {
        return cookieName() + "=" + s.id + "; Path=" + cookiePath(site) + "; HttpOnly";
    }

    String expiredCookie(Site site) {
        return cookieName() + "=; Path=" + cookiePath(site) + "; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
    }

    static String cookiePath(Site site) {
        return site.path.isEmpty() ? "/" : site.path;
    }

    // ---------------------------------------------------------------- hashes

    String stateHash(Site site, JsonNode user) {
        return md5(site.id + "|" + (user == null ? "" : user.path("username").asText()) + "|" + deployHash);
    }

    String navigationMenuHash(Site site) {
        return md5(navigationMenu(site).toString());
    }

    String userMenuHash(Site site, JsonNode user) {
        return md5(userMenu(site, user).toString());
    }

    String siteConfigHash(Site site) {
        return md5(siteConfig(site).toString());
    }

    static String unread(JsonNode user) {
        return user == null ? "0" : String.valueOf(user.path("unread").asInt(0));
    }

    /** The device class the server reports in X-Kurogo-Device (kept as the client sends it back). */
    static String device(Req req) {
        String sent = req.header("X-Kurogo-Device");
        if (sent != null && !sent.isEmpty()) {
            return sent;
        }
        String agent = first(req.header("User-Agent"), "");
        return agent.contains("Android") ? "compliant-android" : "compliant-computer";
    }

    // ---------------------------------------------------------------- sites and URLs

    Site site(String id) {
        for (JsonNode node : data.path("sites")) {
            if (node.path("id").asText().equals(id)) {
                return new Site(node);
            }
        }
        return null;
    }

    Site defaultSite() {
        Site s = site(data.path("defaultSite").asText());
        return s != null ? s : new Site(data.path("sites").get(0));
    }

    /** The site whose path holds the request path; the root and anything else is the default site. */
    Site siteFor(String path) {
        Site best = null;
        for (JsonNode node : data.path("sites")) {
            Site s = new Site(node);
            if (!s.path.isEmpty() && inPath(path, s.path) && (best == null || s.path.length() > best.path.length())) {
                best = s;
            }
        }
        return best != null ? best : defaultSite();
    }

    static boolean inPath(String path, String prefix) {
        return !prefix.isEmpty() && (path.equals(prefix) || path.startsWith(prefix + "/"));
    }

    String base(Site site) {
        return rootUrl() + site.path;
    }

    String pageUrl(Site site, String path) {
        return base(site) + "/" + path;
    }

    /** The path of the site's first page of a kind, or null. */
    static String pagePath(Site site, String kind) {
        for (JsonNode page : site.node.path("pages")) {
            if (kind.equals(page.path("kind").asText())) {
                return page.path("path").asText();
            }
        }
        return null;
    }

    static JsonNode findByPath(JsonNode list, String path) {
        for (JsonNode item : list) {
            if (item.path("path").asText().equals(path)) {
                return item;
            }
        }
        return null;
    }

    String messagingId() {
        return data.path("messaging").path("id").asText("notifications");
    }

    static String searchParam(Site site) {
        return site.node.path("search").path("param").asText("filter");
    }

    /** A link of type site with _kgourl_siteswitch, which UrlRouter.switchSite follows. */
    String siteSwitchUrl(Site target) {
        return base(target) + "?_kgourl_type=site&_kgourl_siteswitch=" + enc(target.id);
    }

    /** The login link: _kgologin_action=login with the site's authority. */
    String loginUrl(Site site, boolean inApp) {
        return pageUrl(site, pagePath(site, "login")) + "?_kgologin_action=login&_kgologin_authority="
                + enc(site.node.path("authority").asText())
                + (inApp ? "&_kgologin_native_browser_context=internal" : "");
    }

    String logoutUrl(Site site) {
        return pageUrl(site, pagePath(site, "logout")) + "?_kgologin_action=logout&_kgologin_authority="
                + enc(site.node.path("authority").asText()) + "&_kgologin_native_browser_context=internal";
    }

    String returnApiUrl(Site site, String action, String ticket) {
        return pageUrl(site, pagePath(site, "login")) + "/return.json?action=" + action
                + (ticket == null ? "" : "&ticket=" + ticket);
    }

    static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z]+)(?::([^}]+))?\\}");
    static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");

    /** Resolves an href of the data file (placeholders; no scheme = relative to the site base). */
    String href(Site site, String href) {
        if (href == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(href);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String arg = m.group(2);
            Site other = arg == null ? site : site(arg);
            String value;
            switch (m.group(1)) {
                case "base":
                    value = other == null ? "" : base(other);
                    break;
                case "host":
                    value = host + ":" + port;
                    break;
                case "root":
                    value = rootUrl();
                    break;
                case "external":
                    // the same server under its loopback address: a host the app takes as another site's
                    value = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
                    break;
                case "switch":
                    value = other == null ? "" : siteSwitchUrl(other);
                    break;
                case "login":
                    value = loginUrl(site, !"tab".equals(arg));
                    break;
                case "logout":
                    value = logoutUrl(site);
                    break;
                default:
                    value = m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        String url = out.toString();
        if (SCHEME.matcher(url).matches()) {
            return url;
        }
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        return base(site) + "/" + url;
    }

    // ---------------------------------------------------------------- small helpers

    static String first(String a, String b) {
        return a != null && !a.isEmpty() ? a : b;
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A URL parameter value; still-encoded URLs (the app decodes some twice) are decoded again. */
    static String decodeUrl(String s) {
        if (s == null) {
            return null;
        }
        while (s.matches("(?i)^https?%3A.*")) {
            s = dec(s);
        }
        return s;
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    // ---------------------------------------------------------------- value classes

    /** A site of the data file. */
    static final class Site {
        final JsonNode node;
        final String id;
        final String title;
        final String path;

        Site(JsonNode node) {
            this.node = node;
            this.id = node.path("id").asText();
            this.title = node.path("title").asText(id);
            String p = node.path("path").asText("/" + id);
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            this.path = p;
        }
    }

    static final class Registration {
        String deviceId;
        String passKey;
        String token;
        String platform;
        String appId;
        String siteId;
    }

    static final class Session {
        String id;
        String siteId;
        String username;
        String successUrl;
        long expires;

        boolean alive() {
            return System.currentTimeMillis() < expires;
        }
    }

    /** A request as the server saw it, for tests. */
    public static final class RecordedRequest {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        RecordedRequest(Req req) {
            method = req.method;
            path = req.rawPath;
            query = req.rawQuery;
            Map<String, List<String>> h = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : req.headers.entrySet()) {
                h.put(e.getKey().toLowerCase(Locale.ROOT), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            }
            headers = Collections.unmodifiableMap(h);
            body = new String(req.body, StandardCharsets.UTF_8);
        }

        /** A query or form parameter of the request. */
        public String param(String name) {
            List<String> v = parseQuery(query).get(name);
            if (v == null && body != null) {
                v = parseQuery(body).get(name);
            }
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public String header(String name) {
            List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return out;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k;
            String v;
            try {
                k = dec(eq < 0 ? pair : pair.substring(0, eq));
                v = eq < 0 ? "" : dec(pair.substring(eq + 1));
            } catch (IllegalArgumentException e) {
                continue;
            }
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    /** An incoming request: method, path, query and form parameters, headers, cookies, body. */
    static final class Req {
        final String method;
        final String rawPath;
        final String path;
        final String rawQuery;
        final String url;
        final Map<String, List<String>> query;
        final Map<String, List<String>> form;
        final Map<String, List<String>> headers;
        final byte[] body;

        Req(HttpExchange ex, String root) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            rawPath = ex.getRequestURI().getRawPath();
            path = ex.getRequestURI().getPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            url = root + rawPath + (rawQuery == null ? "" : "?" + rawQuery);
            query = parseQuery(rawQuery);
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
            String type = first(header("Content-Type"), "").toLowerCase(Locale.ROOT);
            form = type.startsWith("application/x-www-form-urlencoded")
                    ? parseQuery(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** A query parameter, else a form field. */
        String param(String name) {
            List<String> v = query.get(name);
            if (v == null) {
                v = form.get(name);
            }
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String cookie(String name) {
            String all = header("Cookie");
            if (all == null) {
                return null;
            }
            for (String c : all.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
                    return c.substring(eq + 1).trim();
                }
            }
            return null;
        }

        boolean isPost() {
            return "POST".equals(method);
        }
    }

    /** A response to send. */
    static final class Resp {
        int status = 200;
        String type;
        byte[] body = new byte[0];
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Resp header(String name, String value) {
            headers.computeIfAbsent(name, x -> new ArrayList<>()).add(value);
            return this;
        }

        static Resp html(int status, String html) {
            Resp r = new Resp();
            r.status = status;
            r.type = "text/html; charset=utf-8";
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Resp json(JsonNode json) {
            Resp r = new Resp();
            r.type = "application/json; charset=utf-8";
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            r.header("Cache-Control", "no-cache");
            return r;
        }

        static Resp bytes(String type, byte[] body) {
            Resp r = new Resp();
            r.type = type;
            r.body = body;
            return r;
        }

        static Resp redirect(String location) {
            Resp r = new Resp();
            r.status = 302;
            r.header("Location", location);
            r.header("Cache-Control", "no-store");
            return r;
        }
    }
}
