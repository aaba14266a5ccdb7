/*
 * Builds a text message about one vehicle and shares a server-made link to it through the system
 * share chooser. onCreate reads the driver, plate, mobile, asset, location and vehicle id extras
 * from the launching intent, fills the remarks field, and lets two checkboxes rewrite it to add or
 * drop the mobile number and asset details. Two number pickers set limit and expiry. shareLocation
 * sends these with the vehicle id to requestVehicleLink. On status "1" the returned url followed
 * by the remarks text goes to an ACTION_SEND chooser, and other handled statuses show a dialog.
 */
package com.dalraro.infofleet.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.network.ApiCallback;
import com.dalraro.infofleet.network.InfofleetApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLocation extends FragmentActivity {
    EditText remarksInput;
    RelativeLayout headingLayout;
    TextView heading;
    ImageView appLogo;
    ImageView backButton;
    Button shareButton;
    /**
     * Values from the launching intent; the checkbox listeners rebuild the remarks text from them.
     */
    String driverName, plateNo, mobileNo, assetDetails, location;
    int vehicleId;
    /**
     * Overwritten on each successful reply with the url plus the remarks text.
     */
    String shareUrl = "";
    CheckBox mobileCheckBox, assetCheckBox;
    ProgressDialog progressDialog;
    /**
     * limit follows picker np (1 to 20) and expiry follows np2 (1 to 99); both start at 1, the
     * lowest value either picker allows.
     */
    int limit = 1;
    int expiry = 1;
    int pendingCount = 1;

    /**
     * Acts only when a dialog exists and is showing, so every callback path can call it without
     * its own check.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The user must press ok; only "go_to_main" then opens Login on top of this screen, and other
     * values just close the dialog.
     */
    public void showErrorDialog(String message, final String exitType) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Informap");
        builder1.setMessage(message);
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (exitType.equalsIgnoreCase("go_to_main")) {
                            ShareLocation.this.startActivity(new Intent(ShareLocation.this.getApplicationContext(), Login.class));
                        }
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Sends the limit and expiry values held when the button is pressed, not the values from when
     * the screen opened.
     */
    public void shareLocation(int vehicleID) {
        if (remarksInput.getText().toString().trim() != null) {
            Log.d("Sharing", "Sharing  " + remarksInput.getText().toString() + " _vehicleId   " + vehicleId + "  _limit  " + limit + "  _expiry  " + expiry);
            InfofleetApi.getInstance().requestVehicleLink(ShareLocation.this, vehicleID, limit, expiry, new ApiCallback() {

                @Override
                public void onError(VolleyError error) {
                    error.printStackTrace();
                    dismissProgress();
                    // On a network failure no share happens; the user sees a retry message and
                    // stays on this screen.
                    showErrorDialog("The share link could not be made. Please try again.", "stay_same");
                }

                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    Log.e("LOGIN:", jsonResponse.toString());
                    if (jsonResponse.length() > 0 && jsonResponse != null) {
                        try {
                            // "-1" shows the session-expired message and stays. Because the "-3"
                            // and "1" chain is a separate if, a "-1" reply gets no other action.
                            // "-3" shows the same message but sends the user to Login.
                            if (jsonResponse.getString("status").equalsIgnoreCase("-1"))
                                showErrorDialog(getResources().getString(R.string.error_seesionexpired), "stay_same");

                            if (jsonResponse.getString("status").equalsIgnoreCase("-3"))
                                showErrorDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                            else if (jsonResponse.getString("status").equalsIgnoreCase("1")) {
                                shareUrl = jsonResponse.getString("url");
                                // For example, url "U" and remarks "  note " give "U\r\nnote", so
                                // the link comes first and the remarks follow on their own line.
                                shareUrl = shareUrl + "\r\n" + remarksInput.getText().toString().trim();
                                dismissProgress();

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                shareIntent.setType("text/plain");
                                startActivity(Intent.createChooser(shareIntent, "Share via"));
                            }
                            // Runs after every status branch, including one that has just shown an
                            // error dialog.
                            dismissProgress();
                        } catch (JSONException e) {
                            // A reply without status, or a status "1" reply without url, ends here
                            // with only a log line and no dialog.
                            Log.d("ERROR", "Jsoneexceptin" + e.getMessage());
                        }
                    }
                }
            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharelocation);
        remarksInput = (EditText) findViewById(R.id.edit_remarks);
        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        appLogo.setVisibility(View.GONE);
        headingLayout.setVisibility(View.VISIBLE);
        heading = (TextView) findViewById(R.id.tvHeading);
        heading.setText(getResources().getString(R.string.headingShareLocation));
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med).iconFont("fonts/materialdesignicons-webfont.ttf").build());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareLocation.this.onBackPressed();
            }
        });
        shareButton = (Button) findViewById(R.id.btShare);
        Intent intent = getIntent();
        driverName = intent.getStringExtra("driverName");
        plateNo = intent.getStringExtra("plateNo");
        mobileNo = intent.getStringExtra("mobileNo");
        assetDetails = intent.getStringExtra("assetDetails");
        // The launching intent must carry vehicleId as a decimal string; a missing or non-numeric
        // value makes parseInt throw here.
        vehicleId = Integer.parseInt(intent.getStringExtra("vehicleId"));
        location = intent.getStringExtra("location");

        Log.d("_vehicleId ", "_vehicleId  " + vehicleId);
        Log.d("_plateNo ", "_plateNo  " + plateNo);
        Log.d("_vehicleId ", "_vehicleId  " + vehicleId);
        Log.d("_mobileNo ", "_mobileNo  " + mobileNo);
        mobileCheckBox = (CheckBox) findViewById(R.id.cbAddMobile);
        assetCheckBox = (CheckBox) findViewById(R.id.cbAssetDet);

        // The default text with neither box checked is driver, plate and location, for example
        // "Sam, AB123, Main St".
        remarksInput.setText(driverName + ", " + plateNo + ", " + location);

        NumberPicker np = (NumberPicker) findViewById(R.id.np);
        // The picker is null-checked, so a layout without it leaves limit at 1.
        if (np != null) {
            np.setMinValue(1);
            np.setMaxValue(20);
            np.setWrapSelectorWheel(true);

            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    limit = newVal;
                    String s = "Changed from " + oldVal + " to " + newVal;

                    Log.e("_limit ", "_limit  " + s);
                }
            });

        }
        NumberPicker np2 = (NumberPicker) findViewById(R.id.np2);
        // Likewise, a layout without np2 leaves expiry at 1.
        if (np2 != null) {
            np2.setMinValue(1);
            np2.setMaxValue(99);
            np2.setWrapSelectorWheel(true);

            np2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    String s = "Changed from " + oldVal + " to " + newVal;
                    expiry = newVal;

                    Log.e("_limit ", "_limit  " + s);
                }
            });

        }

        // Each change rebuilds the whole text from both checkbox states, so any typing in the
        // remarks field is overwritten. With both boxes checked the text reads driver, mobile,
        // asset:plate, location, for example "Sam, 555, Truck:AB123, Main St".
        mobileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("state", "state" + isChecked);
                if (isChecked) {
                    if (assetCheckBox.isChecked())
                        remarksInput.setText(driverName + ", " + mobileNo + ", " + assetDetails + ":" + plateNo + ", " + location);
                    else
                        remarksInput.setText(driverName + ", " + mobileNo + ", " + plateNo + ", " + location);
                }

                if (!isChecked) {
                    if (assetCheckBox.isChecked())
                        remarksInput.setText(driverName + ", " + assetDetails + ":" + plateNo + ", " + location);
                    else
                        remarksInput.setText(driverName + ", " + plateNo + ", " + location);

                }
            }
        });
        // Mirrors the mobile listener with the roles swapped, so each of the four checkbox
        // combinations gives the same text whichever box changed last.
        assetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("state", "state" + isChecked);
                if (isChecked) {
                    if (mobileCheckBox.isChecked())
                        remarksInput.setText(driverName + ", " + mobileNo + ", " + assetDetails + ":" + plateNo + ", " + location);
                    else
                        remarksInput.setText(driverName + ", " + assetDetails + ":" + plateNo + ", " + location);
                }

                if (!isChecked) {
                    if (mobileCheckBox.isChecked())
                        remarksInput.setText(driverName + ", " + mobileNo + ", " + plateNo + ", " + location);
                    else
                        remarksInput.setText(driverName + ", " + plateNo + ", " + location);

                }
            }
        });
        // The request uses the vehicle id parsed in onCreate.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Clicked", "Clicked");
                shareLocation(vehicleId);
            }
        });
    }
}
