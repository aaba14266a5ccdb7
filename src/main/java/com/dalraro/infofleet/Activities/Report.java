/*
 * Runs the report-order screen: the user enters recipients, a subject and a body, picks a from and
 * a to date-time with two slide pickers, picks vehicles or drivers in a child activity, and picks
 * one of two output formats. Tapping Done runs validateAndSubmit, which checks the inputs and a
 * range of at most 7 calendar days, then calls sendReport. sendReport calls
 * InfofleetApi.orderReport and, on status 1, processReports with the same arguments. Picker
 * listeners write fromDateTime and toDateTime, onActivityResult writes selectedIds, and onCreate
 * reads reportId from the launching intent; all of these must be set before a submit can succeed.
 */
package com.dalraro.infofleet.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.johnkil.print.PrintDrawable;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.dalraro.infofleet.R;
import com.dalraro.infofleet.network.CommandCallback;
import com.dalraro.infofleet.network.InfofleetApi;
import com.dalraro.infofleet.storage.AppPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Report extends FragmentActivity {

    /**
     * fromDateTime is set only by the start picker; toDateTime starts as the moment
     * setupDatePickers runs and is replaced by the end picker; currentDate is captured once in
     * setupDatePickers and is the upper limit of both pickers.
     */
    Date fromDateTime, toDateTime, currentDate;
    /**
     * Second-precision copies built in validateAndSubmit by formatting with dateTimeFormat and
     * parsing back, which drops milliseconds before the two ends are compared.
     */
    Date parsedFromDateTime, parsedToDateTime;
    String errorMessage;
    EditText toField, subjectField, bodyField, fromDateField, toDateField;
    String toDateText;
    String fromDateText;
    /**
     * Filled by sendReport from the inputs so the order callback can reuse them for the follow-up
     * processReports call.
     */
    String subject, body, toEmails, reportName, reportId;
    ProgressDialog progressDialog;
    ImageView arrowIcon, fromDateIcon, toDateIcon, vehicleCheckIcon, driverCheckIcon, appLogo, pdfIcon, excelIcon;
    ImageView backIcon;
    RelativeLayout generalHeadingsLayout, pdfLayout, excelLayout;
    TextView headingText;
    /**
     * reportFormat is 1 after the PDF tile is tapped and 2 after the Excel tile, and defaults to
     * 2. vehicleSelected and driverSelected are set as a pair, so only one is 1. selectionType is
     * 1 for vehicles and 2 for drivers; it is sent to the API and picks the wording of the
     * empty-selection alert.
     */
    Integer reportFormat = 2, vehicleSelected = 1, driverSelected = 0, selectionType = 1;
    RelativeLayout startDateLayout;
    /**
     * selectedIds comes from the "vehid" extra of the selection activity. Empty or null blocks the
     * submit, and it is cleared whenever the user switches mode or reopens the selection screen.
     */
    String selectedIds = "", selectedCount = "";
    TextView vehicleText;
    /**
     * Result of the date-range check: only 1 lets validateAndSubmit reach sendReport.
     */
    Integer dateStatus;
    /**
     * Both patterns put two spaces between date and time. The seconds pattern is the one sent to
     * the API and used for the compare; the minutes pattern only fills the visible date fields.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
    private SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
    SlideDateTimePicker startDatePicker;
    SlideDateTimePicker endDatePicker;
    /**
     * Stores the picked start and makes it the picker's next initial date. The field text written
     * here is what validateAndSubmit tests for emptiness, while fromDateTime is what is compared
     * and sent. Cancel changes nothing.
     */
    private SlideDateTimeListener startPickerListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeCancel() {

        }

        @Override
        public void onDateTimeSet(Date date) {

            fromDateTime = date;
            startDatePicker.setInitialDate(fromDateTime);
            fromDateField.setText(shortDateTimeFormat.format(fromDateTime));

        }
    };

    /**
     * Stores the picked end time and shows it in minute precision in the to-date field.
     */
    private SlideDateTimeListener endPickerListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeCancel() {

        }

        @Override
        public void onDateTimeSet(Date date) {

            toDateTime = date;
            endDatePicker.setInitialDate(toDateTime);
            toDateField.setText(shortDateTimeFormat.format(toDateTime));

            int temp = toDateTime.compareTo(currentDate);  // 1 for date1 > date2, 0 for date1 = date2 , -1 for date1 < date2

        }
    };
    /**
     * Created in onCreate; onActivityResult clears the stored vehicle and driver counts and ids
     * here before taking the new selection.
     */
    private AppPrefs selectionStore;

    /**
     * Counts calendar-day boundaries, not elapsed 24-hour periods. Both ends are cut to midnight
     * and the start is moved forward a day at a time until it is no longer before the end. For
     * example, 23:50 on one day to 00:10 the next gives 1, and 00:00 on day 1 to 23:59 on day 8
     * gives 7. An end on the same day as the start, or earlier, gives 0.
     */
    public long countDays(Date fromDateTime, Date toDateTime) {

        Calendar fromDate = startOfDay(fromDateTime);
        Calendar toDate = startOfDay(toDateTime);
        long diff = 0;

        while (fromDate.before(toDate)) {
            fromDate.add(Calendar.DATE, 1);
            diff++;
        }
        return diff;

    }

    /**
     * Returns a new Calendar in the default time zone holding the same day with hour, minute,
     * second and millisecond cleared; the passed Date is not changed.
     */
    public Calendar startOfDay(Date fromDateTime) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(fromDateTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;

    }

    /**
     * Shows a non-cancelable dialog, so only OK closes it. On OK, the action "go_to_main" opens
     * Login; any other value, such as "stay_same" or "", just closes the dialog. action must not
     * be null, because equalsIgnoreCase is called on it.
     */
    public void showAlert(String message, final String action) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle("Informap")
                .setMessage(message)
                .setCancelable(false)
                        // Set Positive Button
                .setPositiveButton("ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (action.equalsIgnoreCase("go_to_main")) {
                                    startActivity(new Intent(getApplicationContext(), Login.class));
                                }
                                dialog.cancel();
                            }
                        });
        // Showing Alert Message
        alertDialog.create().show();
    }


    /**
     * Reads and trims every input, normalises and checks the recipients, then sets dateStatus from
     * the picked range. After that a fixed chain of checks runs: recipients present, both date
     * fields filled, subject present, all addresses valid, and a selection made. The first failing
     * check shows its alert and returns. Date-range alerts are raised during the date step, which
     * runs before that chain, so a bad range and a missing field can give two dialogs. sendReport
     * runs only when every check passes and dateStatus is 1.
     */
    public void validateAndSubmit() {

        String message;

        String etTo = toField.getText().toString().trim();
        String etSubject = subjectField.getText().toString().trim();
        String etBody = bodyField.getText().toString().trim();
        String etFromDate = fromDateField.getText().toString().trim();
        String etToDate = toDateField.getText().toString().trim();

        // Semicolons are accepted as separators; both separators, with spaces around, become commas.
        etTo = etTo.replaceAll("\\s*[,;]\\s*", ",");
        Boolean validEmail = true;
        String emailToSend = "";
        String[] recipients = etTo.split(",");

        ArrayList<JSONObject> recipientList = new ArrayList<JSONObject>();
        try {
            JSONObject emailObject = new JSONObject();

            int index = 0;
            for (String e : recipients) {
                String separator = "";
                if (index > 0) {
                    separator = ",";
                }

                emailObject = new JSONObject();
                emailObject.put("email", e);
                recipientList.add(emailObject);
                emailToSend = emailToSend.concat(separator).concat(emailObject.toString());

                validEmail = Patterns.EMAIL_ADDRESS.matcher(e).matches();
                if (!validEmail) {
                    break;
                }
                index++;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reset on every submit, so it stays 0 when no start time has been picked.
        dateStatus = 0;
        if (currentDate != null) {
            if (fromDateTime != null) {

                Log.d("dateinvalidation", "dateinvalidation" + currentDate + " " + fromDateTime + " " + toDateTime);

                try {

                    // Format then parse trims both ends to whole seconds, so two picks within the
                    // same second compare as equal.
                    String fromDateTimetemp = dateTimeFormat.format(fromDateTime);
                    parsedFromDateTime = dateTimeFormat.parse(fromDateTimetemp);

                    String toDateTimetemp = dateTimeFormat.format(toDateTime);
                    parsedToDateTime = dateTimeFormat.parse(toDateTimetemp);

                    Log.d("dateinvalidation", "dateinvalidation after" + currentDate + " " + fromDateTime + " " + toDateTime);
                    Log.d("dateinvalidation", "dateinvalidationtemp after" + parsedFromDateTime + " " + parsedToDateTime);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Negative when from is earlier, zero when equal, positive when later.
                int temp = parsedFromDateTime.compareTo(parsedToDateTime);

                // The 1 set in this branch is overwritten by the else below, which runs for every
                // temp of 0 or more, so equal times end with dateStatus 0 and are not sent.
                if (temp == 0) {
                    String message1 = "'From DateTime' can not be equal to 'To DateTime'.";
                    String action = "stay_same";
                    showAlert(message1, action);

                    Date fromtemp = new Date(toDateTime.getTime() - TimeUnit.MINUTES.toMillis(180));

                    dateStatus = 1;
                }
                if (temp > 0) {
                    String message1 = "'From DateTime' can not be greater than 'To DateTime'.";
                    String action = "stay_same";
                    showAlert(message1, action);
                    dateStatus = 0;
                }
                // For an earlier start, the limit is on calendar days: 10:00 on day 1 to 09:00 on
                // day 8 gives 7 and passes, while an end on day 9 gives 8 and is rejected.
                if (temp < 0) {
                    long days = countDays(fromDateTime, toDateTime);

                    if (days <= 7) { // valid days
                        dateStatus = 1;
                    } else {
                        String message1 = "Maximum allowed time for report is 7 days.";
                        String action = "stay_same";
                        showAlert(message1, action);
                        dateStatus = 0;
                    }
                } else {
                    dateStatus = 0;
                }
            }
        }

        // Each nested level handles one field in turn. Every failure branch shows exactly one
        // alert and returns, so later checks run only once the earlier ones pass.
        if (etTo.length() > 0) {
            if ((etFromDate.length() > 0 && etToDate.length() > 0)) {
                if (etSubject.length() > 0) {
                    if (validEmail) {

                        // With no selection the message follows selectionType; any value other
                        // than 1 or 2 gets the combined vehicle/driver wording.
                        if (selectedIds == null || selectedIds.length() <= 0) {

                            if (selectionType == 1) {
                                errorMessage = "Please select at least one vehicle.";
                            } else if (selectionType == 2) {
                                errorMessage = "Please select at least one driver.";
                            } else {
                                errorMessage = "Please select at least one vehicle/driver.";
                            }
                            showAlert(errorMessage, "");
                            return;
                        } else {
                            // When dateStatus is 0 this returns without another alert, because the
                            // date step has already shown its reason.
                            if (dateStatus == 1) {
                                sendReport();
                            }
                            return;
                        }
                    } else {
                        message = "Please enter valid email Id";
                        showAlert(message, "");
                        return;
                    }
                } else {
                    message = "Please enter subject";
                    showAlert(message, "");
                    return;
                }
            } else {
                message = "Please Select Start and End Date";
                showAlert(message, "");
                return;
            }
        } else {
            message = "Please enter an email";
            showAlert(message, "");
            return;
        }
    }

    /**
     * Shows the progress dialog, copies the inputs into the shared fields, and calls orderReport.
     * reportId is parsed as an int, and the recipients go as the comma-separated string, not as
     * JSON. Both times are sent in dateTimeFormat. It relies on fromDateTime, which
     * validateAndSubmit has already checked is set.
     */
    public void sendReport() {
        showProgress();

        Log.d("etTo ", "etTo " + toField.getText());
        Log.d("etSubject ", "etSubject " + subjectField.getText());

        Boolean validEmail = true;
        String emailToSend = "";

        toEmails = toField.getText().toString().trim();
        subject = subjectField.getText().toString().trim();
        body = bodyField.getText().toString().trim();
        fromDateText = fromDateField.getText().toString().trim();
        toDateText = toDateField.getText().toString().trim();

        // The same normalisation as in validateAndSubmit, so the string sent is the list that was
        // validated.
        toEmails = toEmails.replaceAll("\\s*[,;]\\s*", ",");

        String[] recipients = toEmails.split(",");

        JSONArray emailArray = new JSONArray();
        try {
            JSONObject emailObject = new JSONObject();

            int index = 0;
            for (String e : recipients) {
                String separator = "";
                if (index > 0) {
                    separator = ",";
                }

                emailObject = new JSONObject();
                emailObject.put("email", e);
                emailArray.put(emailObject);
                emailToSend = emailToSend.concat(separator).concat(emailObject.toString());
                index++;
            }
        } catch (Exception ex) {

        }
        // A missing or non-numeric reportId makes parseInt throw. The outer catch then hides the
        // progress dialog without any alert.
        try {
            Log.d("json", "final date" + dateTimeFormat.format(fromDateTime) + "   " + dateTimeFormat.format(toDateTime));

            InfofleetApi.getInstance().orderReport(this, Integer.parseInt(reportId), selectedIds, selectionType, toEmails, subject, body,
                    dateTimeFormat.format(fromDateTime), dateTimeFormat.format(toDateTime), reportFormat, new CommandCallback() {
                // A network failure only hides the progress dialog and logs the stack trace; the
                // user sees no message.
                @Override
                public void onError(VolleyError error) {

                    hideProgress();
                    error.printStackTrace();
                }

                // -1 hides progress and shows the session message, whose OK opens Login. -2 shows
                // the missing-parameter message. 1 confirms the order and starts processReports.
                // Each of these branches hides the progress dialog first.
                @Override
                public void onSuccess(Integer status) {

                    try {

                        String error_message;

                        if (status == -1) {
                            hideProgress();
                            error_message = getResources().getString(R.string.error_seesionexpired);
                            showAlert(error_message, "go_to_main");
                        } else if (status == -2) {
                            hideProgress();
                            error_message = getResources().getString(R.string.error_reqparam);
                            showAlert(error_message, "stay_same");
                        } else if (status == 1) {
                            hideProgress();
                            error_message = getString(R.string.oredersuccess);
                            showAlert(error_message, "stay_same");

                            // Passes Report.this because this code runs inside an anonymous
                            // callback. The result of this second call is not shown to the user.
                            InfofleetApi.getInstance().processReports(Report.this, Integer.parseInt(reportId), selectedIds, selectionType, toEmails, subject, body,
                                    dateTimeFormat.format(fromDateTime), dateTimeFormat.format(toDateTime), reportFormat, new CommandCallback() {
                                @Override
                                public void onError(VolleyError error) {
                                    error.printStackTrace();
                                }

                                @Override
                                public void onSuccess(Integer status) {
                                }
                            });
                        }
                    } catch (Exception e) {
                        try {
                            Log.d("ERROR", e.getMessage());
                        } catch (Exception ex) {
                            hideProgress();
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            hideProgress();
        }
    }

    /**
     * Request code 1 is the vehicle selection and 2 the driver selection. On RESULT_OK the old
     * selection and the matching AppPrefs entries are cleared. Then, if "flagfrom" is
     * "orderbutton", the count and ids extras are taken; otherwise only the subject and heading
     * are reset. data and its "flagfrom" extra must be present, because equalsIgnoreCase is called
     * on the extra.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                selectedIds = "";
                selectedCount = "";
                selectionStore.setVehCount(0);
                selectionStore.setSelVehicleIds("");

                String flagfrom = data.getStringExtra("flagfrom");

                if (flagfrom.equalsIgnoreCase("orderbutton")) {
                    // getIntExtra falls back to 0 when "vehcount" is missing, so the label then
                    // reads "0 Vehicles are selected".
                    String vehCount = String.valueOf(data.getIntExtra("vehcount", 0));
                    selectedCount = vehCount;
                    Log.d("json resp", "vehcount in report" + vehCount);
                    String vehId = data.getStringExtra("vehid");
                    selectedIds = vehId;
                    Log.d("json resp", "vehid in report" + vehId);
                    vehicleText.setText(vehCount + " Vehicles are selected");
                } else {
                    subjectField.setText("Subject: " + reportName);
                    headingText.setText("Subject: " + reportName);
                }

            }
        }

        // The driver result uses the same "vehcount" and "vehid" extra keys as the vehicle result.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {

                selectedIds = "";
                selectedCount = "";
                selectionStore.setVehicleDriverCount(0);
                selectionStore.setDriverId("");

                String flagfrom = data.getStringExtra("flagfrom");

                if (flagfrom.equalsIgnoreCase("orderbutton")) {
                    String vehCount = String.valueOf(data.getIntExtra("vehcount", 0));
                    selectedCount = vehCount;
                    Log.d("json resp", "drivercount in report" + vehCount);
                    String vehId = data.getStringExtra("vehid");
                    selectedIds = vehId;
                    Log.d("json resp", "vehid in report" + vehId);
                    vehicleText.setText(vehCount + " Drivers are selected");
                } else {
                    subjectField.setText("Subject: " + reportName);
                    headingText.setText("Subject: " + reportName);
                }
            }
        }
    }

    /**
     * super finishes this activity. OrderReport is then started explicitly with a slide animation,
     * and the back icon routes through here too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent orderReportIntent = new Intent(getApplicationContext(), OrderReport.class);
        startActivity(orderReportIntent);
        finish();

        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    /**
     * Tolerates a dialog that onStop has already nulled.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reuses the dialog built in onCreate, or builds a new one if onStop has dropped it. It
     * returns early if the dialog is already showing, so repeated calls don't stack dialogs.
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
     * Binds the views and builds the pickers. Listeners are attached and then the icons are drawn
     * to match the default vehicle mode and format. Finally the report name and id are read from
     * the intent extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);

        toField = (EditText) findViewById(R.id.etTo);
        subjectField = (EditText) findViewById(R.id.etSubject);
        bodyField = (EditText) findViewById(R.id.etBody);
        fromDateField = (EditText) findViewById(R.id.etFromDate);
        toDateField = (EditText) findViewById(R.id.etToDate);
        appLogo = (ImageView) findViewById(R.id.ivAppLogo);
        generalHeadingsLayout = (RelativeLayout) findViewById(R.id.rlGeneralHeadings);
        headingText = (TextView) findViewById(R.id.tvHeading);
        backIcon = (ImageView) findViewById(R.id.ivBack);
        appLogo.setVisibility(View.GONE);
        generalHeadingsLayout.setVisibility(View.VISIBLE);
        pdfLayout = (RelativeLayout) findViewById(R.id.rlPdf);
        excelLayout = (RelativeLayout) findViewById(R.id.rlExcel);
        pdfIcon = (ImageView) findViewById(R.id.ivpdf);
        excelIcon = (ImageView) findViewById(R.id.ivexcel);
        arrowIcon = (ImageView) findViewById(R.id.ivarrow);
        excelIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_file_excel)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build());
        vehicleCheckIcon = (ImageView) findViewById(R.id.cbVehicle);
        driverCheckIcon = (ImageView) findViewById(R.id.cbDriver);
        fromDateIcon = (ImageView) findViewById(R.id.ivFromDate);
        toDateIcon = (ImageView) findViewById(R.id.ivToDate);

        startDateLayout = (RelativeLayout) findViewById(R.id.rlstdate);
        // Must exist before any onActivityResult, which writes to it.
        selectionStore = new AppPrefs(this);

        setupDatePickers();

        vehicleText = (TextView) findViewById(R.id.tvVehicle);

        arrowIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_right)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build());

        fromDateIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_calendar)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build());

        toDateIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_calendar)
                .iconColorRes(R.color.green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build());

        vehicleCheckIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_checkbox_marked)
                .iconColorRes(R.color.dark_green)
                .iconSizeRes(R.dimen.icon_size)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build());

        // Switching to vehicles clears any driver selection, so ids of one kind are never sent
        // with the other selectionType.
        vehicleCheckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vehicleText.setText("Vehicle");
                vehicleSelected = 1;
                driverSelected = 0;
                selectedIds = "";
                selectedCount = "";
                selectionType = 1;

                vehicleCheckIcon.setImageDrawable(new PrintDrawable.Builder(Report.this).iconTextRes(R.string.mdi_checkbox_marked)
                        .iconColorRes(R.color.green)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());

                driverCheckIcon.setImageDrawable(new PrintDrawable.Builder(Report.this).iconTextRes(R.string.mdi_checkbox_blank_outline)
                        .iconColorRes(R.color.light_gray)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());
            }
        });

        driverCheckIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vehicleText.setText("Driver");
                driverSelected = 1;
                vehicleSelected = 0;
                selectedIds = "";
                selectedCount = "";
                selectionType = 2;

                driverCheckIcon.setImageDrawable(new PrintDrawable.Builder(Report.this).iconTextRes(R.string.mdi_checkbox_marked)
                        .iconColorRes(R.color.green)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());

                vehicleCheckIcon.setImageDrawable(new PrintDrawable.Builder(Report.this).iconTextRes(R.string.mdi_checkbox_blank_outline)
                        .iconColorRes(R.color.light_gray)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());
            }
        });

        // On first creation driverSelected is 0 and vehicleSelected is 1, so only the vehicle
        // block below runs. Because it runs last, vehicle mode would win if both flags were 1.
        if (driverSelected == 1) {

            selectionType = 2;

            driverCheckIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_checkbox_marked)
                    .iconColorRes(R.color.green)
                    .iconSizeRes(R.dimen.icon_size)
                    .iconFont("fonts/materialdesignicons-webfont.ttf").build());

            vehicleCheckIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_checkbox_blank_outline)
                    .iconColorRes(R.color.light_gray)
                    .iconSizeRes(R.dimen.icon_size)
                    .iconFont("fonts/materialdesignicons-webfont.ttf").build());

            vehicleText.setText("Driver");
        }

        if (vehicleSelected == 1) {

            selectionType = 1;
            vehicleCheckIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_checkbox_marked)
                    .iconColorRes(R.color.green)
                    .iconSizeRes(R.dimen.icon_size)
                    .iconFont("fonts/materialdesignicons-webfont.ttf").build());

            driverCheckIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_checkbox_blank_outline)
                    .iconColorRes(R.color.light_gray)
                    .iconSizeRes(R.dimen.icon_size)
                    .iconFont("fonts/materialdesignicons-webfont.ttf").build());

            vehicleText.setText("Vehicle");
        }

        pdfLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reportFormat = 1;

                pdfIcon.setImageDrawable(new PrintDrawable.Builder(Report.this).iconTextRes(R.string.mdi_file_pdf)
                        .iconColorRes(R.color.green)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());

                excelIcon.setImageDrawable(new PrintDrawable.Builder(Report.this).iconTextRes(R.string.mdi_file_excel)
                        .iconColorRes(R.color.light_gray)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());
            }
        });

        excelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reportFormat = 2;

                pdfIcon.setImageDrawable(new PrintDrawable.Builder(Report.this).iconTextRes(R.string.mdi_file_pdf)
                        .iconColorRes(R.color.light_gray)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());

                excelIcon.setImageDrawable(new PrintDrawable.Builder(Report.this).iconTextRes(R.string.mdi_file_excel)
                        .iconColorRes(R.color.green)
                        .iconSizeRes(R.dimen.icon_size)
                        .iconFont("fonts/materialdesignicons-webfont.ttf").build());
            }
        });

        // With the default reportFormat of 2, the Excel icon starts highlighted and the PDF icon
        // grey.
        if (reportFormat == 1) {
            pdfIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_file_pdf)
                    .iconColorRes(R.color.green)
                    .iconSizeRes(R.dimen.icon_size)
                    .iconFont("fonts/materialdesignicons-webfont.ttf").build());

            excelIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_file_excel)
                    .iconColorRes(R.color.light_gray)
                    .iconSizeRes(R.dimen.icon_size)
                    .iconFont("fonts/materialdesignicons-webfont.ttf").build());

        } else {
            pdfIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_file_pdf)
                    .iconColorRes(R.color.light_gray)
                    .iconSizeRes(R.dimen.icon_size)
                    .iconFont("fonts/materialdesignicons-webfont.ttf").build());

            excelIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_file_excel)
                    .iconColorRes(R.color.green)
                    .iconSizeRes(R.dimen.icon_size)
                    .iconFont("fonts/materialdesignicons-webfont.ttf").build());
        }

        // Without extras, reportId stays null and the parseInt in sendReport fails; the heading
        // keeps its layout text.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            reportName = extras.getString("reportName");
            reportId = extras.getString("reportId");
            headingText.setText(reportName);
            subjectField.setText("Subject: " + reportName);
        } else {
            subjectField.setText("Subject: ");
        }

        backIcon.setImageDrawable(new PrintDrawable.Builder(this).iconTextRes(R.string.mdi_chevron_left)
                .iconColorRes(R.color.white)
                .iconSizeRes(R.dimen.icon_size_med)
                .iconFont("fonts/materialdesignicons-webfont.ttf").build());

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView done = (TextView) findViewById(R.id.tvDone);
        done.setVisibility(View.VISIBLE);

        // Built here so the first showProgress can reuse it.
        progressDialog = new ProgressDialog(Report.this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        // Opens the selection screen for the current mode, with request code 1 for vehicles and 2
        // for drivers. The two flags are set as a pair, so only one screen is launched. The
        // previous selection is cleared first, so cancelling leaves nothing selected.
        vehicleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (vehicleSelected == 1) {

                    selectedIds = "";
                    selectedCount = "";
                    Intent intent = new Intent(getApplicationContext(), SelectVehicleDriver_Report.class);
                    startActivityForResult(intent, 1);

                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

                if (driverSelected == 1) {

                    selectedIds = "";
                    selectedCount = "";
                    Intent intent = new Intent(getApplicationContext(), Select_driver_report.class);
                    startActivityForResult(intent, 2);

                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

            }
        });
    }

    /**
     * Captures the current moment once as both currentDate and the default toDateTime, and that
     * moment is the max date of both pickers. Times after the screen opened therefore can't be
     * picked. The start picker reopens at the last chosen start, while the end picker always
     * reopens at currentDate.
     */
    private void setupDatePickers() {

        // rlstdate is the same view held in the startDateLayout field.
        RelativeLayout fromDateLayout = (RelativeLayout) findViewById(R.id.rlstdate);
        RelativeLayout toDateLayout = (RelativeLayout) findViewById(R.id.rlendate);

        currentDate = new Date();
        toDateTime = new Date();

        startDatePicker = new SlideDateTimePicker(getSupportFragmentManager());
        endDatePicker = new SlideDateTimePicker(getSupportFragmentManager());

        fromDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startDatePicker.setListener(startPickerListener);
                startDatePicker.setInitialDate(fromDateTime);
                startDatePicker.setMaxDate(currentDate);
                startDatePicker.show();
            }
        });

        toDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                endDatePicker.setListener(endPickerListener);
                endDatePicker.setInitialDate(currentDate);
                endDatePicker.setMaxDate(currentDate);
                endDatePicker.show();
            }
        });
    }

    /**
     * Dismisses and drops the dialog when the activity stops; showProgress rebuilds it on the next
     * submit.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
