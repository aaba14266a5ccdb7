/*
 * Fetches the report catalogue from the server through InfofleetApi and shows it as a list of
 * name/id rows under an app-bar header. onCreate resets the vehicle/driver selection, builds the
 * header and dialog, then calls loadReports. Its JsonArrayCallback turns each JSON entry into a
 * Counter (id into count, name into label) and hands the list to ReportAdapter. A one-entry
 * response may carry a userId status code, which is shown in a message dialog. Back and the header
 * arrow return to a new MainMenu, and onStop drops the progress dialog.
 */
package com.dalraro.infofleet.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.model.Counter;
import com.dalraro.infofleet.storage.AppPrefs;
import com.dalraro.infofleet.network.JsonArrayCallback;
import com.dalraro.infofleet.network.InfofleetApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the reports returned by fetchReportTypes. Tapping a row opens Report for that entry and
 * closes this screen.
 */
public class OrderReport extends Activity {
    private ImageView appLogo, backButton;
    private RelativeLayout headingLayout;
    private TextView headingText;
    private ListView reportList;

    private AppPrefs preferences;
    private ReportAdapter reportAdapter;

    private ProgressDialog progressDialog;

    private LinearLayout headingContainer;
    private boolean isNavigating = false;
    private boolean isLoading = false;

    /**
     * Stays 1 until the first one-entry response has been checked for a userId status code. The
     * checks in loadReports set it to 0 whatever the userId is, unless reading it throws, so that
     * check runs at most once per activity instance.
     */
    private int firstLoadFlag = 1;

    /**
     * Shows the shared dialog unless it is already visible, recreating it first if onStop set the
     * field to null.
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
     * Acts only on an existing, visible dialog, so several calls on one response path have no
     * further effect.
     */
    private void hideProgress() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs asynchronously: the list stays empty until onSuccess sets the adapter. Both callbacks
     * end with the dialog hidden, since the last statement of onSuccess always calls hideProgress.
     */
    public void loadReports() {
        this.showProgress();
        InfofleetApi.getInstance().fetchReportTypes(this, new JsonArrayCallback() {
            @Override
            public void onError(VolleyError error) {
                hideProgress();
                Log.d("Json", " Error   " + error);
            }

            @Override
            public void onSuccess(JSONArray counters) {
                if (counters.length() > 0 && counters != null) {
                    try {
                        // A single entry can be a status record rather than a report. userId "-1"
                        // shows the session-expired message, whose OK opens Login, and "-2" shows
                        // the request-parameter message, which just closes.
                        if (counters.length() == 1 && firstLoadFlag == 1) {
                            try {
                                if (counters.getJSONObject(0).getString("userId").equalsIgnoreCase("-1")) {
                                    hideProgress();
                                    showMessageDialog(getResources().getString(R.string.error_seesionexpired), "go_to_main");
                                } else {
                                    firstLoadFlag = 0;
                                }

                                // Checked independently of the "-1" test, so for "-1" it is this
                                // else branch that clears firstLoadFlag.
                                if (counters.getJSONObject(0).getString("userId").equalsIgnoreCase("-2")) {
                                    hideProgress();
                                    showMessageDialog(getResources().getString(R.string.error_reqparam), "stay_same");
                                } else {
                                    firstLoadFlag = 0;
                                }
                            } catch (JSONException e) {
                                Log.d("ERROR", e.getMessage());
                            }
                        }

                        int idx = 0;

                        // Inside the length > 0 check this condition is always true, so a status
                        // record also reaches the loop. An entry without a numeric id or a name
                        // makes getInt or getString throw, and the catch hides the dialog without
                        // setting an adapter.
                        if (counters.length() >= 1 || firstLoadFlag == 0) {
                            try {
                                List<Counter> reportItems = new ArrayList<Counter>();
                                Counter newCount ;

                                for (idx = 0; idx < counters.length(); idx++) {
                                    JSONObject counter = counters.getJSONObject(idx);
                                    newCount = new Counter();
                                    // Example: {"id":7,"name":"Trips"} becomes a Counter with
                                    // count 7 and label "Trips", later shown as the row texts
                                    // "Trips" and "7".
                                    newCount.count = counter.getInt("id");
                                    newCount.label = counter.getString("name");

                                    reportItems.add(newCount);
                                    newCount = null;
                                }

                                // Set Adapter to List view
                                reportAdapter = new ReportAdapter(OrderReport.this, R.layout.row_order_report, reportItems);
                                // Each successful load replaces the adapter and so discards the
                                // previous rows, while the header added in onCreate stays on the
                                // ListView.
                                reportList.setAdapter(reportAdapter);
                                hideProgress();
                            } catch (JSONException e) {
                                hideProgress();
                                Log.e("Json Exception", e.getMessage().toString());
                            }
                        }
                    } catch (Exception e) {
                        hideProgress();
                        e.printStackTrace();
                    }
                }

                // Also covers an empty array, which skips every branch above.
                hideProgress();
            }
        });
    }

    /**
     * The dialog is non-cancelable, so OK is its only exit. Only the action "go_to_main" does more
     * than close: it starts Login on top of this screen without finishing it. Any other string,
     * such as "stay_same", just dismisses the dialog.
     */
    public void showMessageDialog(String message, final String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Informap").setMessage(message).setCancelable(false).setPositiveButton("ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        if (action.equalsIgnoreCase("go_to_main")) {
                            startActivity(new Intent(getApplicationContext(), Login.class));
                        }
                    }
                });

        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() already finishes this activity; MainMenu is started explicitly
        // because it finished itself when it opened this screen.
        super.onBackPressed();
        Intent backToMainIntent = new Intent(getApplicationContext(), MainMenu.class);
        startActivity(backToMainIntent);
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_report);

        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        headingLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        reportList = (ListView) findViewById(R.id.lvReports);
        headingContainer = (LinearLayout) findViewById(R.id.llHeading);

        // Reset vehicle/driver count and selection in preferences
        preferences = new AppPrefs(this);
        preferences.setVehicleDriverCount(0);
        preferences.setSelVehicles("");

        reportList = (ListView) findViewById(R.id.lvReports);
        Log.d("Json", " Header Included   " + reportList);
        // The app bar is inflated as a list header so it scrolls with the rows. appLogo is then
        // repointed at the header's own logo, which is hidden so the back arrow shows instead.
        View header = getLayoutInflater().inflate(R.layout.app_bar, null);
        headingText = (TextView) header.findViewById(R.id.tvHeading);
        headingText.setText(getResources().getString(R.string.headingOrderReports));
        appLogo = (ImageView) header.findViewById(R.id.ivAppLogo);
        reportList.addHeaderView(header);

        appLogo.setVisibility(View.GONE);
        backButton = (ImageView) header.findViewById(R.id.ivBack);
        // The back arrow is drawn from an icon-font glyph and simply delegates to onBackPressed,
        // so it behaves exactly like the Back key.
        backButton.setImageDrawable(new com.github.johnkil.print.PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left).iconColorRes(R.color.white).iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        loadReports();
    }

    @Override
    protected void onStop() {
        // Nulling the field makes showProgress build a new dialog if this activity is shown again.
        super.onStop();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
    }

    /**
     * Adapts the Counter list built in loadReports; each row shows a report's label and its
     * numeric id as text.
     */
    public class ReportAdapter extends ArrayAdapter<Counter> {
        private Context context;
        private List<Counter> reports;
        private LayoutInflater inflater;

        public ReportAdapter(Context context, int resourceId, List<Counter> reports) {
            super(context, resourceId, reports);
            this.context = context;
            this.reports = reports;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int listPosition, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Recycled rows reuse the TextViews cached in the ViewHolder tag instead of repeating
            // findViewById.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = this.inflater.inflate(R.layout.row_order_report, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvReportName);
                holder.idView   = (TextView) convertView.findViewById(R.id.tvReportId);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(this.reports.get(listPosition).label);
            holder.idView.setText(String.valueOf(this.reports.get(listPosition).count));

            convertView.findViewById(R.id.tvReportName);

            // Alternating background: odd positions get dim_gray and even ones white, e.g. rows 0,
            // 1, 2 are white, gray, white. It is set on every bind because a recycled view keeps
            // its old colour.
            convertView.setBackgroundColor(listPosition % 2 == 1 ? getResources().getColor(R.color.dim_gray) : Color.WHITE);
            ViewHolder viewHolder = holder;
            // The listener is reattached on every bind and reads the row's texts through
            // viewHolder at click time, so a recycled view sends the data it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isNavigating = false;
                    AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                    reportList.setVisibility(View.GONE);
                    Intent reportIntent = new Intent(getApplicationContext(), Report.class);

                    // The id travels as the string form of Counter.count, e.g. "7", under the key
                    // reportId, with the label under reportName.
                    String reportName = viewHolder.nameView.getText().toString();
                    String reportId = viewHolder.idView.getText().toString();

                    Bundle reportExtras = new Bundle();
                    reportExtras.putString("reportId", reportId);
                    reportExtras.putString("reportName", reportName);
                    reportIntent.putExtras(reportExtras);

                    startActivity(reportIntent);
                    finish();
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView idView;
        }
    }
}
