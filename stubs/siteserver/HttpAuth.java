/*
 * Part of the site server stand-in (see SiteServer): the app's site server cannot be had here, so
 * this small replacement checks HTTP Basic and Digest authentication (RFC 7617, RFC 7616 with MD5
 * and qop=auth, as okhttp-digest 1.21 and curl --digest speak it) for the realms of the data file.
 */
package siteserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HttpAuth {

    /** How long a digest nonce stays fresh; an older one is answered with stale=true. */
    static final long NONCE_MILLIS = 10 * 60 * 1000L;

    final SiteServer server;
    /** Issued nonces: nonce -> {issued time, highest nonce count seen}. */
    final Map<String, long[]> nonces = new ConcurrentHashMap<>();

    HttpAuth(SiteServer server) {
        this.server = server;
    }

    JsonNode realm(String name) {
        for (JsonNode realm : server.data.path("realms")) {
            if (realm.path("name").asText().equals(name)) {
                return realm;
            }
        }
        return null;
    }

    /** Null when the request is authorized for the realm, else the 401 challenge to send. */
    SiteServer.Resp guard(String realmName, SiteServer.Req req) {
        JsonNode realm = realm(realmName);
        if (realm == null) {
            return SiteServer.Resp.html(500, "<!DOCTYPE html><html><body><h1>Unknown realm "
                    + SitePages.esc(realmName) + "</h1></body></html>");
        }
        String authorization = req.header("Authorization");
        boolean digest = "digest".equalsIgnoreCase(realm.path("scheme").asText("basic"));
        boolean stale = false;
        if (authorization != null) {
            if (digest && authorization.regionMatches(true, 0, "Digest ", 0, 7)) {
                int result = checkDigest(realm, req, parseParams(authorization.substring(7)));
                if (result == 0) {
                    return null;
                }
                stale = result == 2;
            } else if (!digest && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
                if (checkBasic(realm, authorization.substring(6).trim())) {
                    return null;
                }
            }
        }
        return challenge(realm, digest, stale);
    }

    SiteServer.Resp challenge(JsonNode realm, boolean digest, boolean stale) {
        String name = realm.path("name").asText();
        SiteServer.Resp r = SiteServer.Resp.html(401, "<!DOCTYPE html><html><head><title>401 Authorization Required"
                + "</title></head><body><h1>Authorization required</h1><p>" + SitePages.esc(name)
                + " needs a user name and password.</p></body></html>");
        if (digest) {
            long now = System.currentTimeMillis();
            nonces.values().removeIf(v -> now - v[0] > 2 * NONCE_MILLIS);
            String nonce = server.randomHex(16);
            nonces.put(nonce, new long[] {now, 0});
            r.header("WWW-Authenticate", "Digest realm=\"" + name + "\", qop=\"auth\", algorithm=MD5, nonce=\""
                    + nonce + "\", opaque=\"" + SiteServer.md5(name) + "\"" + (stale ? ", stale=true" : ""));
        } else {
            r.header("WWW-Authenticate", "Basic realm=\"" + name + "\"");
        }
        r.header("Cache-Control", "no-store");
        return r;
    }

    boolean checkBasic(JsonNode realm, String encoded) {
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String password = password(realm, pair.substring(0, colon));
        return password != null && password.equals(pair.substring(colon + 1));
    }

    /** 0 when the digest answer is right, 1 when it is wrong, 2 when it is right but the nonce is stale. */
    int checkDigest(JsonNode realm, SiteServer.Req req, Map<String, String> p) {
        String username = p.get("username");
        String nonce = p.get("nonce");
        String uri = p.get("uri");
        String response = p.get("response");
        String password = password(realm, username);
        if (password == null || nonce == null || uri == null || response == null
                || !realm.path("name").asText().equals(p.get("realm"))) {
            return 1;
        }
        String requestUri = req.rawPath + (req.rawQuery == null ? "" : "?" + req.rawQuery);
        if (!uri.equals(requestUri)) {
            return 1;
        }
        String algorithm = p.getOrDefault("algorithm", "MD5");
        if (!"MD5".equalsIgnoreCase(algorithm)) {
            return 1;
        }
        String qop = p.get("qop");
        String ha1 = SiteServer.md5(username + ":" + realm.path("name").asText() + ":" + password);
        String ha2 = SiteServer.md5(req.method + ":" + uri);
        String expected;
        long count = 0;
        if (qop == null) {
            expected = SiteServer.md5(ha1 + ":" + nonce + ":" + ha2);
        } else if ("auth".equals(qop) && p.get("nc") != null && p.get("cnonce") != null) {
            try {
                count = Long.parseLong(p.get("nc"), 16);
            } catch (NumberFormatException e) {
                return 1;
            }
            expected = SiteServer.md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        } else {
            return 1;
        }
        if (!expected.equalsIgnoreCase(response)) {
            return 1;
        }
        long[] issued = nonces.get(nonce);
        if (issued == null || System.currentTimeMillis() - issued[0] > NONCE_MILLIS) {
            return 2;
        }
        synchronized (issued) {
            // A nonce count must grow, so a replayed answer is refused.
            if (qop != null && count <= issued[1]) {
                return 2;
            }
            issued[1] = Math.max(issued[1], count);
        }
        return 0;
    }

    static String password(JsonNode realm, String username) {
        if (username == null) {
            return null;
        }
        for (JsonNode u : realm.path("users")) {
            if (u.path("username").asText().equals(username)) {
                return u.path("password").asText();
            }
        }
        return null;
    }

    /** The name=value and name="quoted value" list of an Authorization header. */
    static Map<String, String> parseParams(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = s.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            if (i < n && s.charAt(i) == '"') {
                i++;
                while (i < n && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    value.append(s.charAt(i++));
                }
                i++;
            } else {
                while (i < n && s.charAt(i) != ',') {
                    value.append(s.charAt(i++));
                }
            }
            out.put(name, value.toString().trim());
        }
        return out;
    }
}
