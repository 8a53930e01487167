/*
 * Builds click listeners that hand a phone number or a prefilled email off to other apps through
 * implicit intents. Each factory captures its arguments as final values and only reads them when
 * the view is clicked, so person, car and booking fields are read at click time, not when the
 * listener is made. The mail variants fill the subject and body from string resources with
 * String.format, so the argument order here must match the placeholders in those resources.
 */
package nl.raltedor.wego.activities.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import nl.raltedor.wego.R;
import nl.raltedor.wego.model.Booking;
import nl.raltedor.wego.model.CarResource;
import nl.raltedor.wego.model.Person;
import nl.raltedor.wego.util.date.DateFormatter;

public final class ActivityHelper
{
	public static View.OnClickListener createPhoneOnClickListener( final Context context,
			final String phoneNumber )
	{
		return new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Without telephony hardware the click is silently ignored and no intent is
				// started.
				if( context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_TELEPHONY ) )
				{
					String uri = "tel:" + phoneNumber;
					// ACTION_CALL places the call directly instead of opening the dialer, which
					// the platform only allows with the call-phone permission.
					Intent intent = new Intent( Intent.ACTION_CALL );
					intent.setData( Uri.parse( uri ) );
					context.startActivity( intent );
				}
			}
		};
	}

	public static View.OnClickListener createContactMailOnClickListener( final Context context,
			final Person addressee,
			final CarResource car )
	{
		return new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Intent emailIntent = new Intent( Intent.ACTION_SEND );
				emailIntent.setType( "plain/text" );
				// EXTRA_EMAIL takes an array of recipients, hence the one-element array.
				emailIntent.putExtra( Intent.EXTRA_EMAIL,
						new String[] { addressee.getEmailAddress() } );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, String.format( context
						.getString( R.string.mail_contact_subject ),
						car.getAlias() ) );
				// Body arguments go in the order forename, car alias, location text, licence
				// plate.
				emailIntent.putExtra(
						Intent.EXTRA_TEXT, String.format( context
								.getString( R.string.mail_contact_body ),
								addressee.getForname(),
								car.getAlias(),
								car.getLocationText(),
								car.getLicensePlateNumber() ) );
				context.startActivity( emailIntent );
			}
		};
	}

	/**
	 * Overload taking a raw address and a literal subject; it adds no body text.
	 */
	public static View.OnClickListener createContactMailOnClickListener( final Context context,
			final String addressee,
			final String subject )
	{
		return new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Intent emailIntent = new Intent( Intent.ACTION_SEND );
				emailIntent.setType( "plain/text" );
				emailIntent.putExtra( Intent.EXTRA_EMAIL,
						new String[] { addressee } );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
				context.startActivity( emailIntent );
			}
		};
	}

	public static View.OnClickListener createContactBookingMailOnClickListener(
			final Context context,
			final Person addressee,
			final Booking booking,
			final CarResource car )
	{
		return new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Intent emailIntent = new Intent( Intent.ACTION_SEND );
				emailIntent.setType( "plain/text" );
				// Start and end use the same day-month-time pattern and are joined with a dash
				// into one period string for the body.
				String bookingPeriod = String.valueOf( DateFormatter.convertToString(
						booking.getActual().getStartDate(), "dd MMM HH:mm" ) )
						+ " - " +
						DateFormatter.convertToString(
								booking.getActual().getEndDate(), "dd MMM HH:mm" );
				emailIntent.putExtra( Intent.EXTRA_EMAIL,
						new String[] { addressee.getEmailAddress() } );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT, String.format( context
						.getString( R.string.mail_contact_driver_subject ),
						car.getAlias() ) );
				emailIntent
						.putExtra( Intent.EXTRA_TEXT, String.format( context
								.getString( R.string.mail_contact_driver_body ),
								addressee.getForname(),
								bookingPeriod,
								car.getAlias(),
								car.getLocationText(),
								car.getLicensePlateNumber() ) );
				context.startActivity( emailIntent );
			}
		};
	}
}
