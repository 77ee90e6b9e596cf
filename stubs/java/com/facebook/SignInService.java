// Part of the stand-in for the Facebook Android SDK: plays the Facebook sign-in service. It knows one
// user, named by Java system properties (defaults in brackets):
//   facebook.user.id [100000000000001], facebook.user.name [Sam Tester],
//   facebook.user.picture [https://graph.facebook.com/<id>/picture?type=large],
//   facebook.token.seconds [5184000, 60 days: how long a token it issues stays valid],
//   facebook.cancel [false: true makes every sign-in end as cancelled by the user].
// It signs that user in, renews tokens, and answers the Graph API's /me for a token.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public final class SignInService {

    private SignInService() {
    }

    private static String userId() {
        return System.getProperty("facebook.user.id", "100000000000001");
    }

    /**
     * Signs the user in with the permissions asked for. Returns null if the user cancels.
     */
    public static AccessToken signIn(Collection<String> permissions) {
        if (Boolean.getBoolean("facebook.cancel"))
            return null;
        return issue(userId(), permissions);
    }

    /**
     * A new token for a token that is still valid, else null.
     */
    static AccessToken renew(AccessToken accessToken) {
        return isValid(accessToken) ? issue(accessToken.getUserId(), accessToken.getPermissions()) : null;
    }

    /**
     * GET /me with the given fields (id and name if none), as the Graph API answers it.
     */
    static GraphResponse me(AccessToken accessToken, String fields) {
        if (accessToken == null)
            return new GraphResponse(2500, "An active access token must be used to query information about the current user.");
        if (!isValid(accessToken))
            return new GraphResponse(190, "Error validating access token: the session is invalid or has expired.");
        String id = userId();
        String name = System.getProperty("facebook.user.name", "Sam Tester");
        int space = name.indexOf(' ');
        try {
            JSONObject me = new JSONObject();
            // Top-level fields, e.g. "id,name,picture{url}"
            for (String field : (fields == null ? "id,name" : fields).split(",(?![^{]*})")) {
                String fieldName = field.replaceAll("\\{.*", "").trim();
                switch (fieldName) {
                    case "id":
                        me.put("id", id);
                        break;
                    case "name":
                        me.put("name", name);
                        break;
                    case "first_name":
                        me.put("first_name", space < 0 ? name : name.substring(0, space));
                        break;
                    case "last_name":
                        me.put("last_name", space < 0 ? "" : name.substring(space + 1));
                        break;
                    case "picture":
                        String url = System.getProperty("facebook.user.picture",
                                "https://graph.facebook.com/" + id + "/picture?type=large");
                        me.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
                        break;
                    default:
                        return new GraphResponse(100, "Tried accessing nonexisting field (" + fieldName + ")");
                }
            }
            return new GraphResponse(me);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isValid(AccessToken accessToken) {
        return accessToken != null && userId().equals(accessToken.getUserId())
                && accessToken.getExpires() > System.currentTimeMillis();
    }

    private static AccessToken issue(String userId, Collection<String> permissions) {
        long lifetime = Long.getLong("facebook.token.seconds", 60L * 24 * 60 * 60) * 1000;
        return new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId, permissions,
                System.currentTimeMillis() + lifetime);
    }
}
