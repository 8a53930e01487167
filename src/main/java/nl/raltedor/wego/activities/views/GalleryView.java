/*
 * Shows a list of picture URLs as swipeable pages in a ViewPager inflated from gallery_view,
 * loading each image through the application's shared ImageDownloader. setPictureList stores the
 * list and, if none is running, starts a background thread that about every four seconds posts a
 * step to a Handler; the step moves the pager one page, bouncing between the first and last page.
 * pagePosition is shared between the page-change listener, which records user swipes, and that
 * stepping, so automatic paging continues from where the user left off. The thread runs while
 * stopThread is 0, and detaching the view sets it to 1.
 */
package nl.raltedor.wego.activities.views;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.util.CollectionUtils;
import nl.raltedor.wego.util.ImageDownloader;

public class GalleryView extends RelativeLayout {

	private List<String> pictureList;
	private Context context = null;
	private Handler handler;
	private Thread moveBannerThread;
	private int scrollDirection;
	private ViewPagerAdapter pagerAdapter;
	/**
	 * Run flag for the paging thread: 0 keeps it looping, any other value ends it within about a
	 * second.
	 */
	private int stopThread = 0;

	int pagePosition = 0;

	private ImageDownloader imageDownloader;

	public GalleryView(Context context) {
		super(context);

		imageDownloader = ((WeGoApplication) context.getApplicationContext()).getImageDownloader();
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout compoundView = (RelativeLayout) li.inflate(R.layout.gallery_view, this);

		imageDownloader = ((WeGoApplication) context.getApplicationContext()).getImageDownloader();

		ViewPager pageViewer = (ViewPager) compoundView.findViewById(R.id.pageViewer);
		if (pageViewer != null) {
			pagerAdapter = new GalleryView.ViewPagerAdapter();
			pageViewer.setAdapter(pagerAdapter);

			class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

				public void onPageSelected(final int pos) {
					pagePosition = pos;
				}

			}

			pageViewer.setOnPageChangeListener(new PageChangeListener());
		}
	}

	public void stopThread(int stop) {
		stopThread = stop;
	}

	public void setBannerImages() {
		// Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild
		// every page from the current list.
		pagerAdapter.notifyDataSetChanged();
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return getPictureCount();
		}

		@Override
		public Object instantiateItem(final View collection, final int position) {

			ImageView view = null;

			// Positions past the end of the list get no page, and null is returned.
			if (CollectionUtils.isFilled(pictureList) && (pictureList.size() - 1) >= position) {

				String pictureUrl = pictureList.get(position);
				view = new ImageView(context);
				view.setTag(position);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

				view.setLayoutParams(layoutParams);

				imageDownloader.download(pictureUrl, view);

				((ViewPager) collection).addView(view, 0);
			}

			return view;
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			// Each page object is its ImageView itself, so identity matches a view to its page.
			return view == object;
		}

		@Override
		public void destroyItem(final View collection, final int position, final Object view) {
			((ViewPager) collection).removeView((ImageView) view);
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * scrollDirection 0 steps forward and 1 steps back, flipping at the ends: with three pictures
	 * the pager goes 0, 1, 2, 1, 0, 1 and so on. The first checks turn around when the position
	 * already sits at an end, for instance after a user swipe.
	 */
	private void moveHorizontalScroll() {
		if (scrollDirection == 0 && pagePosition == (getPictureCount() - 1)) {
			scrollDirection = 1;
		} else if (scrollDirection == 1 && pagePosition == 0) {
			scrollDirection = 0;
		}

		if (scrollDirection == 0 && pagePosition < getPictureCount()) {
			pagePosition++;

			ViewPager pageViewer = (ViewPager) findViewById(R.id.pageViewer);
			pageViewer.setCurrentItem(pagePosition);

			if (pagePosition == (getPictureCount() - 1)) {
				scrollDirection = 1;
			}

		} else if (scrollDirection == 1 && pagePosition > 0) {
			pagePosition--;

			ViewPager pageViewer = (ViewPager) findViewById(R.id.pageViewer);
			pageViewer.setCurrentItem(pagePosition);

			if (pagePosition == 0) {
				scrollDirection = 0;
			}
		}
	}

	public final List<String> getPictureList() {
		return pictureList;
	}

	public final void setPictureList(List<String> pictureList) {
		this.pictureList = pictureList;

		// A paging thread that still runs goes on with the new list, so only one thread pages.
		if (moveBannerThread != null) {
			return;
		}

		// The Handler binds to the looper of the thread calling setPictureList, so
		// moveHorizontalScroll runs there, not on the background thread; that calling thread needs
		// a Looper.
		handler = new Handler();

		Runnable r = new Runnable() {
			public void run() {
				moveHorizontalScroll();
			}
		};

		moveBannerThread = new Thread() {
			public void run() {
				while (stopThread == 0) {
					try {
						handler.post(r);

						// Sleeping in four one-second steps and checking the flag between them
						// lets a stop take effect within a second instead of four.
						for (int i = 0; i < 4; i++) {
							if (stopThread == 0) {
								sleep(1 * 1000);
							} else {
								break;
							}
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Clearing the field lets a later setPictureList create a new paging thread.
				moveBannerThread = null;

			}
		};

		moveBannerThread.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The paging thread ends with the view.
		stopThread(1);
		super.onDetachedFromWindow();
	}

	private int getPictureCount() {
		return CollectionUtils.isFilled(pictureList) ? pictureList.size() : 0;
	}

}
