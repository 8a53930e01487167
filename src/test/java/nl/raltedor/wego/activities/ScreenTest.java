package nl.raltedor.wego.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import nl.raltedor.wego.host.HostTest;

/** Screen tests: the app's preferences and the activity a screen starts. */
public abstract class ScreenTest extends HostTest {

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("preferences", 0);
	}

	/** Waits until the activity starts another one and returns its intent. */
	protected static Intent started(final Activity activity) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static Intent assertStarted(Class<?> cls, Activity activity) throws Exception {
		Intent intent = started(activity);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
