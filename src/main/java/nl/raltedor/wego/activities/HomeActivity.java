/*
 * Activity screen that shows the signed-in user's current booking and lets the user open or close
 * the car, report damage, see car details and navigate to the car. A timer polls the service for
 * the current ride, and showActualRide redraws the screen from the shared fields currentRide and
 * currentUser. Drivers act on the car of their current ride, while owners act on the first car
 * returned by getCarsOwner. Opening runs in this order: performOpenCar, an optional type-of-use
 * dialog, performShowDamage, for accepted rides DamageActivity and onActivityResult, then doOpen.
 * A delayed timer then closes the spinner and may ask how clean the car was. currentUser is only
 * loaded in onResume, so every click handler relies on onResume having run first.
 */
package nl.raltedor.wego.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.WeGoException;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.BookingStatus;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.DamageCarType;
import nl.raltedor.wego.model.Resource;
import nl.raltedor.wego.model.TimeFrame;
import nl.raltedor.wego.model.TypeOfUse;
import nl.raltedor.wego.model.User;
import nl.raltedor.wego.util.BookingRequestBuilder;
import nl.raltedor.wego.util.BookingSelector;
import nl.raltedor.wego.util.CollectionUtils;
import nl.raltedor.wego.util.DateUtils;
import nl.raltedor.wego.util.ImageDownloader;
import nl.raltedor.wego.util.PreferencesUtil;
import nl.raltedor.wego.util.date.DateFormatter;

/**
 * The tracker used in onCreate is not declared here, so it is inherited from DeelautoActivity.
 */
public class HomeActivity extends DeelautoActivity
{
	private static final String	LOG_TAG						= "HomeActivity";
	
	// 1,5 minute
	private static final int	REFRESH_INTERVAL			= 90 * 1000;
	/**
	 * The first refresh runs one second after the timer is scheduled, and later ones follow every
	 * REFRESH_INTERVAL.
	 */
	private static final int	DELAY						= 1 * 1000;
	/**
	 * The open or check-out spinner is closed after 3000 ms whatever the background task returns,
	 * and the clean question may follow then.
	 */
	private static final int	DIALOG_INTERVAL_OPEN_CAR	= 3 * 1000;
	/**
	 * The close or check-in spinner is closed after 6000 ms, with no follow-up question.
	 */
	private static final int	DIALOG_INTERVAL_CLOSE_CAR	= 6 * 1000;
	/**
	 * Matches the DamageActivity result in onActivityResult, so results of other requests are
	 * ignored.
	 */
	private static final int	REQUEST_CODE_DAMAGE			= 1232637;
	
	/**
	 * A single spinner is shared by loading, open, close and navigation, and each action sets its
	 * own message before showing it.
	 */
	private ProgressDialog		progDialog;
	/**
	 * Holds this activity so that anonymous listeners can use it as a Context.
	 */
	private Context				currentActivity;
	/**
	 * Holds the latest booking from GetCurrentBookingTask. It is null when there is no ride, and
	 * each refresh replaces it, including with null.
	 */
	private Booking				currentRide;
	/**
	 * Loaded from the service in each onResume; it stays null before the first onResume.
	 */
	private User				currentUser;
	/**
	 * Caches the car chosen by getCar. For drivers it is overwritten on each call.
	 */
	private CarResource			car;
	private LocationManager		locationManager;
	/**
	 * The polling timer is recreated on resume and restart, and cancelled on pause and stop.
	 */
	private Timer				refreshTimer;
	/**
	 * Read by PreferencesUtil to decide whether the private/business dialog is shown.
	 */
	private SharedPreferences	prefs;
	/**
	 * When false, a clean question is pending. performShowDamage sets it false for accepted rides,
	 * and choosing any option sets it back to true.
	 */
	private boolean				hasCleanProcessPassed		= true;
	private ImageDownloader		imageDownloader;
	/**
	 * Kept as a field because showActualRide shows the compass only while there is a current ride.
	 */
	private Button				compassButton;

	/**
	 * Wires every button and checks GPS. It does not load the user or the ride; onResume and the
	 * refresh timer do that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);
		currentActivity = this;
		prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		tracker.trackPageView("/HomeActivity");
		
		// Create progress dialog
		progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		imageDownloader = ((WeGoApplication)getApplicationContext()).getImageDownloader();
		
		Button fuelHelp = (Button)findViewById(R.id.buttonbenzineinfo);
		fuelHelp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent newIntent = new Intent(currentActivity, GazStationsAvitivity.class);
				
				startActivity(newIntent);
			}
		});
		
		Button openCar = (Button)findViewById(R.id.buttonOpen);
		openCar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				performOpenCar();
			}
		});
		
		Button closeCar = (Button)findViewById(R.id.buttonSluiten);
		closeCar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				performCloseCar();
			}
		});
		
		View carDetails = findViewById(R.id.buttonAutoinfo);
		carDetails.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				performShowResource();
			}
		});
		
		// Reuses the same variable so that tapping the car picture behaves exactly like the car
		// info button.
		carDetails = findViewById(R.id.imageViewCurrentCar);
		carDetails.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				performShowResource();
			}
		});
		
		// extend ride
		TextView extendRide = (TextView)findViewById(R.id.textViewVerlengen);
		extendRide.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(currentRide != null)
				{
					startActualRideView();
				}
			}
		});
		
		// new reservation
		TextView changeAvailability = (TextView)findViewById(R.id.textViewBeschikbaarheidWijzigen);
		changeAvailability.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Only reachable with a ride; startNewReservation then chooses the reservation
				// screen by the user's role.
				if(currentRide != null)
				{
					startNewReservation();
				}
			}
		});
		
		Button adversity = (Button)findViewById(R.id.buttonPechofSchade);
		adversity.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A ride takes priority over the role. An owner without a ride reports damage on
				// the first owner car, and an owner with zero cars sees nothing happen.
				if(currentRide != null)
				{
					startDamageView(currentRide.getResourceId());
				}
				else if(currentUser.isOwner())
				{
					List<CarResource> cars = ((WeGoApplication)getApplicationContext()).getBmuService().getCarsOwner();
					if(cars.size() >= 1)
					{
						BookingRequestBuilder.getInstance().setResource(cars.get(0));
						startDamageView(cars.get(0).getId());
					}
				}
				else
				{
					showNoCurrentRide();
				}
			}
		});
		
		Button refresh = (Button)findViewById(R.id.buttonRefresh);
		refresh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				performGetCurrentRide();
			}
		});
		
		compassButton = (Button)findViewById(R.id.buttonCompass);
		compassButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				navigateToCar();
			}
		});
		
		Button callWegoButton = (Button)findViewById(R.id.buttonCallWego);
		if(callWegoButton != null)
		{
			// INVISIBLE rather than GONE keeps the button's space in the layout on devices without
			// telephony.
			callWegoButton.setVisibility(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ? Button.VISIBLE : Button.INVISIBLE);
			callWegoButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					String uri = "tel:" + getString(R.string.wego_phonenumber_support);
					// ACTION_CALL places the call straight away, unlike ACTION_DIAL, which only
					// fills in the dialer.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				}
			});
		}
		
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		// When GPS is off, the settings screen is opened on top, and this activity carries on
		// without waiting for the user's choice.
		if(!enabled)
		{
			Toast.makeText(this, getString(R.string.message_activate_gps), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
		
		// Sets the loading text on the shared spinner; later actions overwrite it before they show
		// it.
		progDialog.setMessage(getString(R.string.spinner_retreiving_actual_rides));
	}
	
	private void showNoCurrentRide()
	{
		// Hides the driver ride panel so that no stale ride stays visible next to the message.
		findViewById(R.id.viewCurrentRideDriver).setVisibility(View.GONE);
		Toast.makeText(getApplicationContext(), currentActivity.getString(R.string.message_no_actual_ride_found), Toast.LENGTH_LONG).show();
	}
	
	/*
	 * Views
	 */
	
	private void startDamageView(int resourceId)
	{
		// Passes the car id under "resourceId". It starts DamageActivity without asking for a
		// result, so no open or clean question follows, unlike performShowDamage.
		Bundle params = new Bundle();
		params.putInt("resourceId", resourceId);
		
		Intent newIntent = new Intent(this, DamageActivity.class);
		newIntent.putExtras(params);
		
		startActivity(newIntent);
	}
	
	private void startActualRideView()
	{
		Bundle params = new Bundle();
		// Callers check currentRide for null before calling, because the booking id is read from
		// it here.
		params.putInt("bookingId", currentRide.getBookingId());
		
		Intent newIntent = new Intent(this, ActualRideActivity.class);
		newIntent.putExtras(params);
		
		startActivity(newIntent);
	}
	
	private void startNewReservation()
	{
		// Drivers go to NewReservation and every other user goes to NewOwnReservation.
		if(currentUser.isDriver())
		{
			startActivity(new Intent(this, NewReservation.class));
		}
		else
		{
			startActivity(new Intent(this, NewOwnReservation.class));
		}
	}
	
	private void navigateToCar()
	{
		progDialog.setMessage(getString(R.string.spinner_retreiving_last_known_location));
		// The spinner stays up until NavigateToLastKnownLocationTask cancels it in onPostExecute.
		progDialog.show();
		
		NavigateToLastKnownLocationTask task = new NavigateToLastKnownLocationTask();
		task.execute();
	}
	
	private void performShowResource()
	{
		Resource resource = null;
		
		// An owner always sees the first owner car, even with a ride on it, and zero cars leaves
		// resource null so nothing opens. A driver needs a ride.
		if(currentUser.isOwner())
		{
			List<CarResource> cars = ((WeGoApplication)getApplicationContext()).getBmuService().getCarsOwner();
			if(cars.size() >= 1)
			{
				resource = cars.get(0);
			}
		}
		else
		{
			if(currentRide == null)
			{
				showNoCurrentRide();
				return;
			}
			
			resource = currentRide.getResource();
		}
		
		if(resource != null)
		{
			Bundle params = new Bundle();
			params.putInt("resourceId", resource.getId());
			// The chosen resource is also stored in the BookingRequestBuilder singleton for the
			// next screens.
			BookingRequestBuilder.getInstance().setResource(resource);
			
			Intent newIntent = new Intent(this, CarResourceActivity.class);
			newIntent.putExtras(params);
			
			startActivity(newIntent);
		}
	}
	
	private void showActualRide()
	{
		// The no-ride layout is shown first with its image hidden, and each branch below that
		// finds something to show hides the layout again.
		findViewById(R.id.imageNoActualRide).setVisibility(View.INVISIBLE);
		View noActualRide = findViewById(R.id.relativeLayoutNoActualRide);
		noActualRide.setVisibility(View.VISIBLE);
		
		// Both ride views and the compass are hidden first, and at most one branch below makes its
		// view visible again in place of the no-ride view.
		findViewById(R.id.viewCurrentRideDriver).setVisibility(View.GONE);
		findViewById(R.id.viewCurrentRideOwner).setVisibility(View.GONE);
		compassButton.setVisibility(View.GONE);
		
		if(currentRide != null)
		{
			compassButton.setVisibility(View.VISIBLE);
			// make actual ride visible
			if(currentUser.isDriver())
			{
				ImageView carImageView = (ImageView)findViewById(R.id.imageViewCurrentCar);
				// Drivers' ride resources are cast to CarResource, so a ride on another Resource
				// type would throw ClassCastException here.
				imageDownloader.download(((CarResource)currentRide.getResource()).getPrimaryPicture(), carImageView);
				
				findViewById(R.id.viewCurrentRideDriver).setVisibility(View.VISIBLE);
				noActualRide.setVisibility(View.GONE);
				
				TextView startTime = (TextView)findViewById(R.id.textViewRitBeginTijd);
				TextView endTime = (TextView)findViewById(R.id.textViewRitEindTijd);
				TimeFrame timeFrame = currentRide.getActual();
				startTime.setText(DateFormatter.convertToString(timeFrame.getStartDate(), "dd MMM HH:mm"));
				endTime.setText(DateFormatter.convertToString(timeFrame.getEndDate(), "dd MMM HH:mm"));
				
				TextView carName = (TextView)findViewById(R.id.textViewCurrentCar);
				carName.setText(currentRide.getResource().getAlias());
				
				ProgressBar timeLeft = (ProgressBar)findViewById(R.id.progressBarTimeLeft);
				// Example: for a ride from 10:00 to 12:00 viewed at 11:30, max is 120 minutes and
				// progress is 90, so the bar is three quarters full.
				timeLeft.setMax(DateUtils.minutesBetween(timeFrame.getStartDate(), timeFrame.getEndDate()));
				timeLeft.setProgress(DateUtils.minutesBetween(timeFrame.getStartDate(), new GregorianCalendar()));
			}
			else
			{
				findViewById(R.id.viewCurrentRideOwner).setVisibility(View.VISIBLE);
				noActualRide.setVisibility(View.GONE);
				
				// An owner with a ride on the car sees it as used by themselves until the ride's
				// end time. The car name comes from the first owner car, loaded in the background.
				ShowCarNameTask task = new ShowCarNameTask((TextView)findViewById(R.id.textViewCurrentcarverhuur));
				task.execute();
				
				TextView ownerMessage = (TextView)findViewById(R.id.textViewAutoBeschikbaarheid);
				ownerMessage.setText(getString(R.string.message_owner_car_available_self));
				
				TextView beschikbaarheid = (TextView)findViewById(R.id.textViewTijdBeschikbaarheid);
				beschikbaarheid.setText(DateFormatter.convertToString(currentRide.getActual().getEndDate(), "dd MMM HH:mm"));
			}
		}
		else if(currentUser != null && currentUser.isOwner())
		{
			Log.e(LOG_TAG, "Owner has no reservation on his own car");
			ShowCarNameTask task = new ShowCarNameTask((TextView)findViewById(R.id.textViewCurrentcarverhuur));
			task.execute();
			
			findViewById(R.id.viewCurrentRideOwner).setVisibility(View.VISIBLE);
			noActualRide.setVisibility(View.GONE);
			
			TextView ownerMessage = (TextView)findViewById(R.id.textViewAutoBeschikbaarheid);
			ownerMessage.setText(getString(R.string.message_owner_car_available_rent));
			
			// Cleared first so that no earlier time stays shown until ShowAvailabilityCarTask
			// fills in the next start time.
			TextView beschikbaarheid = (TextView)findViewById(R.id.textViewTijdBeschikbaarheid);
			beschikbaarheid.setText("");
			
			ShowAvailabilityCarTask showAvailabilityCarTask = new ShowAvailabilityCarTask(beschikbaarheid);
			// Passes a single null Integer because the task ignores its parameters.
			showAvailabilityCarTask.execute(new Integer[] { null });
		}
	}
	
	private void performOpenCar()
	{
		// Only drivers need a ride, so an owner without a ride can still check the car out as long
		// as getCar finds one.
		if(currentRide == null && currentUser.isDriver())
		{
			showNoCurrentRide();
		}
		else if(getCar() == null)
		{
			Toast.makeText(getApplicationContext(), currentActivity.getString(R.string.message_no_car_found), Toast.LENGTH_LONG).show();
		}
		else
		{
			// show dialog prively or business
			AlertDialog.Builder typeOfUseBuilder = new AlertDialog.Builder(this);
			typeOfUseBuilder.setTitle(getString(R.string.dialog_title_type_of_use));
			// Not cancelable, so the user must pick business or private before the open flow goes
			// on.
			typeOfUseBuilder.setCancelable(false);
			typeOfUseBuilder.setInverseBackgroundForced(true);
			
			typeOfUseBuilder.setNegativeButton(getString(R.string.dialog_answer_business), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The usage is only recorded when there is a ride; otherwise the choice just
					// continues the flow.
					if(currentRide != null)
					{
						currentRide.setUsage(TypeOfUse.Business);
					}
					performShowDamage();
				}
			});
			
			typeOfUseBuilder.setPositiveButton(getString(R.string.dialog_answer_private), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if(currentRide != null)
					{
						currentRide.setUsage(TypeOfUse.Private);
					}
					performShowDamage();
				}
			});
			
			AlertDialog typeOfUseAlert = typeOfUseBuilder.create();
			
			// When the preference says type of use does not matter, the dialog is created but
			// never shown.
			if(PreferencesUtil.isTypeOfUseRelevant(prefs))
			{
				Log.d(LOG_TAG, "Yes, relevant");
				typeOfUseAlert.show();
			}
			else
			{
				Log.d(LOG_TAG, "No, not relevant");
				performShowDamage();
			}
		}
	}
	
	private void performShowDamage()
	{
		// Only accepted rides go through the damage check first; every other case, including no
		// ride, opens at once.
		if(currentRide == null || currentRide.getStatus() != BookingStatus.accepted)
		{
			doOpen();
		}
		else
		{
			// accepted ride: ask about cleanliness once the car has been opened
			hasCleanProcessPassed = false;
			// go to the damage investigation
			Intent damageIntent = new Intent(this, DamageActivity.class);
			
			Bundle params = new Bundle();
			// getCar is non-null here because performOpenCar checked it before reaching this
			// point.
			params.putInt("resourceId", getCar().getId());
			damageIntent.putExtras(params);
			
			startActivityForResult(damageIntent, REQUEST_CODE_DAMAGE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// check that we received some result
		Log.d(LOG_TAG, "Result code = " + resultCode + " request code = " + requestCode);
		// Backing out of DamageActivity gives a result other than RESULT_OK, so the car is not
		// opened and hasCleanProcessPassed stays false.
		if(requestCode == REQUEST_CODE_DAMAGE && resultCode == RESULT_OK)
		{
			// acquire the result
			Log.d(LOG_TAG, "Damage intent returned. Get the result.");
			
			// Bundle.getBoolean returns false when "Damage" is missing, so such a result is
			// recorded as NoDamage.
			boolean hasNewDamage = data.getExtras().getBoolean("Damage");
			Log.d(LOG_TAG, "has new damage = " + hasNewDamage);
			if(currentRide != null)
			{
				currentRide.setDamageCarType(hasNewDamage ? DamageCarType.NewDamage : DamageCarType.NoDamage);
			}
			
			doOpen();
		}
	}
	
	private void doOpen()
	{
		// Drivers open using currentRide, and owners check out using their car. The background
		// result is discarded, and the spinner is closed only by the timer.
		if(getCar() != null)
		{
			// Progressdialog
			if(currentUser.isDriver())
			{
				progDialog.setMessage(getString(R.string.spinner_message_open));
			}
			else
			{
				progDialog.setMessage(getString(R.string.spinner_message_checkout));
			}
			progDialog.show();
			
			if(currentUser.isDriver())
			{
				OpenCarTask task = new OpenCarTask();
				task.execute(currentRide);
			}
			else
			{
				CheckOutCarTask task = new CheckOutCarTask();
				task.execute(getCar());
			}
			
			// cancel the dialog after x seconds.
			Timer timer = new Timer();
			
			// EndOpenCarTask runs after DIALOG_INTERVAL_OPEN_CAR, which is 3000 ms, then triggers
			// performAskClean.
			TimerTask cancelTask = new EndOpenCarTask();
			timer.schedule(cancelTask, DIALOG_INTERVAL_OPEN_CAR);
		}
	}
	
	private void performCloseCar()
	{
		if(currentRide == null && currentUser.isDriver())
		{
			showNoCurrentRide();
		}
		else
		{
			// Progressdialog
			if(currentUser.isDriver())
			{
				progDialog.setMessage(getString(R.string.spinner_message_close));
			}
			else
			{
				progDialog.setMessage(getString(R.string.spinner_message_checkin));
			}
			progDialog.show();
			
			// Owners check the car in and all other users close their ride. A new Timer is made on
			// each call, and CancelDialogTask ends the spinner after 6000 ms.
			if(currentUser.isOwner())
			{
				CheckInCarTask task = new CheckInCarTask();
				task.execute(getCar());
			}
			else
			{
				CloseCarTask task = new CloseCarTask();
				task.execute(currentRide);
			}
			
			// cancel the dialog after x seconds.
			Timer timer = new Timer();
			
			TimerTask cancelTask = new CancelDialogTask();
			timer.schedule(cancelTask, DIALOG_INTERVAL_CLOSE_CAR);
		}
	}
	
	private void performGetCurrentRide()
	{
		// Runs the same refresh as the timer; each call needs a new AsyncTask because an instance
		// can be executed only once.
		GetCurrentBookingTask task = new GetCurrentBookingTask();
		task.execute();
	}
	
	private void performLogout()
	{
		// logout
		((WeGoApplication)getApplicationContext()).getBmuService().logout();
		
		// redirect to login
		Intent homeIntent = new Intent(currentActivity, LoginActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing LoginActivity in the
		// task instead of stacking a new one on top.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
	}
	
	private CarResource getCar()
	{
		// A driver's car is the current ride's car each time; an owner's first car is cached for
		// the lifetime of this activity. For drivers currentRide must be non-null here, which
		// performOpenCar checks before calling this.
		if(currentUser.isDriver())
		{
			car = (CarResource)currentRide.getResource();
		}
		else if(car == null)
		{
			// When the owner has zero cars, car stays null, so the service is asked again on the
			// next call.
			List<CarResource> cars = ((WeGoApplication)getApplicationContext()).getBmuService().getCarsOwner();
			if(cars.size() >= 1)
			{
				car = cars.get(0);
			}
		}
		
		return car;
	}
	
	private Location getCurrentLocation()
	{
		// Asks for the best provider that gives fine accuracy at low power. Passing false to
		// getBestProvider allows providers that are currently disabled.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		// get location provider
		String provider = locationManager.getBestProvider(criteria, false);
		Location retval = locationManager.getLastKnownLocation(provider);
		
		// With no fix from the provider, it falls back to the location the service holds for the
		// user. It is called from background tasks as well as from the UI thread.
		if(retval == null)
		{
			// get last known location of user.
			retval = currentUser.getLocation();
		}
		
		return retval;
	}
	
	private void performAskClean()
	{
		// Only asks while the open flow for an accepted ride has left the flag false. Choosing any
		// option sets it back to true before reporting.
		if(!hasCleanProcessPassed)
		{
			List<String> options = new ArrayList<String>();
			options.add(getString(R.string.option_clean_only_inside));
			options.add(getString(R.string.option_clean_only_outside));
			options.add(getString(R.string.option_clean_both));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_car_clean));
			builder.setCancelable(false);
			builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					hasCleanProcessPassed = true;
					String cleanValue = null;
					// Example: tapping the second entry gives item 1, which becomes "OnlyOutside"
					// and is reported as issue "Clean" on the current ride.
					switch(item)
					{
						case 0:
							cleanValue = "OnlyInside";
							break;
						case 1:
							cleanValue = "OnlyOutside";
							break;
						case 2:
							cleanValue = "OutsideAndInside";
							break;
					}
					
					if(cleanValue != null && currentRide != null)
					{
						ReportIssueTask task = new ReportIssueTask();
						task.execute(currentRide, "Clean", cleanValue);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The user is reloaded on every resume, so role checks use the service's current user.
		currentUser = ((WeGoApplication)getApplicationContext()).getBmuService().getUser();
		// The timer onRestart started is cancelled, so only one schedule runs at a time.
		if(refreshTimer != null)
		{
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		// The first refresh runs 1000 ms after resuming, then every 90000 ms at a fixed rate.
		refreshTimer.scheduleAtFixedRate(new RefreshTask(), DELAY, REFRESH_INTERVAL);
		Log.d(LOG_TAG, "Task scheduled (onResume)");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// refreshTimer is non-null here because onResume always runs before onPause. Dismissing
		// the spinner keeps it from outliving the visible activity.
		refreshTimer.cancel();
		Log.d(LOG_TAG, "Task cancelled (onPause)");
		if(progDialog != null)
		{
			progDialog.dismiss();
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		refreshTimer = new Timer();
		// onStart and onResume follow onRestart, and the timer made here is replaced there.
		refreshTimer.scheduleAtFixedRate(new RefreshTask(), DELAY, REFRESH_INTERVAL);
		Log.d(LOG_TAG, "Task scheduled (onRestart)");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Timer.cancel has no effect after the first call, so cancelling again after onPause does
		// no harm.
		if(refreshTimer != null)
		{
			refreshTimer.cancel();
		}
		Log.d(LOG_TAG, "Task cancelled (onStop)");
	}
	
	// //////////////////////////////// ASYNCTASKS ////////////////////////////////////////////////
	
	private class OpenCarTask extends AsyncTask<Booking, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Booking... params)
		{
			// Sends the booking and the phone's current location to openCar off the UI thread;
			// onPostExecute ignores the result.
			return ((WeGoApplication)getApplicationContext()).getBmuService().openCar(params[0], getCurrentLocation());
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
		}
	}
	
	/**
	 * Closes the driver's ride through closeCar with the booking and current location; the result
	 * is not used.
	 */
	private class CloseCarTask extends AsyncTask<Booking, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Booking... params)
		{
			return ((WeGoApplication)getApplicationContext()).getBmuService().closeCar(params[0], getCurrentLocation());
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
		}
	}
	
	/**
	 * Opens through the CarResource form of openCar, used for owner check-out where no booking may
	 * exist.
	 */
	private class CheckOutCarTask extends AsyncTask<CarResource, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(CarResource... params)
		{
			return ((WeGoApplication)getApplicationContext()).getBmuService().openCar(params[0], getCurrentLocation());
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
		}
	}
	
	/**
	 * Closes through the CarResource form of closeCar, used for owner check-in.
	 */
	private class CheckInCarTask extends AsyncTask<CarResource, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(CarResource... params)
		{
			return ((WeGoApplication)getApplicationContext()).getBmuService().closeCar(params[0], getCurrentLocation());
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
		}
	}
	
	private class ReportIssueTask extends AsyncTask<Object, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params)
		{
			// Params are read by position: booking, issue type, then value; the fourth argument is
			// always null here.
			return ((WeGoApplication)getApplicationContext()).getBmuService().reportIssue((Booking)params[0], (String)params[1], (String)params[2], null);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
		}
	}
	
	private class RefreshTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Each tick starts a fresh task, because an AsyncTask instance can only be executed
			// once; it is started on the UI thread, as an AsyncTask must be.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					GetCurrentBookingTask task = new GetCurrentBookingTask();
					task.execute();
				}
			});
		}
	}

	/**
	 * Fills the given TextView with the alias of the first owner car. The String parameters are
	 * unused, and an unfilled list leaves the text unchanged.
	 */
	private class ShowCarNameTask extends AsyncTask<String, Void, List<CarResource>>{
		TextView aliasView;
		
		public ShowCarNameTask(TextView aliasView) {
			this.aliasView = aliasView;
		}
		
		@Override
		protected List<CarResource> doInBackground(String... urls) {
			return ((WeGoApplication)getApplicationContext()).getBmuService().getCarsOwner();
		}
		
		@Override
		protected void onPostExecute(List<CarResource> result) {
			if(CollectionUtils.isFilled(result)){
				aliasView.setText( result.get(0).getAlias());
				}
		}
	}
	
	/**
	 * Shows the start time of the first booking from getAvailabilityOwner, formatted like the
	 * other times on this screen.
	 */
	private class ShowAvailabilityCarTask extends AsyncTask<Integer , Void, List<Booking>>{
		TextView availabilityView;
		
		public ShowAvailabilityCarTask(TextView availabilityView) {
			this.availabilityView = availabilityView;
		}
		
		@Override
		protected List<Booking> doInBackground(Integer... urls) {
			return ((WeGoApplication)getApplicationContext()).getBmuService().getAvailabilityOwner();
		}
		
		@Override
		protected void onPostExecute(List<Booking> result) {
			if(CollectionUtils.isFilled(result)){
				availabilityView.setText( DateFormatter.convertToString(result.get(0).getActual().getStartDate(), "dd MMM HH:mm") );
				}
		}
	}
	
	private class GetCurrentBookingTask extends AsyncTask<Integer, Integer, Booking>
	{
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask makes background writes
		 * visible to onPostExecute.
		 */
		private WeGoException	error;
		
		@Override
		protected Booking doInBackground(Integer... params)
		{
			// This local shadows the activity field, so the background thread never writes the
			// field; it is only set in onPostExecute.
			Booking currentRide = null;
			
			try
			{
				// Reset at the start so that only this run's failure counts.
				error = null;
				currentRide = ((WeGoApplication)getApplicationContext()).getBmuService().getCurrentRide();
			}
			catch(WeGoException e)
			{
				error = e;
			}
			
			return currentRide;
		}
		
		@Override
		protected void onPostExecute(Booking result)
		{
			if(error != null)
			{
				// Any WeGoException from fetching the ride shows its message and logs the user
				// out.
				Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
				// log out
				performLogout();
			}
			else
			{
				currentRide = result;
				if(result != null)
				{
					// Only a non-null booking is stored in BookingSelector, so a refresh without a
					// ride keeps the earlier selection there.
					BookingSelector.getInstance().setSelectedBooking(result);
				}
				showActualRide();
			}
		}
	}
	
	private class NavigateToLastKnownLocationTask extends AsyncTask<Integer, Integer, Location>
	{
		private String	carName;

		@Override
		protected Location doInBackground(Integer... params)
		{
			Location retval = null;
			// Without a ride the result is null and a toast follows. Drivers use the resource's
			// stored location, and owners ask the service for the car's last position.
			if(currentRide != null)
			{
				carName = currentRide.getResource().getAlias();
				if(currentUser.isDriver())
				{
					retval = currentRide.getResource().getActualLocation();
				}
				else
				{
					retval = ((WeGoApplication)getApplicationContext()).getBmuService().getLastKnownLocationCar(currentRide.getResource());
				}
			}
			
			return retval;
		}
		
		@Override
		protected void onPostExecute(Location result)
		{
			progDialog.cancel();
			
			if(result != null)
			{
				// retrieve current location
				Location currentLocation = getCurrentLocation();
				// Example: a phone at 52.0,5.0 and car "X" at 52.1,5.1 give
				// "geo:52.0,5.0?q=52.1,5.1(X)", which a maps app shows as a labelled pin.
				String uri = "geo:" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + "?q=" + result.getLatitude() + "," + result.getLongitude() + "(" + carName + ")";
				Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(newIntent);
			}
			else
			{
				Toast.makeText(getApplicationContext(), currentActivity.getString(R.string.message_no_last_known_location), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs on the Timer's thread once the close delay ends and closes the spinner whatever the
	 * close task returned.
	 */
	private class CancelDialogTask extends TimerTask
	{
		@Override
		public void run()
		{
			progDialog.cancel();
		}
	}
	
	private class EndOpenCarTask extends TimerTask
	{
		@Override
		public void run()
		{
			progDialog.cancel();
			
			// The handler was created with this task in doOpen on the UI thread, so the clean
			// question is run on the UI thread.
			updateUI.sendEmptyMessage(0);
		}
		
		// posts the clean question back to the UI thread
		private Handler	updateUI	= new Handler()
									{
										@Override
										public void dispatchMessage(Message msg)
										{
											super.dispatchMessage(msg);
											// Runs after the normal dispatch and does nothing
											// unless an accepted ride's open flow left
											// hasCleanProcessPassed false.
											performAskClean();
										}
									};
	}
}
