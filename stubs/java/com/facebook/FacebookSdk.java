// Stand-in for com.facebook.FacebookSdk (Facebook Android SDK): sets the SDK up for an app. Here that
// means loading the signed-in user's access token that the SDK keeps in the app's storage.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        AccessToken.loadCurrentAccessToken(applicationContext.getSharedPreferences(
                "com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE));
    }
}
