/*
 * Launches the app in Robolectric from SetupActivity, as two test methods: one for the manifest's
 * application and one for WeGoApplication. It follows at most ten activity starts. Each step waits
 * with started for the next intent and builds that activity, and a timeout ends the chain. It then
 * prints the visible texts of the last activity and of a showing dialog, with the dialog's list
 * items. It draws that root view into a PNG under target/. NATIVE graphics mode makes the drawing
 * produce real pixels, and the qualifiers give it a fixed 360 by 640 dp screen.
 */
package nl.raltedor.wego.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.SetupActivity;

/**
 * The start: runs the app in Robolectric from its launcher activity, follows the activities it starts, prints the
 * one shown with its visible texts and writes a screenshot under target/. `Start#suzuki` runs the manifest's
 * SuzukiApplication, `Start#wego` the generic WeGoApplication.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends HostTest {

	@Test
	public void suzuki() throws Exception {
		run("suzuki");
	}

	@Test
	@Config(application = WeGoApplication.class)
	public void wego() throws Exception {
		run("wego");
	}

	private void run(String name) throws Exception {
		System.out.println("Stand-in server: " + server.url());
		Activity shown = Robolectric.setupActivity(SetupActivity.class);
		// Ten steps at most, so two activities that keep starting each other still end the run.
		for (int i = 0; i < 10; i++) {
			Intent intent;
			try {
				intent = started(shown);
			} catch (AssertionError e) {
				break;
			}
			shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		}
		System.out.println("Shown: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			// The dialog's decor view becomes root, so the screenshot shows the dialog instead of
			// the activity.
			root = dialog.getWindow().getDecorView();
			print(root);
			if (dialog instanceof AlertDialog) {
				ListView items = ((AlertDialog) dialog).getListView();
				// getListView is null for a dialog without a list, so the loop condition checks
				// for null before the adapter is read.
				for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
					System.out.println("  - " + items.getAdapter().getItem(i));
				}
			}
		}
		// A zero width or height would make createBitmap throw, so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file name depends on which method ran, so the two screenshots do not overwrite each
		// other.
		File file = new File("target/start-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are not printed; a TextView that is also a ViewGroup still has its children
		// visited.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
