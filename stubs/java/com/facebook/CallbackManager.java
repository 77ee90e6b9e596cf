// Stand-in for com.facebook.CallbackManager (Facebook Android SDK): the SDK's end of the activity
// results of its own login activity. The stand-in has no login activity: LoginManager hands the login
// result to the registered callback itself, so no activity result is ever one of its own.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Returns whether the result was one the SDK handled: never here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
