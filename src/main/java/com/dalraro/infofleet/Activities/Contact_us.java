package com.dalraro.infofleet.Activities;

import com.dalraro.infofleet.R;

/**
 * The support ticket form reached from Login before sign-in. Login stays open beneath it, so
 * back and Cancel only close this screen instead of opening MainMenu as Support does.
 */
public class Contact_us extends Support {

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }
}
