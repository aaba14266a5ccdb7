package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dalraro.infofleet.R;

public class Splash extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        // Waits one second off the main thread, then opens Login and finishes so back does not
        // return here. An interrupted sleep is swallowed and Login is not opened, nor is it when
        // the user has left Splash with Back during the wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    if (Splash.this.isFinishing()) return; // left with Back during the wait
                    Splash.this.startActivity(new Intent(Splash.this.getApplicationContext(), Login.class));
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    Splash.this.finish();
                } catch (Exception localException) {
                }
            }
        }).start();
    }

}
