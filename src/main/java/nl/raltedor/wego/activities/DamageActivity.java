/*
 * Lets a user check a car for damage, report whether there is new damage, and send photos by email
 * or call support. `onCreate` finds the car from the selected booking, the booking request, or a
 * background fetch by `resourceId`. It then shows the known damage and asks a yes/no question. A
 * yes reports no damage and closes the screen. A no reports new damage and leaves the user on this
 * screen to send pictures or call. Picked images come back through `onActivityResult`, are mailed
 * to the damage support address, and the screen closes once the mail or call activity returns.
 * Each path reports to the caller through the private `finish(boolean)`, which puts a "Damage"
 * flag in the result intent.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.DamageCarType;
import nl.raltedor.wego.model.Resource;
import nl.raltedor.wego.provider.Provider;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.StringUtils;
import nl.raltedor.wego.util.date.DateFormatter;

public class DamageActivity extends DeelautoActivity {

    /**
     * Request codes passed to `startActivityForResult`; `onActivityResult` tells the returning
     * activity apart by these values.
     */
    private static final int REQUEST_CODE_CAMERA = 0;
    private static final int REQUEST_CODE_EMAIL = 1;
    private static final int REQUEST_IMAGE_PICKER = 2;
    private static final int REQUEST_CALL_WEGO = 3;

    private static final String LOG_TAG = "DamageActivity";

    private Button sendButton;

    private ProgressDialog progDialog;

    /**
     * Shared by the yes and no buttons of the damage question built in `showDamage`.
     */
    private DialogInterface.OnClickListener reportDamageDialogClickListener;

    /**
     * Only set when the selected booking is for the car in `resourceId`; it is preferred over
     * `carResource` as the target of a report.
     */
    private Booking selectedBooking;
    /**
     * The car whose damage is shown. The email built in `onActivityResult` reads its plate, alias
     * and location text, so it must be set by then.
     */
    private CarResource carResource;

    /**
     * Kept so the anonymous listeners can start activities and finish this one.
     */
    private Activity currentActivity;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.damage_layout);

        currentActivity = this;

        tracker.trackPageView("/DamageActivity");

        // The spinner is created once and reused for loading and reporting with different
        // messages.
        progDialog = new ProgressDialog(DamageActivity.this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The intent must carry extras. resourceId is fetched only when neither a selected booking
        // nor a booking request supplies this car.
        final int resourceId = getIntent().getExtras().getInt("resourceId");

        // Yes means the known damage is still the whole situation. No means there is new damage,
        // so the screen stays open for photos or a call.
        reportDamageDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    performReportIssue(DamageCarType.NoDamage);
                    // There is no damage, so we can just go back
                    finish(false);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    performReportIssue(DamageCarType.NewDamage);
                    break;
                }
            }
        };

        // The camera is started with request code 0.
        Button buttonTakePicture = (Button) findViewById(R.id.buttonDamageTakePicture);
        buttonTakePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startCameraActivity(REQUEST_CODE_CAMERA);
            }
        });

        sendButton = (Button)findViewById(R.id.buttonDamageSendPicture);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Custom GridView
                Intent pickImageIntent = new Intent(currentActivity, CustomGalleryActivity.class);
                // Show only images
                pickImageIntent.setType("image/*");
                // Asks the gallery screen to hand its selection back; `onActivityResult` reads it
                // from the "images" extra.
                pickImageIntent.putExtra("return-data", true);

                startActivityForResult(pickImageIntent, REQUEST_IMAGE_PICKER);
            }
        });

        Button callWegoButton = (Button)findViewById(R.id.buttonCallWego);
        // The call button is shown only on devices with telephony.
        callWegoButton.setVisibility(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                                                    ? View.VISIBLE
                                                    : View.INVISIBLE);
        if(callWegoButton.isEnabled()) {
            callWegoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // `ACTION_CALL` dials straight away, and when the call activity returns this
                    // screen is closed with damage reported.
                    String uri = "tel:" + getString(R.string.wego_phonenumber_support);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivityForResult(intent, REQUEST_CALL_WEGO);
                }
            });
        }

        // The car is taken from the selected booking or the booking request when it is for this
        // car, and otherwise fetched by id. All sources are cast to CarResource.
        Booking selected = BookingSelector.getInstance().getSelectedBooking();
        // A selected booking is used only when it is for this car; a booking for another car is
        // ignored.
        selectedBooking = selected != null && selected.getResourceId() == resourceId ? selected : null;
        if(selectedBooking != null) {
            carResource = (CarResource) selectedBooking.getResource();
            showDamage(carResource);
        } else if(BookingRequestBuilder.getInstance().getBookingRequest()       != null &&
                  BookingRequestBuilder.getInstance().getBookingRequest().getResource() != null &&
                  BookingRequestBuilder.getInstance().getBookingRequest().getResource().getId() == resourceId) {
            carResource = (CarResource) BookingRequestBuilder.getInstance().getBookingRequest().getResource();
            showDamage(carResource);
        } else {
            performGetResource(resourceId);
        }
    }

    /**
     * Overloads `Activity.finish()`: it always returns `RESULT_OK` with the "Damage" extra set to
     * the given flag, then closes the screen.
     */
    private void finish(boolean damage) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Damage", damage);
        currentActivity.setResult(RESULT_OK, returnIntent);
        currentActivity.finish();
    }

    /**
     * The damage question appears only after `GetResourceTask` finishes, because `showDamage` is
     * called from its `onPostExecute`.
     */
    private void performGetResource(int resourceId) {
        progDialog.setMessage(getString(R.string.spinner_retreiving_resource));
        progDialog.show();

        // Retrieve the resource, and show the damage
        GetResourceTask task = new GetResourceTask();
        task.execute(resourceId);
    }

    private void performReportIssue(DamageCarType damageCarType) {
        // The booking is preferred over the bare car, so the report is tied to a booking whenever
        // there is one. With neither set, nothing is reported and no spinner is shown.
        Object target = selectedBooking != null ? selectedBooking : carResource;
        
        if(target != null) {
            progDialog.setMessage(getString(R.string.spinner_reporting_issue));
            progDialog.show();

            ReportIssueTask task = new ReportIssueTask();
            task.execute(target, damageCarType);
        }
    }

    /**
     * The known-damage field is made read-only and filled with the car's text or a no-damage
     * message. The same text is quoted in a non-cancelable dialog, so the user must answer yes or
     * no.
     */
    private void showDamage(CarResource carResource) {
        EditText knownDamage = (EditText) findViewById(R.id.editTextKnownDamage);

        knownDamage.setEnabled(false);
        if(StringUtils.hasText(carResource.getKnownDamage()) ) {
            knownDamage.setText(carResource.getKnownDamage());
        } else {
            knownDamage.setText(getString(R.string.message_no_damage));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(String.format(getString(R.string.dialog_damage_current_situation), knownDamage.getText()))
            .setCancelable(false)
            .setTitle(R.string.dialog_damage_title)
            .setPositiveButton(getString(R.string.dialog_answer_yes), reportDamageDialogClickListener)
            .setNegativeButton(getString(R.string.dialog_answer_no),  reportDamageDialogClickListener)
            .show();
    }

    /**
     * Starts the system camera without a target file, so any photo is returned only through the
     * result intent.
     */
    private void startCameraActivity(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPause() {
        // Closes the spinner so it does not outlive the window when another activity comes to the
        // front.
        super.onPause();

        if(progDialog != null) {
            progDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "Result code = " + resultCode + " request code = " + requestCode);

        // Switching on the result code first means the email and call activities close this screen
        // whether they end with OK or cancel.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CALL_WEGO:
                    case REQUEST_CODE_EMAIL:
                        finish(true);
                        break;

                    // An OK result from the picker expects a data intent whose "images" extra
                    // holds file paths.
                    case REQUEST_IMAGE_PICKER:
                        List<String> images = data.getExtras().getStringArrayList("images");

                        Log.d(LOG_TAG, images.toString());

                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("image/jpeg");
                        // The images are sent as JPEG attachments to the damage support address.
                        // The subject holds the licence plate, and the body holds the alias,
                        // location, plate and the current date.
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {Provider.damageSupport()});
                        Log.d(LOG_TAG, "license plate = " + carResource);
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(currentActivity.getString(R.string.mail_damage_subject), carResource.getLicensePlateNumber()));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(currentActivity.getString(R.string.mail_damage_body), carResource.getAlias(), carResource.getLocationText(), carResource.getLicensePlateNumber(), DateFormatter.convertToString(new GregorianCalendar())));

                        // Each path becomes a file URI, which the mail app reads as an attachment.
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        for (String filePathName : images) {
                            uris.add(Uri.fromFile(new File(filePathName)));
                        }

                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                        // Waiting for the mail result lets this screen close with damage reported
                        // once the user leaves the mail app.
                        startActivityForResult(emailIntent, REQUEST_CODE_EMAIL);
                        break;

                }
                break;
            // A cancelled call or mail still closes the screen with damage set to true; cancelled
            // results from other requests are ignored.
            case RESULT_CANCELED:
                switch (requestCode) {
                case REQUEST_CALL_WEGO:
                case REQUEST_CODE_EMAIL:
                    finish(true);
                    break;
                }
            default:
                break;
        }
    }

    /** Retrieve the resource */
    private class GetResourceTask extends AsyncTask<Integer, Integer, CarResource> {

        @Override
        protected CarResource doInBackground(Integer... params) {
            // The fetched resource is cast to `CarResource`, so the service must return that type
            // for this id.
            return (CarResource) ((WeGoApplication)getApplicationContext()).getBmuService().getResource(params[0]);
        }

        /**
         * Runs on the UI thread, stores the car for the email, closes the spinner and shows the
         * damage question.
         */
        @Override
        protected void onPostExecute(CarResource result) {
            carResource = result;

            progDialog.dismiss();

            showDamage(carResource);
        }
    }

    /** Report the issue */
    private class ReportIssueTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // The arguments are the target (a Booking or Resource) followed by the damage type, as
            // passed in `performReportIssue`.
            final DamageCarType damageCarType = (DamageCarType)params[1];
            String damage;
            // The damage type becomes the value "false" for no damage, "true" for new damage, and
            // "null" for any other type, sent under the category "Damage".
            switch (damageCarType) {
                case NoDamage:
                    damage = Boolean.FALSE.toString();
                    break;
                case NewDamage:
                    damage = Boolean.TRUE.toString();
                    break;
                default:
                    damage = "null";
                    break;
            }

            // Booking is checked first, so a booking is reported as a booking even when a resource
            // would also be available.
            if(params[0] instanceof Booking) {
                return ((WeGoApplication)getApplicationContext()).getBmuService().reportIssue((Booking)params[0], "Damage", damage, null);
            } else if(params[0] instanceof Resource) {
                return ((WeGoApplication)getApplicationContext()).getBmuService().reportIssue((Resource)params[0], "Damage", damage, null);
            } else {
                // A target of any other type is not sent and counts as success.
                return true;
            }
        }

        /**
         * Only closes the spinner; the returned success flag does not change the screen.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            progDialog.dismiss();
        }
    }

}
