// Stand-in for Twitter's sign-in (OAuth 1.0a) and the REST v1.1 call the app makes, as twitter4j
// 4.0.7 uses them once its URLs point here (system properties twitter4j.oauth.requestTokenURL,
// accessTokenURL, authenticationURL, authorizationURL = .../twitter/oauth/..., twitter4j.restBaseURL
// = .../twitter/1.1/). The sign-in page is a plain stand-in: it signs in at once as the user that
// the system property twitter.user.screen_name names (default "tw_user"; display name from
// twitter.user.name, default the screen name) and redirects to the callback with the verifier.
// Signatures are not checked; tokens and verifiers are.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterService {

    static final String PREFIX = "/twitter/";

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    static class User {
        long id;
        String screenName, name;
        Date createdAt = new Date();
    }

    /** A request token on its way to an access token. */
    static class Grant {
        String secret, callback, verifier;
        User user;
    }

    static class Token {
        String secret;
        User user;
    }

    private final Map<String, User> users = new LinkedHashMap<>();    // by lower-case screen name
    private final Map<String, Grant> requestTokens = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private long nextUserId = 700000001L;

    /** Test hook: signs the user in without the web page; returns {token, secret, user id}. */
    public synchronized String[] signIn(String screenName) {
        User user = user(screenName, screenName);
        String token = newToken(user);
        return new String[]{token, accessTokens.get(token).secret, String.valueOf(user.id)};
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length()).toLowerCase(Locale.ROOT);
        Map<String, String> params = new HashMap<>();
        RestServer.putParams(params, exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            RestServer.putParams(params, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(authorization);
            while (m.find())
                params.put(m.group(1).toLowerCase(Locale.ROOT), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        synchronized (this) {
            switch (path) {
                case "oauth/request_token":
                    requestToken(exchange, params);
                    break;
                // Both paths sign in the same way here. On Twitter, authorize asks the user to
                // approve every time, and only authenticate can pass straight through for an app
                // the user has already approved.
                case "oauth/authenticate":
                case "oauth/authorize":
                    signInPage(exchange, params);
                    break;
                case "oauth/access_token":
                    accessToken(exchange, params);
                    break;
                case "1.1/users/show.json":
                    showUser(exchange, params, host);
                    break;
                default:
                    if (path.startsWith("profile_images/"))
                        profileImage(exchange, path.substring("profile_images/".length()));
                    else
                        error(exchange, 404, 34, "Sorry, that page does not exist.");
            }
        }
    }

    // POST oauth/request_token (oauth_callback) -> oauth_token, oauth_token_secret, oauth_callback_confirmed
    private void requestToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        Grant grant = new Grant();
        grant.secret = random();
        grant.callback = params.get("oauth_callback");
        String token = random();
        requestTokens.put(token, grant);
        form(exchange, "oauth_token=" + token + "&oauth_token_secret=" + grant.secret + "&oauth_callback_confirmed=true");
    }

    // GET oauth/authenticate?oauth_token= -> 302 to the callback with oauth_token and oauth_verifier
    private void signInPage(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("oauth_token");
        Grant grant = token == null ? null : requestTokens.get(token);
        if (grant == null || grant.callback == null) {
            RestServer.send(exchange, 403, "text/html; charset=utf-8",
                    "<html><body>This sign-in request is not valid.</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String screenName = System.getProperty("twitter.user.screen_name", "tw_user");
        grant.user = user(screenName, System.getProperty("twitter.user.name", screenName));
        grant.verifier = random();
        String location = grant.callback + (grant.callback.contains("?") ? "&" : "?")
                + "oauth_token=" + token + "&oauth_verifier=" + grant.verifier;
        exchange.getResponseHeaders().set("Location", location);
        RestServer.send(exchange, 302, null, new byte[0]);
    }

    // POST oauth/access_token (oauth_token, oauth_verifier) -> oauth_token, oauth_token_secret, user_id, screen_name
    private void accessToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String requestToken = params.get("oauth_token");
        Grant grant = requestToken == null ? null : requestTokens.get(requestToken);
        if (grant == null || grant.verifier == null || !grant.verifier.equals(params.get("oauth_verifier"))) {
            RestServer.send(exchange, 401, "text/plain", "Invalid request token.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        requestTokens.remove(requestToken);
        String token = newToken(grant.user);
        form(exchange, "oauth_token=" + token + "&oauth_token_secret=" + accessTokens.get(token).secret
                + "&user_id=" + grant.user.id + "&screen_name=" + grant.user.screenName);
    }

    // GET 1.1/users/show.json?user_id= | screen_name=, signed with an access token
    private void showUser(HttpExchange exchange, Map<String, String> params, String host) throws IOException {
        String token = params.get("oauth_token");
        if (token == null || !accessTokens.containsKey(token)) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        User found = null;
        for (User user : users.values()) {
            if (String.valueOf(user.id).equals(params.get("user_id")) || user.screenName.equalsIgnoreCase(params.get("screen_name")))
                found = user;
        }
        if (found == null) {
            error(exchange, 404, 50, "User not found.");
            return;
        }
        SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Twitter serves pictures from its own image host and gives an https address in
        // profile_image_url_https. Here both image fields hold this one http address on the stub's
        // own Host.
        String image = "http://" + host + PREFIX + "profile_images/" + found.id + "_normal.png";
        JsonObject json = new JsonObject();
        json.addProperty("id", found.id);
        json.addProperty("id_str", String.valueOf(found.id));
        json.addProperty("name", found.name);
        json.addProperty("screen_name", found.screenName);
        json.addProperty("location", "");
        json.addProperty("description", "");
        json.addProperty("protected", false);
        json.addProperty("verified", false);
        // The counts are fixed at zero, and location and description are empty, for every user.
        // Twitter reports the account's real values.
        json.addProperty("followers_count", 0);
        json.addProperty("friends_count", 0);
        json.addProperty("listed_count", 0);
        json.addProperty("favourites_count", 0);
        json.addProperty("statuses_count", 0);
        json.addProperty("created_at", twitterDate.format(found.createdAt));
        json.addProperty("lang", "en");
        json.addProperty("profile_image_url", image);
        json.addProperty("profile_image_url_https", image);
        json.addProperty("default_profile", true);
        json.addProperty("default_profile_image", false);
        RestServer.send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // GET profile_images/<id>_normal.png: a picture of one colour per user
    private void profileImage(HttpExchange exchange, String name) throws IOException {
        for (User user : users.values()) {
            if (name.equals(user.id + "_normal.png")) {
                // Twitter's _normal picture is a 48 by 48 photo. Here it is one solid colour: the
                // low 24 bits of the id times a fixed constant, so each user keeps the same colour
                // from call to call.
                RestServer.send(exchange, 200, "image/png", RestServer.image(48, 48, (int) (user.id * 2654435761L) & 0xFFFFFF, "png"));
                return;
            }
        }
        error(exchange, 404, 34, "Sorry, that page does not exist.");
    }

    private User user(String screenName, String name) {
        // A screen name seen before, in any letter case, returns its first User unchanged. A later
        // twitter.user.name therefore does not change the display name, unlike a renamed Twitter
        // account. Ids count up from 700000001 in the order users are first seen.
        return users.computeIfAbsent(screenName.toLowerCase(Locale.ROOT), key -> {
            User user = new User();
            user.id = nextUserId++;
            user.screenName = screenName;
            user.name = name;
            return user;
        });
    }

    private String newToken(User user) {
        Token token = new Token();
        token.secret = random();
        token.user = user;
        String key = user.id + "-" + random();
        accessTokens.put(key, token);
        return key;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void form(HttpExchange exchange, String body) throws IOException {
        RestServer.send(exchange, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        String json = "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
        RestServer.send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
