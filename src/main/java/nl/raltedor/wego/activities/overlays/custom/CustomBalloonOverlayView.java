/*
 * The balloon library builds the view by calling setupView once, then calls setBalloonData each
 * time an item is tapped, and the second call fills the fields set by the first. Pictures come
 * either straight from an ImageOverlayItem or through the application's shared ImageDownloader.
 */
package nl.raltedor.wego.activities.overlays.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import nl.raltedor.wego.R;
import nl.raltedor.wego.WeGoApplication;
import nl.raltedor.wego.activities.overlays.ImageOverlayItem;

/**
 * Balloon showing an item's title, snippet and picture: the drawable of an ImageOverlayItem or the
 * car picture of a SearchResultOverlayItem; other items show none.
 */
public class CustomBalloonOverlayView<Item extends OverlayItem> extends BalloonOverlayView<Item> {
	// Set in setupView, which runs inside the super constructor: no initializers here.
	private TextView title;
	private TextView snippet;
	private ImageView image;

	public CustomBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context, balloonBottomOffset);
	}

	@Override
	protected void setupView(Context context, final ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.balloon_overlay, parent);
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		image = (ImageView) v.findViewById(R.id.balloon_item_image);
		v.findViewById(R.id.balloon_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Hides the whole balloon container, not just this inflated layout.
				parent.setVisibility(GONE);
			}
		});
	}

	@Override
	protected void setBalloonData(Item item, ViewGroup parent) {
		title.setText(item.getTitle());
		snippet.setText(item.getSnippet());
		String url = item instanceof SearchResultOverlayItem ? ((SearchResultOverlayItem) item).getImageURL() : null;
		// Items of neither type have a null url. The view is then hidden, and the download call
		// below gets null, which clears any picture left from an earlier item.
		image.setVisibility(url != null || item instanceof ImageOverlayItem ? VISIBLE : GONE);
		if (item instanceof ImageOverlayItem) {
			image.setImageDrawable(((ImageOverlayItem) item).getImage());
		} else {
			((WeGoApplication) getContext().getApplicationContext()).getImageDownloader().download(url, image);
		}
	}
}
