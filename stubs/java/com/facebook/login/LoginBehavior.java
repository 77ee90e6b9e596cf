// Stand-in for com.facebook.login.LoginBehavior (Facebook Android SDK): how the login is shown (through
// the Facebook app or a web dialog). The stand-in signs in the same way for each.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    WEB_ONLY
}
