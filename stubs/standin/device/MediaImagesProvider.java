// Stand-in for the device media store's images (content://media/external/images/media): rows with
// _id and _data, seeded with three small PNG files written to the app's cache dir; files scanned
// for the camera become rows too.
package standin.device;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaImagesProvider extends TableProvider {

	@Override
	public boolean onCreate() {
		int[] colors = new int[] { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < colors.length; i++) {
			File file = new File(getContext().getCacheDir(), "foto" + (i + 1) + ".png");
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colors[i]);
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, file.getPath());
			insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		return true;
	}

	/**
	 * The media scanner's "scan_file" call, which MediaStore.scanFile makes for a file given to the camera: the file
	 * becomes a row, whose uri is answered in EXTRA_STREAM.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, arg);
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
		}
		return out;
	}
}
