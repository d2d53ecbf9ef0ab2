/*
 * Shows the splash layout, then after a delay opens HomeActivity and closes itself; if the splash
 * is destroyed first, the pending start is dropped.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.ixnozo.question.R;

public class SplashActivity extends BaseActivity {
	/**
	 * Created while the activity is being constructed on the main thread, so the delayed runnable
	 * runs on that thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		// The delay is 3000 ms, that is three seconds.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startApplication();
				
			}
		}, 3000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash early, by Back, cancels the pending start of Home.
		handler.removeCallbacksAndMessages(null);
	}

	private void startApplication() {
		Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP removes any activities above an existing HomeActivity; finish below then
        // removes the splash, so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
