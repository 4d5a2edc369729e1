// Stand-in for the Facebook SDK 3 UiLifecycleHelper: keeps one status
// callback attached to the active Session while the screen lives; not the
// real SDK.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;
	private Session attached;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		attach();
	}

	public void onResume() {
		attach();
	}

	public void onPause() {
	}

	public void onDestroy() {
		if (attached != null) {
			attached.removeCallback(callback);
			attached = null;
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void attach() {
		Session session = Session.getActiveSession();
		if (session == attached) {
			return;
		}
		if (attached != null) {
			attached.removeCallback(callback);
		}
		attached = session;
		if (session != null) {
			session.addCallback(callback);
		}
	}
}
