/*
 * Queries the device's external image store once in onCreate, keeps each image's file path in
 * paths, ordered by media id, and shows the images in a grid. selected runs parallel to paths with
 * one flag per index. The adapter's checkboxes write those flags and the select button reads them
 * to build the result list, so both must keep the same indices. Tapping a thumbnail clicks its
 * checkbox, so both routes update the same flag.
 */
package nl.raltedor.wego.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import nl.raltedor.wego.R;

/**
 * Lets the user check several images of the device. The select button returns RESULT_OK with
 * the file paths of the checked ones in the string list extra "images".
 */
public class CustomGalleryActivity extends Activity {
	private static final String LOG_TAG = "CustomGalleryActivity";

	private ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Sized in onCreate after the query. An empty store gives a zero-length array, and the button
	 * then returns an empty list.
	 */
	private boolean[] selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galleryview);

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media._ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 1 is DATA, the file path, as set by the projection above.
				paths.add(cursor.getString(1));
			}
			cursor.close();
		}
		// Must come after paths is filled, because its length fixes the indices the adapter and
		// the button use.
		selected = new boolean[paths.size()];

		((GridView) findViewById(R.id.PhoneImageGrid)).setAdapter(new ImageAdapter());

		findViewById(R.id.selectBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> images = new ArrayList<String>();
				for (int i = 0; i < selected.length; i++) {
					if (selected[i]) {
						images.add(paths.get(i));
					}
				}
				Log.d(LOG_TAG, images.size() + " images selected");
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("images", images));
				finish();
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The grid recycles rows, so the listeners below are set again on each call to bind
			// the current position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.galleryitem, parent, false);
			}
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected[position] = checkBox.isChecked();
				}
			});
			// Restores the flag after the listener is set. setChecked does not fire the click
			// listener, so the array is left as it is.
			checkBox.setChecked(selected[position]);

			ImageView thumb = (ImageView) convertView.findViewById(R.id.thumbImage);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of the width and height, e.g. a 4000x3000 photo becomes
			// 500x375, to keep the memory per cell small.
			options.inSampleSize = 8;
			thumb.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBox.performClick();
				}
			});
			return convertView;
		}
	}
}
