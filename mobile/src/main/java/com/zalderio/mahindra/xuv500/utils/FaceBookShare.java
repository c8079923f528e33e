/*
 * Lets a user post a fixed link or a bundled image to Facebook through the Facebook SDK. Each
 * button records a PendingAction and runs it at once when there is an access token or the share
 * dialog can show that content. Shares go through ShareDialog when it can show; otherwise they go
 * straight through ShareApi with publish permission. Without that permission the action stays
 * pending and is retried after a login succeeds or the profile changes. Login and share results
 * reach their callbacks through onActivityResult, and the pending action survives recreation
 * through the saved instance state.
 */
package com.zalderio.mahindra.xuv500.utils;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalderio.mahindra.xuv500.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.ProfilePictureView;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
*FaceBookShare is used to share a status update or a photo
* to Facebook.
*/
public class FaceBookShare extends FragmentActivity {

	private TextView greetingText;
	private Button postStatusButton;
	private Button postPhotoButton;
	private CallbackManager callbackManager;
	private ProfileTracker profileTracker;
	private ShareDialog shareDialog;
	private boolean canShowStatusUpdate;
	private boolean canShowPhotoPost;
	private ProfilePictureView profilePictureView;
	/**
	 * The share waiting for a login or permission; it is saved and restored by its enum name.
	 */
	private enum PendingAction {
		NONE,
		POST_PHOTO,
		POST_STATUS_UPDATE
	}
	private PendingAction pendingAction = PendingAction.NONE;

	/**
	 * Receives results for both ShareDialog and ShareApi shares.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			Log.d("HelloFacebook", "Canceled");
		}

		@Override
		public void onError(FacebookException error) {
			Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
			String title = getString(R.string.error);
			String alertMessage = error.getMessage();
			showAlert(title, alertMessage);
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d("HelloFacebook", "Success!");
			// A success alert appears only when a post id comes back; without one, only the log
			// line is written.
			if (result.getPostId() != null) {
				String title = getString(R.string.success);
				String id = result.getPostId();
				String alertMessage = getString(R.string.successfully_posted_post, id);
				showAlert(title, alertMessage);
			}
		}

		private void showAlert(String title, String alertMessage) {
			new AlertDialog.Builder(FaceBookShare.this)
					.setTitle(title)
					.setMessage(alertMessage)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding here is what lets the LoginManager and ShareDialog callbacks fire after their
		// screens return.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before this activity creates any other SDK object.
		FacebookSdk.sdkInitialize(getApplicationContext());

		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						performPendingAction();
						updateUi();
					}

					@Override
					public void onCancel() {
						// Cancelling the login drops the pending share with an alert, since there
						// is nothing left to retry.
						if (pendingAction != PendingAction.NONE) {
							showPermissionAlert();
							pendingAction = PendingAction.NONE;
						}
						updateUi();
					}

					@Override
					public void onError(FacebookException exception) {
						// Only authorization errors drop the pending share; other errors keep it
						// for the next login or profile change.
						if (pendingAction != PendingAction.NONE
								&& exception instanceof FacebookAuthorizationException) {
							showPermissionAlert();
							pendingAction = PendingAction.NONE;
						}
						updateUi();
					}

					private void showPermissionAlert() {
						new AlertDialog.Builder(FaceBookShare.this)
								.setTitle(R.string.cancelled)
								.setMessage(R.string.permission_not_granted)
								.setPositiveButton(R.string.ok, null)
								.show();
					}
				});

		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);

		if (savedInstanceState != null) {
			// The key matches the one written in onSaveInstanceState, which always stores a name.
			String name = savedInstanceState.getString("com.zalderio.mahindra.xuv500:PendingAction");
			pendingAction = PendingAction.valueOf(name);
		}

		setContentView(R.layout.facebook_home);

		// The profile can arrive after the login callback, so a profile change also refreshes the
		// UI and retries the pending share.
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
				updateUi();
				performPendingAction();
			}
		};

		profilePictureView = (ProfilePictureView) findViewById(R.id.profilePicture);
		greetingText = (TextView) findViewById(R.id.greeting);
		postStatusButton = (Button) findViewById(R.id.postStatusUpdateButton);
		postStatusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				postStatusUpdate();
			}
		});
		postPhotoButton = (Button) findViewById(R.id.postPhotoButton);
		postPhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				postPhoto();
			}
		});

		// Computed once. These values decide which buttons are enabled and whether shares use the
		// dialog or ShareApi.
		canShowStatusUpdate = ShareDialog.canShow(ShareLinkContent.class);
		canShowPhotoPost = ShareDialog.canShow(SharePhotoContent.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tracker created in onCreate, so it no longer calls updateUi after the activity
		// is gone.
		profileTracker.stopTracking();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUi();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.zalderio.mahindra.xuv500:PendingAction", pendingAction.name());
	}

	private boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Besides a token, the granted permissions must include publish_actions.
		return accessToken != null && accessToken.getPermissions().contains("publish_actions");
	}

	private void performPendingAction() {
		// The action is cleared before dispatch, so a repeated call does not share twice. A share
		// that cannot proceed sets the action again itself.
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
			case NONE:
				break;
			case POST_PHOTO:
				sharePhoto();
				break;
			case POST_STATUS_UPDATE:
				shareLink();
				break;
		}
	}

	private void postStatusUpdate() {
		// A share dialog can post without a login, so dialog availability counts as enough to
		// proceed.
		queuePendingAction(PendingAction.POST_STATUS_UPDATE, canShowStatusUpdate);
	}

	private void shareLink() {
		Profile profile = Profile.getCurrentProfile();
		ShareLinkContent content =
				new ShareLinkContent.Builder()
						.setContentTitle("Hello Facebook")
						.setContentDescription("The 'Hello Facebook' sample  showcases simple Facebook integration")
						.setContentUrl(Uri.parse("http://developers.facebook.com/docs/android"))
						.build();
		if (canShowStatusUpdate) {
			shareDialog.show(content);
		} else if (profile != null && hasPublishPermission()) {
			ShareApi.share(content, shareCallback);
		} else {
			pendingAction = PendingAction.POST_STATUS_UPDATE;
		}
	}

	private void postPhoto() {
		queuePendingAction(PendingAction.POST_PHOTO, canShowPhotoPost);
	}

	private void sharePhoto() {
		Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.drawable.appbg);
		SharePhoto sharePhoto = new SharePhoto.Builder()
				.setBitmap(image)
				.build();
		ArrayList<SharePhoto> photos = new ArrayList<>();
		photos.add(sharePhoto);

		SharePhotoContent sharePhotoContent =
				new SharePhotoContent.Builder()
						.addPhotos(photos)
						.build();
		if (canShowPhotoPost) {
			shareDialog.show(sharePhotoContent);
		} else if (hasPublishPermission()) {
			ShareApi.share(sharePhotoContent, shareCallback);
		} else {
			pendingAction = PendingAction.POST_PHOTO;
			// Starts a login requesting publish_actions; its onSuccess callback runs
			// performPendingAction, which retries this photo share.
			LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
		}
	}

	private void updateUi() {
		// Each button is enabled when the user is logged in or the dialog can share its content
		// type.
		boolean enableButtons = AccessToken.getCurrentAccessToken() != null;

		postStatusButton.setEnabled(enableButtons || canShowStatusUpdate);
		postPhotoButton.setEnabled(enableButtons || canShowPhotoPost);

		Profile profile = Profile.getCurrentProfile();
		// The greeting needs both a token and a profile; otherwise the picture and text are
		// cleared.
		if (enableButtons && profile != null) {
			profilePictureView.setProfileId(profile.getId());
			greetingText.setText(getString(R.string.hello_user, profile.getName()));
		} else {
			profilePictureView.setProfileId(null);
			greetingText.setText(null);
		}
	}

	private void queuePendingAction(PendingAction action, boolean allowNoToken) {
		// With neither a token nor dialog support, a click leaves the pending action unchanged and
		// does nothing.
		if (AccessToken.getCurrentAccessToken() != null || allowNoToken) {
			pendingAction = action;
			performPendingAction();
		} 

	}
}
