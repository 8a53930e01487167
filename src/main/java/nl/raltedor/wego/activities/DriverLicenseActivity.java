/*
 * Lets a member photograph the front and back of a driver license and mail both pictures to
 * support. Each button starts the camera with request code 0 or 1 and a file Uri in the app's
 * external files directory. onActivityResult stores the Uri and a present flag for each side, and
 * enables the send button only when both flags are set. Sending builds a mail intent with both
 * attachments, copies the member and finishes this activity.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;

import nl.raltedor.wego.R;
import nl.raltedor.wego.provider.Provider;

public class DriverLicenseActivity extends Activity {

	private Activity currentActivity;
	/**
	 * Used as the CC recipient and in the mail subject and body.
	 */
	private String member;
	private Uri imageFrontSide;
	private Uri imageBackSide;
	/**
	 * Set by onActivityResult: true after a successful capture of that side, false after a
	 * cancelled one.
	 */
	private boolean isFrontPicturePresent;
	private boolean isBackPicturePresent;
	private Button sendButton;

	private ProgressDialog progDialog;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_license);

        this.currentActivity = this;

        progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getString(R.string.spinner_txt_subscribe_user));
       
    	// The launching intent must carry extras, or this call fails.
    	member = getIntent().getExtras().getString("emailAddress");
        
        Button frontSideButton = (Button)findViewById(R.id.buttonFrontSide);
        frontSideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// request code 0: front side
            	startCameraActivity(0);
            }
          });
        
        Button backSideButton = (Button)findViewById(R.id.buttonBackSide);
        backSideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// request code 1: back side
            	startCameraActivity(1);
            }
          });

        sendButton = (Button)findViewById(R.id.buttonSendDriverLicense);
        // Stays disabled until onActivityResult sees both sides present.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            	emailIntent.setType("image/jpeg");
            	// Support receives the mail and the member a copy; the subject takes the member
            	// address, and the body the provider name and the member address.
            	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Provider.emailSupport()});
            	emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{member});
            	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(currentActivity.getString(R.string.mail_driver_license_subject), member));
            	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(currentActivity.getString(R.string.mail_driver_license_body), Provider.name(), member));

            	ArrayList<Uri> uris = new ArrayList<Uri>();
            	// Front first, then back; the button is enabled only after both captures
            	// succeeded, so both Uris have been set.
            	uris.add(imageFrontSide);
            	uris.add(imageBackSide);
            	emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
            	startActivity(emailIntent);


    			// The activity ends right after handing the mail to another app.
    			currentActivity.finish();
            }
          });
        
    }
    
    private void startCameraActivity(int requestCode) {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// The camera saves the full photo here; without it most cameras return only a thumbnail.
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile(requestCode));
    	startActivityForResult(intent, requestCode);
    }

    private Uri imageFile(int requestCode) {
    	// The path depends only on the request code, e.g. code 1 gives rijbewijs1.jpg, so retaking
    	// a side overwrites its earlier photo.
    	return Uri.fromFile(new File(getExternalFilesDir(null), "rijbewijs" + requestCode + ".jpg"));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	Uri imageUri = null;
    	
    	// Result codes other than OK and cancelled change no field; only the button state is
    	// evaluated again.
    	switch(resultCode) {
    		case RESULT_OK: {
    			
    			// A capture that returns no Uri saved the photo where startCameraActivity asked.
    			if(data != null) {
    				imageUri = data.getData();
    			}
    			if(imageUri == null) {
    				imageUri = imageFile(requestCode);
    			}

    	    	// Request codes other than 0 and 1 are ignored.
    	    	switch(requestCode) {
    	    		case 0 : {
    	    			imageFrontSide = imageUri;
    	    			isFrontPicturePresent = true;
    	    			break;
    	    		}
    	    		case 1 : {
    	    			imageBackSide = imageUri;
    	    			isBackPicturePresent = true;
    	    			break;
    	    		}
    	    	}


    	    	break;
    			
    		}

    		case RESULT_CANCELED : {

    	    	// A cancelled retake clears the flag even if an earlier photo exists, while the
    	    	// stored Uri is kept. For example, with both sides taken, a cancelled back retake
    	    	// disables sending.
    	    	switch(requestCode) {
		    		case 0 : {
		    			isFrontPicturePresent = false;
		    			break;
		    		}
		    		case 1 : {
		    			isBackPicturePresent = false;
		    			break;
		    		}
		    	}

    			// User cancelled the image capture
    			break;
    		}
    		
    	}
    	
    	// Evaluated again after every result, so the button follows the latest state of both
    	// flags.
    	sendButton.setEnabled(isFrontPicturePresent && isBackPicturePresent ? true : false);
    }
    
}
