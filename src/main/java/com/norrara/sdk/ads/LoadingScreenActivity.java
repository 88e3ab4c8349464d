/*
 * Shows a spinner over the activity that started it for a result, waits one second, then asks
 * reallyShowAd to display the interstitial, finishing when the ad closes or when the show cannot
 * happen. A start with no calling activity, or a recreation from saved state, finishes at once
 * instead of showing. On destroy it calls the handle from reallyShowAd so the ad side stops trying
 * to close this screen.
 */
package com.norrara.sdk.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.norrara.sdk.SDK;
import com.norrara.sdk.SDKCallback;
import com.norrara.sdk.android.R;
import com.norrara.sdk.log.LogF;
import com.norrara.sdk.utils.AppTag;

public class LoadingScreenActivity extends Activity {
	private static final String TAG = AppTag.getAppTag();

	/**
	 * Null until the delayed show runs, and null if that show failed.
	 */
	private AlreadyGotClosed alreadyGotClosed;
	/**
	 * Guards closeActivity, which the close callback and the failure path may both call.
	 */
	private boolean closed = false;
	private int startCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogF.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		if (getCallingActivity() == null) {
			LogF.w(TAG, "Calling Activity is null, close Loading Indicator");
			closeActivity();
		} else if (savedInstanceState != null) {
			// The saved count is one more than the previous run's, e.g. 1 after a first
			// recreation; it is only logged before closing.
			startCount = savedInstanceState.getInt("StartCount");
			
			LogF.w(
					TAG,
					"Loading Screen Indicator got called with a savedInstanceState. Close it. startCount: " + startCount
			);

			closeActivity();
		} else {
			startCount = 0;
			
			LogF.i(TAG, "CallingClass Activity " + getCallingActivity().getClassName());
			LogF.i(TAG, "CallingClass Activity " + getCallingActivity().toString());
			LogF.i(TAG, "CallingClass Activity " + getCallingActivity().getPackageName());
			LogF.i(TAG, "StartCount " + startCount);

			setContentView(R.layout.loading_screen);
			findViewById(R.id.mainSpinner1).setVisibility(View.VISIBLE);

			Handler handler = new Handler();
			// The one-second delay keeps the spinner visible before the ad; the Handler is created
			// in onCreate, so the task runs on the main thread.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					closed = false;
					alreadyGotClosed = SDK.getInstance().getAds().reallyShowAd(new SDKCallback() {
						@Override
						public void onDone(String errors) {
							closeActivity();
						}
					});

					if (alreadyGotClosed == null) {
						closeActivity();
					}
				}
			}, 1000);
		}
	}
	
	private void closeActivity() {
		LogF.i(TAG, "close Activity Loading Screen");
		LogF.i(TAG, "isFinishing " + isFinishing());
		LogF.i(TAG, "isDestroyed " + isDestroyed());

		if (!closed && !isFinishing() && !isDestroyed()) {
			closed = true;

			LogF.i(TAG, "Activity Loading Screen FINISH");
			View mainSpinner = findViewById(R.id.mainSpinner1);
			if (mainSpinner != null) {
				mainSpinner.setVisibility(View.INVISIBLE);
			}
			finish();
		}
	}
	
	/**
	 * Back presses are ignored, so the user can't leave the spinner before the ad runs.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onResume() {
		LogF.i(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogF.i(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		LogF.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogF.i(TAG, "onSaveInstanceState");
		outState.putInt("StartCount", startCount + 1);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LogF.i(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		LogF.i(TAG, "Destroying Loading Indicator");
		
		// Clears the stored close callback so an ad closing after this point doesn't call
		// closeActivity on a destroyed screen.
		if (alreadyGotClosed != null) {
			alreadyGotClosed.call();
		}

		super.onDestroy();
	}
}
