/*
 * Shows the app's main menu. onCreate binds eight tappable rows to this activity as their click
 * listener, and onClick maps each row's id to a target screen, starts it with a slide animation
 * and finishes the menu. The logout row and the Back key both call the server logout through the
 * InfofleetApi singleton. While the BooleanCallback is pending, a shared non-cancelable progress
 * dialog blocks the screen; on success the menu opens Logout or Login with
 * FLAG_ACTIVITY_CLEAR_TOP. onStop drops the dialog and showProgress recreates it lazily.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.storage.AppPrefs;
import com.dalraro.infofleet.network.BooleanCallback;
import com.dalraro.infofleet.network.InfofleetApi;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainMenu extends Activity implements View.OnClickListener {
    private ImageView appLogo;
    private RelativeLayout headingLayout;
    private TextView headingText;

    private LinearLayout dashboardButton, liveViewButton,  alertsButton, orderReportsButton, commandsButton, viewDetailsButton, supportButton, logoutButton;
    private ProgressDialog progressDialog;

    ArrayList<JSONObject> pendingItems, cachedItems;

    /**
     * Reuses the current dialog when it exists and is already showing, so repeated calls never
     * stack dialogs. If onStop has set the field to null, it first builds a new non-cancelable
     * dialog with the same message.
     */
    private void showProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                return;
            }
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);

            if (progressDialog.isShowing()) {
                return;
            }
        }

        progressDialog.show();
    }

    /**
     * Acts only on a dialog that exists and is showing, so it can be called repeatedly or after
     * onStop without effect.
     */
    private void hideProgress() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * On success, opens Logout with FLAG_ACTIVITY_CLEAR_TOP and finishes the menu. On error, it
     * only prints the stack trace and hides the dialog, leaving the user on the menu. The Boolean
     * result is only logged, so which callback fires decides the outcome, not the value.
     */
    public void logout() {
        this.showProgress();

        InfofleetApi.getInstance().logout(this, new BooleanCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideProgress();
            }

            @Override
            public void onSuccess(Boolean result) {
                Log.d("reult is", "result" + result);
                hideProgress();

                Intent logoutIntent = new Intent(MainMenu.this, Logout.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(logoutIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                finish();
            }
        });
    }

    /**
     * Makes the same server logout call as logout(), but a successful answer leads to Login
     * instead of Logout; an error likewise leaves the user on the menu.
     */
    public void goToLogin(){

        this.showProgress();

        InfofleetApi.getInstance().logout(this, new BooleanCallback() {
            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                hideProgress();
            }

            @Override
            public void onSuccess(Boolean result) {
                Log.d("reult is", "result" + result);
                hideProgress();

                Intent loginIntent = new Intent(MainMenu.this,Login.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                finish();
            }
        });
    }

    /**
     * Back does not simply close the menu: it goes through goToLogin, so leaving the menu also
     * ends the server session first.
     */
    @Override
    public void onBackPressed()
    {
            goToLogin();
    }

    @Override
    public void onClick(View v) {
        // Every branch that does not return assigns linkIntent, so it is never null when it
        // reaches startActivity.
        Intent linkIntent = null;
        switch (v.getId()) {

            case R.id.llDashBoard:
                linkIntent = new Intent(getApplicationContext(), Dashboard.class);
                break;

            case R.id.llLiveView:
                linkIntent = new Intent(getApplicationContext(), LiveView.class);
                break;

            // Writes false to the alert-from-menu preference in AppPrefs before Alerts is opened.
            case R.id.lLAlerts:
                new AppPrefs(this).setToAlertFromMenu(false);
                linkIntent = new Intent(getApplicationContext(), Alerts.class);
                break;

            case R.id.llOrderReports:
                linkIntent = new Intent(getApplicationContext(), OrderReport.class);
                break;

            case R.id.llCommands:
                linkIntent = new Intent(getApplicationContext(), CommandScreen.class);
                break;

            case R.id.llViewDetails:
                linkIntent = new Intent(getApplicationContext(), ViewDetails.class);
                break;

            case R.id.llSupport:
                linkIntent = new Intent(getApplicationContext(), Support.class);
                break;

            // Returns instead of breaking because logout() navigates on its own once the server
            // answers; falling through would pass a null intent to startActivity.
            case R.id.llLogout:
                logout();
                return;

            default:
                return;
        }

        // finish() after starting the target removes the menu from the back stack; OrderReport,
        // for example, starts MainMenu again explicitly on Back.
        startActivity(linkIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        appLogo              = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout        = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingText          = (TextView) findViewById(R.id.tvHeading);
        appLogo.setVisibility(View.VISIBLE);
        headingLayout.setVisibility(View.GONE);
        headingText.setVisibility(View.GONE);

        dashboardButton         = (LinearLayout) findViewById(R.id.llDashBoard);
        liveViewButton          = (LinearLayout) findViewById(R.id.llLiveView);
        alertsButton            = (LinearLayout) findViewById(R.id.lLAlerts);
        orderReportsButton      = (LinearLayout) findViewById(R.id.llOrderReports);
        commandsButton          = (LinearLayout) findViewById(R.id.llCommands);
        viewDetailsButton       = (LinearLayout) findViewById(R.id.llViewDetails);
        supportButton            = (LinearLayout) findViewById(R.id.llSupport);
        logoutButton            = (LinearLayout) findViewById(R.id.llLogout);

        dashboardButton.setOnClickListener(this);
        liveViewButton.setOnClickListener(this);
        alertsButton.setOnClickListener(this);
        orderReportsButton.setOnClickListener(this);
        commandsButton.setOnClickListener(this);
        viewDetailsButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // Built eagerly with the same settings that showProgress uses when it has to recreate the
        // dialog.
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        pendingItems = new ArrayList<JSONObject>();
        cachedItems = new ArrayList<JSONObject>();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing and then nulling the dialog when the activity stops makes the next
        // showProgress call build a fresh one.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
    }
}
