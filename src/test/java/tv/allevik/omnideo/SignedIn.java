/*
 * Builds a signed-in session the way the app's sign-in leaves it, for tests. facebook and twitter
 * each sign in through their network, store that network's tokens and LAST_LOGIN in the app's
 * preferences, then hand a Member to signIn. signIn registers the member with the server through
 * DataCenter and fills the WorkingSession singleton with the member, its settings and its social
 * networks. Because WorkingSession is one shared instance, each call overwrites the session left
 * by the one before.
 */
package tv.allevik.omnideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.GraphRequest;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Collections;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.ProfileInfo;
import tv.allevik.omnideo.DTO.TutorialSession;

/**
 * Test support: a signed-in session as FirstRun leaves it after a sign-in (saveFacebookInfoAndGoNext,
 * saveTwitterInfoAndGoNext), made through the REST stand-in's routes with DataCenter.
 */
final class SignedIn {
    private SignedIn() {
    }

    static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    static DataCenter dataCenter() {
        // A new DataCenter on each call, aimed at the web-service address in the data_ws string
        // resource.
        return new DataCenter(app().getString(R.string.data_ws));
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(SharedPref.PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Signs in with the Facebook stand-in's user (system properties facebook.user.*). */
    static Member facebook() {
        // Token for the public_profile permission; it is made current so code that reads
        // AccessToken's current token sees this user.
        com.facebook.AccessToken token = com.facebook.SignInService.signIn(Collections.singletonList("public_profile"));
        com.facebook.AccessToken.setCurrentAccessToken(token);
        Bundle fields = new Bundle();
        fields.putString("fields", "id,name,picture{url}");
        GraphRequest me = GraphRequest.newMeRequest(token, null);
        me.setParameters(fields);
        JSONObject profile = me.executeAndWait().getJSONObject();
        Member member = new Member();
        member.ScreenName = profile.optString("id");
        member.Username = profile.optString("name");
        member.ProfileImage = profile.optJSONObject("picture").optJSONObject("data").optString("url");
        member.APIAccessToken = token.getToken();
        member.SocialNetworkType = "Facebook";
        // The token is stored as Gson JSON beside the id and LAST_LOGIN; commit writes
        // synchronously, so the app's reads that follow see these values.
        prefs().edit().putString("access_token_facebook", new Gson().toJson(token))
                .putString("idaccfacebook", member.ScreenName).putString("LAST_LOGIN", "Facebook").commit();
        return signIn(member);
    }

    /** Signs in with Twitter as the given user of the Twitter stand-in. */
    static Member twitter(String screenName) {
        // The session array holds the access token, the token secret and the numeric user id, in
        // that order, as the assignments below read them; the id must parse as a long for the
        // preferences write.
        String[] session = AppTest.server.twitter().signIn(screenName);
        Member member = new Member();
        member.ScreenName = screenName;
        member.Username = screenName;
        member.APIAccessToken = session[0];
        member.APITokenSecret = session[1];
        member.TwitterID = session[2];
        member.ProfileImage = app().getString(R.string.data_ws) + "/twitter/profile_images/" + session[2] + "_normal.png";
        member.SocialNetworkType = "Twitter";
        prefs().edit().putString("twitter_access_token", session[0]).putString("twitter_access_token_secret", session[1])
                .putLong("twitter_user_id", Long.parseLong(session[2])).putString("twitter_screen_name", screenName)
                .putBoolean("is_twitter_logged_in", true).putString("LAST_LOGIN", "Twitter").commit();
        return signIn(member);
    }

    private static Member signIn(Member member) {
        // Order matters: detail from AddUpdateMember2 carries the server-assigned ID, which the
        // settings, social-network and LastMemberID steps below all need.
        WorkingSession session = WorkingSession.getInstance();
        DataCenter dataCenter = dataCenter();
        // The exit flag is static, so it outlives any earlier session and is reset here.
        WorkingSession.ExitRequesting = false;
        session.LazyImageLoader = new com.fedorvlasov.lazylist.ImageLoader(app());
        session.tutorialSession = new TutorialSession();
        session.ServiceInfo = dataCenter.GetAppPreconfig();
        member.Status = "Online";
        Member detail = dataCenter.AddUpdateMember2(member);
        session.LoggedMember = new ProfileInfo();
        session.LoggedMember.ScreenName = member.ScreenName;
        session.LoggedMember.UserName = member.Username;
        session.LoggedMember.SocialNetworkInfo = detail;
        session.MemberTemp = detail;
        session.NameLastLogin = member.Username;
        session.UserSetting = dataCenter.GetMemberSetting(detail.ID);
        session.ListSocial = dataCenter.GetListSocialNetWork(detail.ID);
        prefs().edit().putInt("LastMemberID", detail.ID).commit();
        return detail;
    }
}
