/*
 * Runs a login against the application's BmuService off the main thread and then reports the
 * outcome to a listener. doInBackground passes its first two parameters, in order, to login and
 * records any exception message in error; onPostExecute closes the given progress dialog and
 * either shows that message or completes the login. A user with more than one role must first pick
 * driver or owner in a non-cancellable dialog, and the listener hears of success only after that
 * choice.
 */
package nl.raltedor.wego.activities.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.listeners.TaskCompletedListener;

public class LoginTask extends AsyncTask<String, Integer, Boolean>
{
	private static final String LOG_TAG = "LoginTask";
	
	private Context context;
	private ProgressDialog progDialog;
	private TaskCompletedListener listener;
	/**
	 * Message of the exception caught in the background, shown as a toast on failure.
	 */
	private String error;

	public LoginTask( Context context, ProgressDialog progDialog,
			TaskCompletedListener listener )
	{
		this.context = context;
		this.progDialog = progDialog;
		this.listener = listener;
	}

	protected Boolean doInBackground( String... params )
	{
		boolean retval = false;
		try
		{
			retval = ((WeGoApplication) context.getApplicationContext()).getBmuService().login(
					params[0],
					params[1] );
		} catch( Exception e )
		{
			// An exception leaves retval false, so onPostExecute takes the failure branch.
			error = e.getMessage();
		}
		return retval;
	}

	@Override
	protected void onPostExecute( Boolean result )
	{
		// The progress dialog is cancelled before either branch, so callers need not close it
		// themselves.
		progDialog.cancel();

		if( result )
		{
			// If the user has multiple roles, they are asked which role they want to use.
			if( ((WeGoApplication) context.getApplicationContext()).getBmuService().getUser()
					.hasMultipleRoles() )
			{
				// Order matters: index 0 is driver and index 1 is owner in the click switch below.
				List<String> options = new ArrayList<String>();
				options.add( context.getString( R.string.option_driver ) );
				options.add( context.getString( R.string.option_owner ) );

				AlertDialog.Builder builder = new AlertDialog.Builder( context );
				// Not cancellable, so the dialog can only close by choosing a role.
				builder.setCancelable( false );
				builder.setTitle( context.getString( R.string.dialog_choose_role ) );
				builder.setItems(
						options.toArray( new String[0] ), new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int item )
							{
								switch( item )
								{
								case 0:
									// Er wordt uitgegaan van het feit dat een gebruiker die
									// extra rollen heeft ook chauffeur is, dus de volledige
									// rollen staan al in dit object. Nu moet $user nog weten
									// welke rol hij moet gebruiken.
									((WeGoApplication) context.getApplicationContext())
											.getBmuService().getUser().setOwnerRole( null );
									if( listener != null )
									{
										listener.completedSuccesfully();
									}
									break;
								// Choosing owner clears the driver role, mirroring case 0.
								case 1:
									((WeGoApplication) context.getApplicationContext())
											.getBmuService().getUser().setDriverRole( null );
									if( listener != null )
									{
										listener.completedSuccesfully();
									}
									break;
								}
							}
						} );
				AlertDialog alert = builder.create();
				alert.show();
			} else if( listener != null )
			{
				listener.completedSuccesfully();
			}
		} else
		{
			Toast.makeText( context, error, Toast.LENGTH_LONG ).show();
			if( listener != null )
			{
				listener.completedUnsuccesfully();
			}
		}
	}
}
