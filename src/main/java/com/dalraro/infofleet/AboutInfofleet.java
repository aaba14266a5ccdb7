/*
 * Shows one of two fixed texts under a matching heading, picked by the "Activityname" string extra
 * of the launching intent. The match ignores case, so "AboutUs" and "aboutus" give the same page.
 * When the extra is missing or matches neither value, both views keep what the layout gives them.
 */
package com.dalraro.infofleet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class AboutInfofleet extends Activity {

    TextView aboutText, headingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_infofleet);

        Intent i = getIntent();
        // Null when the launcher put no such extra, which the check below guards against before
        // any comparison.
        String activityname = i.getStringExtra("Activityname");

        aboutText = (TextView) findViewById(R.id.abouttext);
        headingText = (TextView) findViewById(R.id.tvHeading);
        if (activityname != null) {
            if (activityname.equalsIgnoreCase("aboutus")) {
                aboutText.setText("Northwind is a leading provider of GPS Tracking, Home delivery and web map service solutions in the UAE.\n\nEstablished in 2002, Northwind offers the richest and the most up-to-date street and building level web map services for the UAE. Serving over 1000 UAE customers, our solutions are reliable and well within the affordability of small and medium enterprises. We strive to provide our customers maximum value for their investment and improve our service quality continuously.");
                headingText.setText("ABOUT US");
            }
            // A separate if rather than else-if; one string cannot equal both values, so at most
            // one branch sets the texts.
            if (activityname.equalsIgnoreCase("aboutinfofleet")) {
                aboutText.setText("This Mobile app version 2.9 of Infofleet contains the most used functionality. If you face any issue in the usage or would like to make any suggestions, please email to: support@northwind.example.");
                headingText.setText("INFOFLEET");
            }
        }
    }


}
