/*
 * Shows payment failures to the user as a long toast. Posting through a main-looper handler lets
 * onFailure be called from any thread.
 */
package com.ralrovel.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

class DefaultFailListener implements OnFailListener {

	private Context mContext;
	private Handler mHandler;

	DefaultFailListener(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onFailure(final PayError error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, error.toString(), Toast.LENGTH_LONG).show();
			}
		});
	}
}
