/*
 * Shows the Twitter sign-in page in a WebView and ends with an OAuth result for the activity that
 * started it. The sign-in URL and callback URL arrive as intent extras set by `TwitterUtility`.
 * When a loaded URL contains the callback URL, the verifier and token from its query string are
 * returned with `RESULT_OK`.
 */
package tv.allevik.omnideo.Social.Twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logger.Log;

import tv.allevik.omnideo.R;
import tv.allevik.omnideo.base.FullScreenActivity;

public class WebViewActivity extends FullScreenActivity {
    private WebView webView;

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_webview);


        setTitle("Login");

        Intent intent = getIntent();
        String url = intent.getStringExtra(TwitterUtility.OAUTH_URL);
        String callbackUrl = intent.getStringExtra(TwitterUtility.OAUTH_CALLBACK_URL);
        if (url == null) {
            Log.e("Twitter", "URL cannot be null");
            finish();
        }
        webView = (WebView) findViewById(R.id.webView_oAuth);
        // The client needs the callback URL to recognise when the sign-in has finished.
        webView.setWebViewClient(new MyWebViewClient(callbackUrl));
        webView.loadUrl(url);

    }

    class MyWebViewClient extends WebViewClient {
        private String m_twitter_callback;
        private final int MAX_FORCE_LOGOUT_TRY = 2;
        private int forceCount = 0;

        public MyWebViewClient(String twitter_callback) {
            m_twitter_callback = twitter_callback;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Cache, form data, history and SSL preferences are cleared on every navigation, so
            // nothing from the sign-in pages stays in this WebView.
            view.clearCache(true);
            view.clearFormData();
            view.clearHistory();
            view.clearMatches();
            view.clearSslPreferences();

            // This page also ends with `RESULT_OK`, but with a "Login" extra set to "error" and no
            // verifier.
            if (url.contains("redirect_after_login")) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("Login", "error");
                setResult(RESULT_OK, resultIntent);
                finish();
                return false;
            }

            // Matching is a substring check, so a URL counts as the callback when it contains the
            // callback URL anywhere.
            if (url.contains(m_twitter_callback)) {
                Uri uri = Uri.parse(url);
                String oauth_verifier = uri.getQueryParameter(TwitterUtility.OAUTH_VERIFIER_STRING);
                String oauth_token = uri.getQueryParameter(TwitterUtility.OAUTH_TOKEN);

                Intent resultIntent = new Intent();
                resultIntent.putExtra(TwitterUtility.OAUTH_VERIFIER_STRING, oauth_verifier);
                resultIntent.putExtra(TwitterUtility.OAUTH_TOKEN, oauth_token);
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            // Returning false lets the WebView load the URL itself.
            return false;
        }

    }

}
