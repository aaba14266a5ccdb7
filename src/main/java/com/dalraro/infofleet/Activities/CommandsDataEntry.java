/*
 * Shows a commands entry screen with a header, a back arrow, a vehicle row and two icon-based
 * choices, mobilize and immobilize. onCreate finds the views, draws every icon from the bundled
 * icon font and only then wires the listeners, because both setup methods use the views it found.
 * The two choices act like a radio pair held only in their drawn icons: mobilize starts marked,
 * and tapping either one marks it and clears the other. The vehicle row moves on to vehicle
 * selection, and back returns to the main menu; both finish this activity.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnkil.print.PrintDrawable;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.storage.AppPrefs;

public class CommandsDataEntry extends Activity {

    private RelativeLayout vehiclesLayout;
    private ImageView arrowIcon;
    private ImageView mobilizeCheck;
    private ImageView immobilizeCheck;
    private ImageView backIcon;
    private ImageView appLogo;

    private RelativeLayout headingLayout;
    private TextView headingText;

    /**
     * Back always opens MainMenu and finishes this screen instead of returning to whatever was
     * underneath.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    /**
     * Each tap redraws both icons, marked circle in dark green for the tapped one and an empty
     * gray outline for the other. No other field records the choice.
     */
    private void setupCheckboxes() {
        mobilizeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobilizeCheck.setImageDrawable(new PrintDrawable.Builder(CommandsDataEntry.this)
                        .iconTextRes(R.string.mdi_checkbox_marked_circle)
                        .iconColorRes(R.color.dark_green)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());

                immobilizeCheck.setImageDrawable(new PrintDrawable.Builder(CommandsDataEntry.this)
                        .iconTextRes(R.string.mdi_checkbox_blank_circle_outline)
                        .iconColorRes(R.color.light_gray)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());
            }
        });

        immobilizeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobilizeCheck.setImageDrawable(new PrintDrawable.Builder(CommandsDataEntry.this)
                        .iconTextRes(R.string.mdi_checkbox_blank_circle_outline)
                        .iconColorRes(R.color.light_gray)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());

                immobilizeCheck.setImageDrawable(new PrintDrawable.Builder(CommandsDataEntry.this)
                        .iconTextRes(R.string.mdi_checkbox_marked_circle)
                        .iconColorRes(R.color.dark_green)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());
            }
        });
    }

    /**
     * Clears the "from report type screen" flag in AppPrefs before opening vehicle selection, so
     * that screen does not treat the visit as coming from reports. This activity finishes after
     * the launch.
     */
    private void setupVehicleSelection() {
        vehiclesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPrefs prefs = new AppPrefs(CommandsDataEntry.this);
                prefs.setFromReportTypeScreen(false);

                Intent intent = new Intent(getApplicationContext(), SelectVehicle_Driver.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commands_data_entry);

        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingText = (TextView) findViewById(R.id.tvHeading);

        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        headingText.setText(getResources().getString(R.string.headingCommand));

        backIcon = (ImageView) findViewById(R.id.ivBack);
        Drawable backIconImage = new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build();

        backIcon.setImageDrawable(backIconImage);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // These lookups must come before setupCheckboxes and setupVehicleSelection, which attach
        // listeners to these views.
        vehiclesLayout = (RelativeLayout) findViewById(R.id.rlVehicles);
        arrowIcon = (ImageView) findViewById(R.id.ivArrow);

        mobilizeCheck = (ImageView) findViewById(R.id.cbMobilize);
        immobilizeCheck = (ImageView) findViewById(R.id.cbImmobilize);

        // Initial state: mobilize drawn as selected and immobilize as unselected, matching what
        // the click handlers draw after a mobilize tap.
        Drawable mobilizeImage = new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_checkbox_marked_circle)
                .iconColorRes(R.color.dark_green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build();
        mobilizeCheck.setImageDrawable(mobilizeImage);

        Drawable immobilizeImage = new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_checkbox_blank_circle_outline)
                .iconColorRes(R.color.light_gray)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build();
        immobilizeCheck.setImageDrawable(immobilizeImage);

        Drawable arrowIconImage = new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_right)
                .iconColorRes(R.color.metal_gray)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build();
        arrowIcon.setImageDrawable(arrowIconImage);

        setupCheckboxes();
        setupVehicleSelection();
    }
}
