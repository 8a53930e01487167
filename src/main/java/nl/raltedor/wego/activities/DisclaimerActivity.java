/*
 * Shows an about screen with the app version from the package manager, the namespace stored in the
 * preferences and a fixed API address. It also has buttons that call or mail the developer, using
 * a number and address from string resources. The layout goes through the base class's
 * setContentView. The background is then set directly from the stored preferences.
 */
package nl.raltedor.wego.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.raltedor.wego.R;
import nl.raltedor.wego.activities.helpers.ActivityHelper;
import nl.raltedor.wego.util.PreferencesUtil;

public class DisclaimerActivity extends DeelautoActivity {
	
    private static final String LOG_TAG = "DisclaimerActivity";

	/**
	 * Read in onCreate and used for the namespace field.
	 */
	private SharedPreferences prefs;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.disclaimer);

    	prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);

    	// set the background
    	LinearLayout backgroundView = (LinearLayout)findViewById(R.id.backgroundView);
    	// Set synchronously on the main thread from the stored background image.
    	backgroundView.setBackgroundDrawable(new BitmapDrawable(PreferencesUtil.getBackground(getSharedPreferences("preferences", Context.MODE_PRIVATE), this)));

		TextView versionField = (TextView)findViewById(R.id.textViewAppVersion);
		try {
	    	// The version name and code fill the resource's two placeholders, e.g. 1.2 and 12; a
	    	// lookup failure is only logged and leaves the field as the layout gave it.
	    	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	    	versionField.setText(String.format(getString(R.string.value_version), pInfo.versionName, pInfo.versionCode));
		} catch (Exception e) {
	        Log.e(LOG_TAG, e.getMessage());
		}                
		
		TextView namespaceField = (TextView)findViewById(R.id.textViewAppNameSpace);
		namespaceField.setText(PreferencesUtil.getNamespaceBmu(prefs));
		
		TextView appApiField = (TextView)findViewById(R.id.textViewAppApi);
		appApiField.setText("https://api.carsharing.example/index.php");
		
		Button button = (Button)findViewById(R.id.buttonCallDeveloper);
	    button.setOnClickListener(ActivityHelper.createPhoneOnClickListener(this, getString(R.string.developer_phone)));
		
	    Button mailButton = (Button)findViewById(R.id.buttonMailDeveloper);
	    mailButton.setOnClickListener(ActivityHelper.createContactMailOnClickListener(this, getString(R.string.developer_mail),getString(R.string.contact_mail_subject)));
		
    }

}
