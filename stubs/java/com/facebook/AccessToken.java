// Stand-in for com.facebook.AccessToken (Facebook Android SDK): a user's access token, and the SDK's
// current one. Like the SDK, it keeps the current token in the app's storage (see FacebookSdk), so a
// sign-in outlives the process. Apps also store tokens with Gson, so its fields are plain values.
package com.facebook;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class AccessToken {

    private static final String CACHE_KEY = "com.facebook.AccessTokenManager.CachedAccessToken";
    private static AccessToken currentAccessToken;
    private static SharedPreferences cache;

    private String token;
    private String userId;
    private Set<String> permissions;
    // Milliseconds since the epoch
    private long expires;

    public AccessToken(String token, String userId, Collection<String> permissions, long expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    /**
     * The SDK's getExpires returns a Date. This stub returns the raw milliseconds.
     */
    public long getExpires() {
        return expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
        if (cache != null) {
            if (accessToken == null)
                cache.edit().remove(CACHE_KEY).commit();
            else
                cache.edit().putString(CACHE_KEY, accessToken.toJson()).commit();
        }
    }

    /**
     * Asks the sign-in service for a new token for the current one, in the background. The current
     * token changes only if the service renews it.
     */
    public static void refreshCurrentAccessTokenAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AccessToken renewed = SignInService.renew(getCurrentAccessToken());
                if (renewed != null)
                    setCurrentAccessToken(renewed);
            }
        }).start();
    }

    static synchronized void loadCurrentAccessToken(SharedPreferences storage) {
        cache = storage;
        String json = storage.getString(CACHE_KEY, null);
        try {
            currentAccessToken = json == null ? null : fromJson(new JSONObject(json));
        } catch (JSONException e) {
            currentAccessToken = null;
        }
    }

    private String toJson() {
        try {
            return new JSONObject()
                    .put("token", token)
                    .put("userId", userId)
                    .put("permissions", new JSONArray(permissions))
                    .put("expires", expires)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AccessToken fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("permissions");
        Set<String> permissions = new HashSet<>();
        for (int i = 0; i < array.length(); i++)
            permissions.add(array.getString(i));
        return new AccessToken(json.getString("token"), json.getString("userId"), permissions,
                json.getLong("expires"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccessToken))
            return false;
        AccessToken other = (AccessToken) o;
        return expires == other.expires && Objects.equals(token, other.token)
                && Objects.equals(userId, other.userId) && Objects.equals(permissions, other.permissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token, userId, permissions, expires);
    }

    @Override
    public String toString() {
        // The SDK's toString prints ACCESS_TOKEN_REMOVED in place of the token unless access-token
        // logging is turned on. This stub always prints the token itself.
        return "{AccessToken token:" + token + " permissions:" + permissions + "}";
    }
}
