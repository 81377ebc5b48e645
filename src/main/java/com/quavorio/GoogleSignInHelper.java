/*
 * Tracks game-services sign-in state for the activity and reports each outcome to its native side.
 * Both silent and interactive sign-in feed a boolean into handleSignInResult; on success it loads
 * the current profile to record the account id, and every path ends by calling
 * nativeCallbackOnFinishUserProfileSync.
 */
package com.quavorio;

import android.content.Intent;
import android.util.Log;

import gameservices.GameClients;
import gameservices.SdkInitializer;
import gameservices.SignInClient;

public class GoogleSignInHelper {
	private MainActivity activity;
	private final SignInClient signInClient;
	private boolean signedIn = false;
	private String accountId = "";

	public GoogleSignInHelper(MainActivity act) {
		activity = act;
		SdkInitializer.initialize(activity);
		signInClient = GameClients.getSignInClient(activity);
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public String getAccountId() {
		return accountId;
	}

	public void onDestroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	// Queries the current authentication state
	public void trySilentSignIn() {
		signInClient
			.checkAuthentication()
			.addOnCompleteListener(
										task ->
											handleSignInResult(
																task.isSuccessful()
																	&& task.getResult().isAuthenticated()
											)
			);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Runs when a sign-in task completes; result is false when the task failed or the account is
	 * not authenticated.
	 */
	void handleSignInResult(boolean result) {
		if (!result) {
			synchronized (this) {
				signedIn = false;
				activity.nativeCallbackOnFinishUserProfileSync();
				return;
			}
		}
		GameClients.getProfileClient(activity).loadCurrentProfile()
			.addOnCompleteListener(
				task -> {
					synchronized (this) {
						// A failed profile load leaves accountId unchanged but still marks the
						// user signed in.
						if (task.isSuccessful()) {
							accountId = task.getResult().getAccountId();
						}
						signedIn = true;
						activity.nativeCallbackOnFinishUserProfileSync();
					}
				}
			);
	}

	public void requestUserSignIn() {
		Log.v("GoogleLogin", "requestUserSignin()");
		signInClient.signIn().addOnCompleteListener(
			task ->
				handleSignInResult(
					task.isSuccessful() && task.getResult().isAuthenticated()
				)
		);
	}
}
