/*
 * Finishes a Twitter OAuth sign-in. handleCallback takes the redirect intent and, when its URI has
 * the expected prefix, starts an AccessTokenTask. The task trades the callback's verifier,
 * together with the class-wide client and request token, for an access token off the main thread.
 * Back on the main thread it saves the token, the secret and a logged-in flag to app preferences,
 * then tells the LoginListener whether it worked.
 */
package com.zalderio.mahindra.xuv500.greendrivesocialnw;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;
import com.zalderio.mahindra.xuv500.greendriveapp.AppController;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginHelper {

	/**
	 * Class-wide and read by every AccessTokenTask; if it or requestToken is null when the
	 * callback arrives, the login is reported as failed.
	 */
	private static Twitter twitter;

	private static RequestToken requestToken;

	private Activity activity;

	private LoginListener listener;

	private AccessTokenTask callbackTask;

	private boolean authorizing = false;

	public TwitterLoginHelper(LoginListener listener) {
		this.listener = listener;
	}

	public TwitterLoginHelper(Activity activity, LoginListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Intents with no data, or whose URI lacks the prefix, are ignored and the listener is never
	 * called. Each match starts a fresh task and replaces callbackTask.
	 */
	public void handleCallback(Intent intent) {
		Uri uri = intent.getData();
		if ((uri != null) && uri.toString().startsWith("http://greendrivee")) {
			callbackTask = new AccessTokenTask();
			callbackTask.execute(uri);
		}
	}

	/** Exchanges the OAuth verifier of the callback for an access token. */
	private class AccessTokenTask extends AsyncTask<Uri, Void, Void> {
		String token, tokenSecret;

		@Override
		protected Void doInBackground(Uri... uris) {
			try {
				Twitter twitter = TwitterLoginHelper.twitter;
				RequestToken requestToken = TwitterLoginHelper.requestToken;
				String verifier = uris[0]
						.getQueryParameter("oauth_verifier");
				// Without a verifier, client or request token the tokens stay null, and onPostExecute
				// reports failure.
				if ((null != verifier) && (twitter != null) && (requestToken != null)) {
					AccessToken accessToken = twitter.getOAuthAccessToken(
							requestToken, verifier);
					token = accessToken.getToken();
					tokenSecret = accessToken.getTokenSecret();
				}
			} catch (TwitterException te) {
				// A failed exchange leaves token null, so onPostExecute reports failure.
				ALog.logError("****Twitter CallBack Error****" + te.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Preferences are written only when both parts arrived; otherwise any values saved
			// earlier are left as they were.
			if ((token != null) && (tokenSecret != null)) {
				AppController.setPrefString(
						"prefTwitterAcessToken", token);
				AppController.setPrefString(
						"prefTwitterSecret", tokenSecret);
				AppController.setPrefBoolean(
						"prefTwitterLoginStatus", true);
				listener.onLoginResult(true);
			} else {
				listener.onLoginResult(false);
				ALog.logError("TwitterShare", "Authorize Failed");
			}
		}
	}

	public interface LoginListener {
		public void onLoginResult(boolean success);
	}
}
