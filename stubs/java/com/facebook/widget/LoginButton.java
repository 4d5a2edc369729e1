// Stand-in for the Facebook SDK 3 LoginButton: a plain button whose click
// opens the active Session with a new made-up token; not the real SDK.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.UUID;

public class LoginButton extends Button {

	private String applicationId;

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/** The stand-in opens its session itself, so it needs no fragment to report to. */
	public void setFragment(Fragment fragment) {
	}

	private void init() {
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logIn();
			}
		});
	}

	private void logIn() {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session.Builder(getContext()).setApplicationId(
					applicationId).build();
			Session.setActiveSession(session);
		}
		session.openWithToken("fb-" + UUID.randomUUID().toString());
	}
}
