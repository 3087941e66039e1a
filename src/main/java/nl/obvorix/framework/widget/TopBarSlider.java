/*
 * Hosts its child views as pages of a StaticGallery so the bar can slide between them, taking the
 * fling speed and the ids of its open, close and title views from layout attributes. Each child
 * added with layout params goes into the gallery, and the first open and close buttons found get
 * click handlers that fling the gallery with opposite velocities. setTitle then writes to the
 * title view found the same way.
 */
package nl.obvorix.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.obvorix.framework.widget.gallery.StaticGallery;

public class TopBarSlider extends LinearLayout {
	
	private int openCloseVelocity;

	private StaticGallery gallery;
	private Button open;
	private Button close;
	private TextView title;
	
	private int titleResId = -1;
	private int openResId = -1;
	private int closeResId = -1;

	public TopBarSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Attributes are read without a namespace; missing ones fall back to a speed of 1500 and
		// an id of -1.
		openCloseVelocity = attrs.getAttributeIntValue(null, "openCloseVelocity", 1500);
		titleResId = attrs.getAttributeResourceValue(null, "titleResId", -1);
		openResId = attrs.getAttributeResourceValue(null, "openResId", -1);
		closeResId = attrs.getAttributeResourceValue(null, "closeResId", -1);
		
		// The gallery must exist before children arrive, because the two-argument addView below
		// forwards every child into it.
		gallery = new StaticGallery(getContext());
		gallery.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		gallery.setAlwaysDrawnWithCacheEnabled(false);
		gallery.setPersistentDrawingCache(PERSISTENT_NO_CACHE);
		gallery.setUnselectedAlpha(1f);
		gallery.setSpacing(0);
		gallery.setFadingEdgeLength(0);

		addView(gallery);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		gallery.addView(child, new Gallery.LayoutParams(params));
		
		// Each button is bound once: it is looked up in the new child, then in this whole view,
		// and the search repeats on later adds until it is found.
		if (close == null) {
			close = (Button)child.findViewById(closeResId);
			if (close == null) { close = (Button)findViewById(closeResId); }
			if (close != null) {
				close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gallery.onFling(null, null, openCloseVelocity, 0);
					}
				});
			}
		}
		
		if (open == null) {
			open = (Button)child.findViewById(openResId);
			if (open == null) { open = (Button)findViewById(openResId); }
			if (open != null) {
				open.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						gallery.onFling(null, null, -openCloseVelocity, 0);
					}
				});
			}
		}
		
		if (title == null) {
			title = (TextView)child.findViewById(titleResId);
			if (title == null) { title = (TextView)findViewById(titleResId); }
		}
	}
	
	/**
	 * A title view must already have been found by addView, or title is still null here.
	 */
	public void setTitle(int titleResId) {
		title.setText(titleResId);
	}

	public void setTitle(String casestylesTitle) {
		title.setText(casestylesTitle);
	}
	
}
