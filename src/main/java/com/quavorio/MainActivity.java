/*
 * Builds the four devices the native engine calls in onCreate, then forwards lifecycle steps and
 * activity results to them. The cloud device is handed the sign-in helper. Only the sign-in helper
 * and the IAP device get lifecycle calls.
 */
package com.quavorio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The program's start. Creates the devices that the native engine calls and forwards the
 * lifecycle and activity results to them.
 */
public class MainActivity extends Activity {
	GoogleSignInHelper signInHelper;
	WifiDevice wifiDevice;
	GoogleCloudDevice cloudDevice;
	GoogleIAPDevice iapDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is created first because the cloud device's constructor takes it.
		signInHelper = new GoogleSignInHelper(this);
		wifiDevice = new WifiDevice(this);
		cloudDevice = new GoogleCloudDevice(this, signInHelper);
		iapDevice = new GoogleIAPDevice(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		signInHelper.onStart();
		// Silent sign-in is tried on every start, after the helper's own onStart.
		signInHelper.trySilentSignIn();
	}

	@Override
	protected void onResume() {
		super.onResume();
		signInHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		signInHelper.onPause();
		iapDevice.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		signInHelper.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		signInHelper.onDestroy();
		iapDevice.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each device's onActivityResult returns whether it took the result. The short-circuit &&
		// asks the IAP device only if the cloud device declined, and the sign-in helper only if
		// both declined.
		if (!cloudDevice.onActivityResult(requestCode, resultCode, data)
			&& !iapDevice.onActivityResult(requestCode, resultCode, data)) {
			signInHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Implemented in native code; the test shadow counts its calls instead.
	 */
	native void nativeCallbackOnFinishUserProfileSync();
}
