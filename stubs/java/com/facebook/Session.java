// Stand-in for the Facebook SDK 3 Session: a sign-in session holding an
// access token and telling its status callbacks about state changes; not the
// real SDK.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session activeSession;

	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {

		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {

		private String applicationId;

		/**
		 * The context is ignored in this stub; the real builder uses it to read the application id
		 * from the manifest when none is set.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized boolean isClosed() {
		return state.isClosed();
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		synchronized (this) {
			state = state == SessionState.OPENED ? SessionState.CLOSED
					: SessionState.CLOSED_LOGIN_FAILED;
			accessToken = null;
		}
		notifyCallbacks();
	}

	// Used by the other stand-ins: opens the session with the given token and
	// tells the callbacks on the calling thread.
	public void openWithToken(String token) {
		synchronized (this) {
			accessToken = token;
			state = SessionState.OPENED;
		}
		notifyCallbacks();
	}

	public void addCallback(StatusCallback callback) {
		if (callback == null) {
			return;
		}
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void notifyCallbacks() {
		List<StatusCallback> copy;
		synchronized (callbacks) {
			copy = new ArrayList<StatusCallback>(callbacks);
		}
		SessionState current = getState();
		for (StatusCallback callback : copy) {
			callback.call(this, current, null);
		}
	}
}
