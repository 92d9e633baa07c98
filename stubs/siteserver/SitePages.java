/*
 * Part of the site server stand-in (see SiteServer): the app's site server cannot be had here, so
 * this small replacement serves the HTML pages and files of the data file, each page of a "kind":
 * content, people, search, form, ajax, login, logout, user, bridge, downloads, error, redirect.
 * Pages carry the X-Kurogo-* headers PageHeader reads, an ETag and Cache-Control; "auth" puts a
 * page or file behind a realm (HttpAuth), "protected": "session" behind the web login; a file's
 * "disposition" replaces its Content-Disposition header.
 */
package siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import siteserver.SiteServer.Req;
import siteserver.SiteServer.Resp;
import siteserver.SiteServer.Site;

class SitePages {

    final SiteServer server;

    SitePages(SiteServer server) {
        this.server = server;
    }

    Resp serve(Site site, String rest, Req req) {
        String path = rest;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.equals("index")) {
            path = "";
        } else if (path.endsWith("/index")) {
            path = path.substring(0, path.length() - "/index".length());
        }
        if (path.isEmpty()) {
            path = site.node.path("home").asText("home");
        }
        JsonNode page = SiteServer.findByPath(site.node.path("pages"), path);
        JsonNode file = page == null ? SiteServer.findByPath(site.node.path("files"), path) : null;
        JsonNode item = page != null ? page : file;
        if (item == null) {
            return notFound(site, req, rest);
        }
        if (item.has("auth")) {
            Resp challenge = server.auth.guard(item.path("auth").asText(), req);
            if (challenge != null) {
                return challenge;
            }
        }
        JsonNode user = server.user(site, req);
        if ("session".equals(item.path("protected").asText()) && user == null) {
            // A login redirect: PageInterceptor hands it to the app's login flow.
            return Resp.redirect(server.loginUrl(site, true) + "&_kgologin_from_url=" + SiteServer.enc(req.url));
        }
        if (file != null) {
            return file(site, file, req);
        }
        switch (page.path("kind").asText("content")) {
            case "people":
                return finish(site, page, req, user, 200, title(page), people(site));
            case "search":
                return search(site, page, req, user);
            case "form":
                return form(site, page, req, user);
            case "ajax":
                return ajax(req, user);
            case "login":
                return login(site, page, req, user);
            case "logout":
                return logout(site, req);
            case "user":
                return finish(site, page, req, user, 200, title(page), account(site, user));
            case "bridge":
                return bridge(site, page, req, user);
            case "downloads":
                return finish(site, page, req, user, 200, title(page), downloads(site));
            case "error":
                return finish(site, page, req, user, page.path("status").asInt(500), title(page), paragraphs(page));
            case "redirect":
                return Resp.redirect(server.href(site, page.path("to").asText()));
            default:
                return finish(site, page, req, user, 200, title(page), paragraphs(page) + links(site, page.path("links")));
        }
    }

    // ---------------------------------------------------------------- page frame, headers, caching

    Resp finish(Site site, JsonNode page, Req req, JsonNode user, int status, String title, String body) {
        return finish(site, page, req, user, status, title, body, "");
    }

    Resp finish(Site site, JsonNode page, Req req, JsonNode user, int status, String title, String body, String head) {
        Resp r = Resp.html(status, layout(site, title, user, body, head));
        pageHeaders(r, site, page, req, user, title);
        if (status == 200 && !req.isPost()) {
            caching(r, page, req);
        } else {
            r.header("Cache-Control", "no-store");
        }
        return r;
    }

    String layout(Site site, String title, JsonNode user, String body, String head) {
        String background = site.node.path("theme").path("styles").path("body_background_color").asText("#FFFFFF")
                .replaceAll("[^#0-9A-Za-z]", "");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:0 12px;background:" + background + "}</style>\n"
                + head + "</head><body>\n"
                + "<p id=\"site\">" + esc(site.title) + "</p>\n"
                + "<p id=\"session\">" + (user != null ? "Signed in as " + esc(user.path("name").asText()) : "Not signed in") + "</p>\n"
                + "<h1>" + esc(title) + "</h1>\n"
                + body
                + "</body></html>\n";
    }

    /** The X-Kurogo-* headers PageHeader.parseHeaders reads. */
    void pageHeaders(Resp r, Site site, JsonNode page, Req req, JsonNode user, String title) {
        String path = page == null ? "error/notfound" : page.path("path").asText();
        int slash = path.indexOf('/');
        r.header("X-Kurogo-Version", server.data.path("version").asText());
        r.header("X-Kurogo-Device", SiteServer.device(req));
        r.header("X-Kurogo-Page-Title", URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20"));
        r.header("X-Kurogo-Page-Module", slash < 0 ? path : path.substring(0, slash));
        r.header("X-Kurogo-Page-Command", slash < 0 ? "index" : path.substring(slash + 1));
        if (page != null && page.has("navigationGroup")) {
            r.header("X-Kurogo-Page-NavigationGroup", page.path("navigationGroup").asText());
        }
        r.header("X-Kurogo-Page-StateHash", server.stateHash(site, user));
        r.header("X-Kurogo-Page-NavigationMenuAPIHash", server.navigationMenuHash(site));
        r.header("X-Kurogo-Page-UserMenuAPIHash", server.userMenuHash(site, user));
        r.header("X-Kurogo-Page-SiteConfigAPIHash", server.siteConfigHash(site));
        r.header("X-Kurogo-Page-UnreadMessageCount", SiteServer.unread(user));
        r.header("X-Kurogo-Page-PullToRefresh", page != null && page.path("pullToRefresh").asBoolean(false) ? "1" : "0");
        r.header("X-Kurogo-Page-RefreshOnReturn", page != null && page.path("refreshOnReturn").asBoolean(false) ? "1" : "0");
        if (page != null && page.has("autoRefreshStale")) {
            r.header("X-Kurogo-Page-AutoRefreshStale", page.path("autoRefreshStale").asBoolean() ? "1" : "0");
        }
    }

    /**
     * An ETag on every page; "cache": {"maxAge": N} makes a page one the app's cache may keep
     * (public, max-age, Last-Modified); a matching If-None-Match or If-Modified-Since gives 304.
     */
    void caching(Resp r, JsonNode item, Req req) {
        String etag = "\"" + SiteServer.md5(r.body).substring(0, 16) + "\"";
        boolean restricted = item.has("auth") || item.has("protected");
        boolean cacheable = item.has("cache");
        r.header("ETag", etag);
        if (cacheable) {
            r.header("Cache-Control", (restricted ? "private" : "public") + ", max-age=" + item.path("cache").path("maxAge").asInt(60));
            r.header("Last-Modified", httpDate(server.dataModified));
        } else {
            r.header("Cache-Control", restricted ? "private, no-cache" : "no-cache");
        }
        String ifNoneMatch = req.header("If-None-Match");
        boolean notModified;
        if (ifNoneMatch != null) {
            notModified = ifNoneMatch.equals("*") || List.of(ifNoneMatch.split("\\s*,\\s*")).contains(etag);
        } else {
            notModified = cacheable && notModifiedSince(req.header("If-Modified-Since"));
        }
        if (notModified) {
            r.status = 304;
            r.body = new byte[0];
        }
    }

    boolean notModifiedSince(String since) {
        if (since == null) {
            return false;
        }
        try {
            long time = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().getEpochSecond();
            return server.dataModified / 1000 <= time;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    Resp notFound(Site site, Req req, String rest) {
        String body = "<p id=\"error\">There is no page at " + esc(req.rawPath) + ".</p>\n"
                + "<p><a href=\"" + esc(server.pageUrl(site, site.node.path("home").asText("home"))) + "\">Home</a></p>\n";
        Resp r = Resp.html(404, layout(site, "Page not found", server.user(site, req), body, ""));
        pageHeaders(r, site, null, req, server.user(site, req), "Page not found");
        r.header("Cache-Control", "no-store");
        return r;
    }

    // ---------------------------------------------------------------- content

    static String title(JsonNode page) {
        return page.path("title").asText(page.path("path").asText());
    }

    static String paragraphs(JsonNode page) {
        StringBuilder sb = new StringBuilder();
        for (JsonNode p : page.path("text")) {
            sb.append("<p>").append(esc(p.asText())).append("</p>\n");
        }
        return sb.toString();
    }

    String links(Site site, JsonNode links) {
        if (links.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder("<ul class=\"links\">\n");
        for (JsonNode link : links) {
            sb.append("<li><a href=\"").append(esc(server.href(site, link.path("href").asText()))).append("\">")
                    .append(esc(link.path("title").asText())).append("</a></li>\n");
        }
        return sb.append("</ul>\n").toString();
    }

    String people(Site site) {
        StringBuilder sb = new StringBuilder("<ul id=\"people\">\n");
        for (JsonNode p : site.node.path("people")) {
            sb.append("<li><strong>").append(esc(p.path("name").asText())).append("</strong>");
            if (p.has("title")) {
                sb.append(", ").append(esc(p.path("title").asText()));
            }
            sb.append("<br>");
            if (p.has("email")) {
                sb.append("<a href=\"mailto:").append(esc(p.path("email").asText())).append("\">")
                        .append(esc(p.path("email").asText())).append("</a> ");
            }
            if (p.has("phone")) {
                sb.append("<a href=\"tel:").append(esc(p.path("phone").asText())).append("\">Call</a> ")
                        .append("<a href=\"sms:").append(esc(p.path("phone").asText())).append("\">Text</a>");
            }
            sb.append("</li>\n");
        }
        return sb.append("</ul>\n").toString();
    }

    String account(Site site, JsonNode user) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p id=\"user-name\">").append(esc(user.path("name").asText())).append("</p>\n");
        sb.append("<dl><dt>User name</dt><dd id=\"user-id\">").append(esc(user.path("username").asText())).append("</dd>");
        sb.append("<dt>Unread messages</dt><dd id=\"unread\">").append(SiteServer.unread(user)).append("</dd></dl>\n");
        if (SiteServer.pagePath(site, "logout") != null) {
            sb.append("<p><a id=\"logout\" href=\"").append(esc(server.logoutUrl(site))).append("\">Sign out</a></p>\n");
        }
        return sb.toString();
    }

    String downloads(Site site) {
        StringBuilder sb = new StringBuilder("<ul id=\"files\">\n");
        for (JsonNode file : site.node.path("files")) {
            String path = file.path("path").asText();
            sb.append("<li><a href=\"").append(esc(server.pageUrl(site, path))).append("\">")
                    .append(esc(file.path("title").asText(path))).append("</a> (")
                    .append(esc(file.path("type").asText().toUpperCase(Locale.ROOT)));
            if ("session".equals(file.path("protected").asText())) {
                sb.append(", sign-in needed");
            }
            if (file.has("auth")) {
                sb.append(", ").append(esc(file.path("auth").asText())).append(" password needed");
            }
            sb.append(")");
            if ("ics".equals(file.path("type").asText())) {
                sb.append(" <a href=\"webcal://").append(esc(server.host + ":" + server.port + site.path + "/" + path))
                        .append("\">Subscribe</a>");
            }
            sb.append("</li>\n");
        }
        sb.append("</ul>\n<h2>Events</h2>\n<ul id=\"events\">\n");
        for (JsonNode event : site.node.path("events")) {
            sb.append("<li>").append(esc(event.path("title").asText())).append(", ")
                    .append(esc(event.path("start").asText()));
            if (event.has("location")) {
                sb.append(", ").append(esc(event.path("location").asText()));
            }
            sb.append("</li>\n");
        }
        return sb.append("</ul>\n").toString();
    }

    // ---------------------------------------------------------------- search

    /** Searches the titles of the site's pages, links, menus, people, events and files. */
    Resp search(Site site, JsonNode page, Req req, JsonNode user) {
        String param = SiteServer.searchParam(site);
        String query = SiteServer.first(req.param(param), "").trim();
        String action = server.pageUrl(site, page.path("path").asText());
        StringBuilder sb = new StringBuilder();
        sb.append("<form id=\"search\" method=\"get\" action=\"").append(esc(action)).append("\">")
                .append("<input type=\"search\" name=\"").append(esc(param)).append("\" value=\"").append(esc(query))
                .append("\" placeholder=\"").append(esc(site.node.path("search").path("placeholder").asText("Search")))
                .append("\"> <button type=\"submit\">Search</button></form>\n");
        String title = title(page);
        if (!query.isEmpty()) {
            title = "Search: " + query;
            List<String[]> results = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            String[] terms = query.toLowerCase(Locale.ROOT).split("\\s+");
            for (String[] entry : corpus(site)) {
                String text = (entry[0] + " " + entry[1]).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String term : terms) {
                    all &= text.contains(term);
                }
                if (all && seen.add(entry[0] + "\n" + entry[2])) {
                    results.add(entry);
                }
            }
            sb.append("<p id=\"result-count\">").append(results.size()).append(results.size() == 1 ? " result" : " results")
                    .append(" for \u201c").append(esc(query)).append("\u201d</p>\n<ol id=\"results\">\n");
            for (String[] r : results) {
                sb.append("<li><a href=\"").append(esc(r[2])).append("\">").append(esc(r[0])).append("</a> <small>")
                        .append(esc(r[3])).append("</small></li>\n");
            }
            sb.append("</ol>\n");
        }
        return finish(site, page, req, user, 200, title, sb.toString());
    }

    /** {title, subtitle, url, where} of everything the search looks at. */
    List<String[]> corpus(Site site) {
        List<String[]> out = new ArrayList<>();
        Set<String> skip = Set.of("ajax", "logout", "redirect", "error", "login");
        for (JsonNode page : site.node.path("pages")) {
            if (!skip.contains(page.path("kind").asText("content"))) {
                out.add(new String[] {title(page), String.join(" ", texts(page.path("text"))),
                        server.pageUrl(site, page.path("path").asText()), "Page"});
            }
        }
        for (JsonNode page : site.node.path("pages")) {
            for (JsonNode link : page.path("links")) {
                out.add(new String[] {link.path("title").asText(), "", server.href(site, link.path("href").asText()),
                        "Link on " + title(page)});
            }
        }
        for (JsonNode menu : new JsonNode[] {site.node.path("navigation"), site.node.path("userMenu")}) {
            for (JsonNode section : menu.path("sections")) {
                for (JsonNode link : section.path("links")) {
                    out.add(new String[] {link.path("title").asText(), link.path("subtitle").asText(""),
                            server.href(site, link.path("href").asText()), "Menu"});
                }
            }
        }
        for (JsonNode p : site.node.path("people")) {
            out.add(new String[] {p.path("name").asText(), p.path("title").asText(""),
                    "mailto:" + p.path("email").asText(), "Person"});
        }
        for (JsonNode event : site.node.path("events")) {
            out.add(new String[] {event.path("title").asText(), event.path("description").asText(""),
                    event.has("href") ? server.href(site, event.path("href").asText())
                            : server.pageUrl(site, SiteServer.first(SiteServer.pagePath(site, "downloads"), "")), "Event"});
        }
        for (JsonNode file : site.node.path("files")) {
            out.add(new String[] {file.path("title").asText(), "", server.pageUrl(site, file.path("path").asText()), "File"});
        }
        return out;
    }

    static List<String> texts(JsonNode array) {
        List<String> out = new ArrayList<>();
        for (JsonNode t : array) {
            out.add(t.asText());
        }
        return out;
    }

    // ---------------------------------------------------------------- form and ajax

    /** GET shows the form (and an ajax button); POST echoes the fields it received. */
    Resp form(Site site, JsonNode page, Req req, JsonNode user) {
        if (req.isPost()) {
            Map<String, List<String>> fields = fields(req);
            StringBuilder sb = new StringBuilder();
            sb.append("<p id=\"received\">Received ").append(fields.size()).append(" fields by ").append(esc(req.method))
                    .append(" (").append(esc(SiteServer.first(req.header("Content-Type"), "no content type"))).append(").</p>\n");
            sb.append("<table id=\"fields\">\n<tr><th>Field</th><th>Value</th></tr>\n");
            for (Map.Entry<String, List<String>> e : fields.entrySet()) {
                for (String v : e.getValue()) {
                    sb.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(esc(v)).append("</td></tr>\n");
                }
            }
            sb.append("</table>\n<p><a href=\"").append(esc(server.pageUrl(site, page.path("path").asText())))
                    .append("\">Send another</a></p>\n");
            return finish(site, page, req, user, 200, title(page) + " received", sb.toString());
        }
        String action = server.pageUrl(site, page.path("path").asText());
        StringBuilder sb = new StringBuilder(paragraphs(page));
        sb.append("<form id=\"form\" method=\"post\" action=\"").append(esc(action)).append("\">\n");
        for (JsonNode f : page.path("fields")) {
            String name = f.path("name").asText();
            String id = "f-" + name;
            sb.append("<p><label for=\"").append(esc(id)).append("\">").append(esc(f.path("label").asText(name)))
                    .append("</label><br>");
            String type = f.path("type").asText("text");
            if ("textarea".equals(type)) {
                sb.append("<textarea id=\"").append(esc(id)).append("\" name=\"").append(esc(name)).append("\"></textarea>");
            } else if ("select".equals(type)) {
                sb.append("<select id=\"").append(esc(id)).append("\" name=\"").append(esc(name)).append("\">");
                for (JsonNode o : f.path("options")) {
                    sb.append("<option>").append(esc(o.asText())).append("</option>");
                }
                sb.append("</select>");
            } else {
                sb.append("<input id=\"").append(esc(id)).append("\" name=\"").append(esc(name)).append("\" type=\"")
                        .append(esc(type)).append("\">");
            }
            sb.append("</p>\n");
        }
        sb.append("<p><button type=\"submit\">Send</button></p>\n</form>\n");
        String head = "";
        if (page.has("ajax")) {
            String ajaxUrl = server.href(site, page.path("ajax").asText());
            sb.append("<h2>Ajax</h2>\n<p><button type=\"button\" id=\"ajax-send\" onclick=\"sendAjax()\">Send with ajax</button></p>\n")
                    .append("<pre id=\"ajax-result\"></pre>\n");
            head = "<script>\nfunction sendAjax() {\n"
                    + "  var form = document.getElementById('form');\n"
                    + "  var fields = {};\n"
                    + "  for (var i = 0; i < form.elements.length; i++) {\n"
                    + "    if (form.elements[i].name) { fields[form.elements[i].name] = form.elements[i].value; }\n"
                    + "  }\n"
                    + "  var xhr = new XMLHttpRequest();\n"
                    + "  xhr.open('POST', " + js(ajaxUrl) + ");\n"
                    + "  xhr.setRequestHeader('Content-Type', 'application/json');\n"
                    + "  xhr.onload = function () { document.getElementById('ajax-result').textContent = xhr.status + ' ' + xhr.responseText; };\n"
                    + "  xhr.send(JSON.stringify(fields));\n"
                    + "}\n</script>\n";
        }
        return finish(site, page, req, user, 200, title(page), sb.toString(), head);
    }

    /** The ajax endpoint: JSON of what it received. */
    Resp ajax(Req req, JsonNode user) {
        ObjectNode o = server.mapper.createObjectNode();
        o.put("method", req.method);
        o.put("path", req.rawPath);
        o.set("query", toJson(req.query));
        o.set("fields", toJson(fields(req)));
        o.put("contentType", req.header("Content-Type"));
        o.put("user", user == null ? null : user.path("username").asText());
        Resp r = Resp.json(o);
        r.headers.remove("Cache-Control");
        r.header("Cache-Control", "no-store");
        return r;
    }

    /** Form fields of a request body: url-encoded, or a JSON object. */
    Map<String, List<String>> fields(Req req) {
        if (!req.form.isEmpty()) {
            return req.form;
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (SiteServer.first(req.header("Content-Type"), "").toLowerCase(Locale.ROOT).contains("json") && req.body.length > 0) {
            try {
                JsonNode json = server.mapper.readTree(req.body);
                json.fields().forEachRemaining(e -> out.computeIfAbsent(e.getKey(), k -> new ArrayList<>())
                        .add(e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString()));
            } catch (Exception e) {
                out.put("_body", List.of(new String(req.body, StandardCharsets.UTF_8)));
            }
        }
        return out;
    }

    ObjectNode toJson(Map<String, List<String>> map) {
        ObjectNode o = server.mapper.createObjectNode();
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            if (e.getValue().size() == 1) {
                o.put(e.getKey(), e.getValue().get(0));
            } else {
                ArrayNode a = o.putArray(e.getKey());
                e.getValue().forEach(a::add);
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- login

    /**
     * GET shows the login form, carrying the _kgologin_* parameters it was given. POST checks the
     * password: right, it starts a session and redirects to the app's native return URL with the
     * _kgologin_* answer (status, action, authority, return API, success and failure URLs); wrong,
     * it shows the form again with an error.
     */
    Resp login(Site site, JsonNode page, Req req, JsonNode user) {
        Map<String, String> login = loginParams(req);
        String error = null;
        if (req.isPost()) {
            if (req.param("cancel") != null) {
                String back = SiteServer.first(SiteServer.decodeUrl(login.get("_kgologin_referer_url")), homeUrl(site));
                return answer(site, login, "cancel", 0, null, back, back);
            }
            String username = SiteServer.first(req.param("username"), "");
            JsonNode account = server.findUser(username);
            if (account != null && account.path("password").asText().equals(req.param("password"))) {
                SiteServer.Session session = server.newSession(site, username);
                String success = SiteServer.first(SiteServer.decodeUrl(login.get("_kgologin_from_url")),
                        SiteServer.first(SiteServer.decodeUrl(login.get("_kgologin_referer_url")), accountUrl(site)));
                session.successUrl = success;
                String ticket = server.randomHex(16);
                server.tickets.put(ticket, session);
                Resp r = answer(site, login, "login", 1, server.returnApiUrl(site, "login", ticket), success, homeUrl(site));
                r.header("Set-Cookie", server.sessionCookie(site, session));
                return r;
            }
            error = "The user name or password is wrong.";
        }
        String action = server.pageUrl(site, page.path("path").asText());
        StringBuilder sb = new StringBuilder();
        if (error != null) {
            sb.append("<p id=\"login-error\" style=\"color:#B00020\">").append(esc(error)).append("</p>\n");
        }
        sb.append("<form id=\"login\" method=\"post\" action=\"").append(esc(action)).append("\">\n");
        for (Map.Entry<String, String> e : login.entrySet()) {
            sb.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                    .append(esc(e.getValue())).append("\">\n");
        }
        sb.append("<p><label for=\"username\">User name</label><br><input id=\"username\" name=\"username\" value=\"")
                .append(esc(SiteServer.first(req.param("username"), ""))).append("\" autocapitalize=\"off\"></p>\n")
                .append("<p><label for=\"password\">Password</label><br><input id=\"password\" name=\"password\" type=\"password\"></p>\n")
                .append("<p><button type=\"submit\" name=\"signin\" value=\"1\">Sign in</button> ")
                .append("<button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button></p>\n</form>\n");
        return finish(site, page, req, user, 200, title(page), sb.toString());
    }

    /** Ends the session and answers the app like a login does, with action logout. */
    Resp logout(Site site, Req req) {
        SiteServer.Session session = server.session(site, req);
        if (session != null) {
            server.sessions.remove(session.id);
        }
        Map<String, String> login = loginParams(req);
        String back = SiteServer.first(SiteServer.decodeUrl(login.get("_kgologin_referer_url")), homeUrl(site));
        Resp r = answer(site, login, "logout", 1, server.returnApiUrl(site, "logout", null), back, homeUrl(site));
        r.header("Set-Cookie", server.expiredCookie(site));
        return r;
    }

    /**
     * The redirect the app's login flow waits for: its _kgologin_native_return_url with the
     * _kgologin_* answer. The URLs the app decodes twice (LoginUtils.getDecodedExtra) are encoded
     * twice; the return API, which it reads as is, once. Without a native return URL (a plain
     * browser) it redirects to the success or failure URL.
     */
    Resp answer(Site site, Map<String, String> login, String action, int status, String returnApi, String success, String failure) {
        String nativeReturn = login.get("_kgologin_native_return_url");
        if (nativeReturn == null || nativeReturn.isEmpty()) {
            return Resp.redirect(status == 1 ? success : failure);
        }
        StringBuilder q = new StringBuilder();
        q.append("_kgologin_status=").append(status);
        q.append("&_kgologin_action=").append(action);
        q.append("&_kgologin_authority=").append(SiteServer.enc(site.node.path("authority").asText()));
        if (returnApi != null) {
            q.append("&_kgologin_return_api=").append(SiteServer.enc(returnApi));
        }
        q.append("&_kgologin_success_url=").append(SiteServer.enc(SiteServer.enc(success)));
        q.append("&_kgologin_failure_url=").append(SiteServer.enc(SiteServer.enc(failure)));
        for (String key : new String[] {"_kgologin_from_url", "_kgologin_referer_url"}) {
            String value = SiteServer.decodeUrl(login.get(key));
            if (value != null && !value.isEmpty()) {
                q.append("&").append(key).append("=").append(SiteServer.enc(SiteServer.enc(value)));
            }
        }
        return Resp.redirect(withQuery(nativeReturn, q.toString()));
    }

    /** Adds a query to a URL; an intent: URL gets it before its #Intent part. */
    static String withQuery(String url, String query) {
        int hash = url.indexOf('#');
        String head = hash < 0 ? url : url.substring(0, hash);
        String tail = hash < 0 ? "" : url.substring(hash);
        return head + (head.contains("?") ? "&" : "?") + query + tail;
    }

    /** The _kgologin_* parameters of a request (query and form). */
    static Map<String, String> loginParams(Req req) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map<String, List<String>> m : List.of(req.query, req.form)) {
            for (Map.Entry<String, List<String>> e : m.entrySet()) {
                if (e.getKey().startsWith("_kgologin_") && !e.getValue().isEmpty()) {
                    out.put(e.getKey(), e.getValue().get(0));
                }
            }
        }
        return out;
    }

    String homeUrl(Site site) {
        return server.pageUrl(site, site.node.path("home").asText("home"));
    }

    String accountUrl(Site site) {
        String account = SiteServer.pagePath(site, "user");
        return account != null ? server.pageUrl(site, account) : homeUrl(site);
    }

    // ---------------------------------------------------------------- bridge

    /**
     * Links and script calls of kgobridge:// commands, each with statusCallback=N; the page's
     * kgoBridge.handleNativeCallback(id, data, error) writes each answer next to its command.
     */
    Resp bridge(Site site, JsonNode page, Req req, JsonNode user) {
        List<String[]> commands = new ArrayList<>();
        int id = 0;
        commands.add(new String[] {"Alert", bridgeUrl("dialog/alert", ++id, "title", site.title,
                "message", user != null ? "Hello " + user.path("name").asText() : "Hello, you are not signed in")});
        List<String> buttons = new ArrayList<>();
        for (JsonNode link : site.node.path("navigation").path("sections").path(0).path("links")) {
            if (buttons.size() < 3) {
                buttons.add(link.path("title").asText().replace(",", " "));
            }
        }
        commands.add(new String[] {"Action sheet", bridgeUrl("dialog/action", ++id, "title", "Go to",
                "message", "Pick a section of " + site.title, "otherButtonTitles", String.join(",", buttons),
                "cancelButtonTitle", "Cancel")});
        ObjectNode share = server.mapper.createObjectNode();
        share.put("shareTitle", site.title);
        share.put("shareURL", homeUrl(site));
        commands.add(new String[] {"Share", bridgeUrl("dialog/share", ++id, "title", "Share " + site.title,
                "_nativeAPI", share.toString())});
        JsonNode person = site.node.path("people").path(0);
        if (!person.isMissingNode()) {
            commands.add(new String[] {"Add contact", bridgeUrl("people/add", ++id, "name", person.path("name").asText(),
                    "firstname", person.path("firstname").asText(""), "lastname", person.path("lastname").asText(""),
                    "email", person.path("email").asText(""), "phone", person.path("phone").asText(""),
                    "title", person.path("title").asText(""))});
        }
        JsonNode event = site.node.path("events").path(0);
        if (!event.isMissingNode()) {
            commands.add(new String[] {"Add event", bridgeUrl("calendar/add", ++id, "title", event.path("title").asText(),
                    "start", String.valueOf(Downloads.seconds(event.path("start").asText())),
                    "end", String.valueOf(Downloads.seconds(event.path("end").asText(event.path("start").asText()))),
                    "location", event.path("location").asText(""), "description", event.path("description").asText(""),
                    "url", event.has("href") ? server.href(site, event.path("href").asText()) : homeUrl(site))});
        }
        commands.add(new String[] {"Watch position", bridgeUrl("geolocation/watch", ++id, "enableHighAccuracy", "true", "timeout", "5000")});
        commands.add(new String[] {"Stop watching", bridgeUrl("geolocation/unwatch", ++id)});
        String plugin = page.path("plugin").asText("qrscanner");
        commands.add(new String[] {"Launch plugin " + plugin, bridgeUrl("plugin/" + plugin, ++id)});
        commands.add(new String[] {"Does plugin " + plugin + " exist?", bridgeUrl("plugin_exists/" + plugin, ++id)});
        commands.add(new String[] {"Unknown command", bridgeUrl("nosuchcommand/run", ++id)});

        StringBuilder sb = new StringBuilder("<ul id=\"commands\">\n");
        for (int i = 0; i < commands.size(); i++) {
            String[] c = commands.get(i);
            int n = i + 1;
            sb.append("<li id=\"cmd-").append(n).append("\"><a href=\"").append(esc(c[1])).append("\">").append(esc(c[0]))
                    .append("</a> <button type=\"button\" data-url=\"").append(esc(c[1]))
                    .append("\" onclick=\"kgoBridge.call(this.getAttribute('data-url'))\">by script</button><br>")
                    .append("<code class=\"answer\" id=\"callback-").append(n).append("\">no answer yet</code></li>\n");
        }
        sb.append("</ul>\n");
        String stateChange = "kgobridge://page/statechange?statehash=" + SiteServer.enc(server.stateHash(site, user))
                + "&navigationMenuAPIState=" + SiteServer.enc(server.navigationMenuHash(site))
                + "&userMenuAPIState=" + SiteServer.enc(server.userMenuHash(site, user))
                + "&siteConfigAPIState=" + SiteServer.enc(server.siteConfigHash(site))
                + "&unreadMessageCountState=" + SiteServer.unread(user);
        sb.append("<p><a id=\"statechange\" href=\"").append(esc(stateChange)).append("\">Report page state</a> ")
                .append("<a id=\"back\" href=\"kgobridge://navigation/back\">Back</a></p>\n");
        sb.append("<h2>Last answer</h2>\n<pre id=\"last-callback\">none</pre>\n");
        String head = "<script>\n"
                + "window.kgoBridge = {\n"
                + "  answers: [],\n"
                + "  call: function (url) { window.location.href = url; },\n"
                + "  handleNativeCallback: function (id, data, error) {\n"
                + "    var text = JSON.stringify({id: id, data: data, error: error});\n"
                + "    this.answers.push(text);\n"
                + "    var el = document.getElementById('callback-' + id);\n"
                + "    if (el) { el.textContent = text; }\n"
                + "    var last = document.getElementById('last-callback');\n"
                + "    if (last) { last.textContent = text; }\n"
                + "    return text;\n"
                + "  }\n"
                + "};\n</script>\n";
        return finish(site, page, req, user, 200, title(page), sb.toString(), head);
    }

    static String bridgeUrl(String command, int callback, String... params) {
        StringBuilder sb = new StringBuilder("kgobridge://").append(command).append("?");
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append(params[i]).append("=").append(SiteServer.enc(params[i + 1]).replace("+", "%20")).append("&");
        }
        return sb.append("statusCallback=").append(callback).toString();
    }

    // ---------------------------------------------------------------- files

    Resp file(Site site, JsonNode file, Req req) {
        String path = file.path("path").asText();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Resp r;
        if ("ics".equals(file.path("type").asText())) {
            r = Resp.bytes("text/calendar; charset=utf-8",
                    Downloads.ics(server, site, file.path("title").asText(site.title), server.dataModified));
        } else {
            r = Resp.bytes("application/pdf", Downloads.pdf(file.path("title").asText(name), texts(file.path("lines"))));
        }
        r.header("Content-Disposition", file.path("disposition").asText("attachment; filename=\"" + name + "\""));
        r.header("Last-Modified", httpDate(server.dataModified));
        caching(r, file, req);
        return r;
    }

    // ---------------------------------------------------------------- escaping

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A JavaScript string literal. */
    static String js(String s) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            if (c == '\'' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '<') {
                sb.append("\\x3c");
            } else if (c < 32) {
                sb.append(String.format("\\x%02x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append("'").toString();
    }
}
