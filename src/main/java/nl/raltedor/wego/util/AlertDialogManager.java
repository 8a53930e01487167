/*
 * Two static ways to show text: a modal dialog bound to the context, or a long toast.
 */
package nl.raltedor.wego.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Shows messages to the user.
 */
public class AlertDialogManager {

	/**
	 * A dialog with the title, the message and an OK button that closes it.
	 */
	public static void showAlertDialog(Context context, String title, String message) {
		// The null listener on OK still dismisses the dialog, because AlertDialog buttons close it
		// by default.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * A toast, so the message stays visible after the caller finishes its screen.
	 */
	public static void displayMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
