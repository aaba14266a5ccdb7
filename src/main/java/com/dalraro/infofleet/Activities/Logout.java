/*
 * Shows a logout heading screen and returns to Login, either when the back arrow or Back is
 * pressed or on its own after two seconds. Every exit goes through onBackPressed, which restarts
 * Login with CLEAR_TOP.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalraro.infofleet.R;

public class Logout extends Activity {

	private RelativeLayout headerLayout;
	private TextView headingText;
	private ImageView appLogo;
	private ImageView backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);
		appLogo=(ImageView) findViewById(R.id.ivAppLogo);
		headerLayout=(RelativeLayout) findViewById(R.id.rlGeneralHeadings);
		headingText=(TextView) findViewById(R.id.tvHeading);

		// The shared header layout is reused with the logo hidden and the logout heading shown
		// instead.
		appLogo.setVisibility(View.GONE);

		headerLayout.setVisibility(View.VISIBLE);

		headingText.setText(getResources().getString(R.string.headingLogout));

		backButton=(ImageView)findViewById(R.id.ivBack);

		backButton.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this)
		.iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white)
		.iconSizeRes(R.dimen.icon_size_med)
		.iconFont("fonts/materialdesignicons-webfont.ttf").build());

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Goes back to the login screen after two seconds, unless this screen was left already
		new Thread(new Runnable() {
		    public void run() {
		        try {

		        	// Sleeping on a background thread keeps the screen responsive; the finally
		        	// block still schedules the return if the sleep is interrupted.
		        	Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
				    runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        if (!isFinishing() && !isChangingConfigurations()) // not left by Back or a rotation
	                            onBackPressed();
	                    }
	                });
		        }
		       
		    }
		}).start(); 
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing Login to the top and closes the activities
		// above it; if none exists, a new one starts.
		Intent intent = new Intent(this, Login.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
	}
}
