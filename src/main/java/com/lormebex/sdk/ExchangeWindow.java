/*
 * Shows a promotional image decoded from a downloaded file path and closes when tapped or
 * dismissed. A tap also opens the download link with the device id appended. Opening the window
 * records the current time, so GumpSDK does not show it again within a day. When the window is
 * destroyed, the activity stored in pendingActivity is restarted through GumpSDK.start.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lormebex.sdk.util.AccountUtils;
import com.lormebex.sdk.util.ResourceUtil;

public class ExchangeWindow extends Activity {

	private ImageView adImage, closeButton;
	public static Activity pendingActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayout(getApplicationContext(), "ex_win"));
		adImage = (ImageView) findViewById(ResourceUtil.getId(getApplicationContext(), "web"));
		closeButton = (ImageView) findViewById(ResourceUtil.getId(getApplicationContext(), "close"));
		Intent intent = getIntent();
		final String bitmap = intent.getStringExtra("bitmap");
		final String downUrl = intent.getStringExtra("downUrl");
		adImage.setImageBitmap(BitmapFactory.decodeFile(bitmap));
		adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// The id is joined with '&', so a link ending in ?a=1 becomes ?a=1&deviceId=<id>.
				intent.setData(Uri.parse(downUrl + "&deviceId="
						+ AccountUtils.getDeviceId(ExchangeWindow.this)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GumpPreference.getInstance(this).setExchangeTime(System.currentTimeMillis());
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate already updated the exchange time, so this second start is no longer due and
		// goes straight to the login container; clearing the field stops later windows from
		// repeating it.
		if (pendingActivity != null) {
			GumpSDK.start(pendingActivity);
			pendingActivity = null;
		}
	}

}
