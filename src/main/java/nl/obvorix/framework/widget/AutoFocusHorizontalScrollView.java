/*
 * A horizontal scroll view that places its children in one horizontal LinearLayout and snaps so
 * that a child ends up centered. Touch events from both the intercept callback and the touch
 * callback go through handleEvents. It averages recent pointer movement to decide, once per
 * gesture, whether the gesture is horizontal, which the scroll view handles, or mostly vertical,
 * for which it returns false. On release or cancel the view is re-centered, unless gesture
 * detection handled a fling, which centers further along instead. After each measure pass, the
 * child whose id matches the centerView attribute is scrolled to the middle.
 */
package nl.obvorix.framework.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.debug.Debug;

public class AutoFocusHorizontalScrollView extends HorizontalScrollView
{
	/**
	 * Gesture state: NONE until the movement passes the threshold, then GALLERY_SCROLL for mainly
	 * horizontal or SCROLLVIEW_SCROLL for mainly vertical movement, and back to NONE on up or
	 * cancel.
	 */
	private static final int STATUS_NONE = 0;
	private static final int STATUS_GALLERY_SCROLL = 1;
	private static final int STATUS_SCROLLVIEW_SCROLL = 2;

	/**
	 * A fling needs more than 5 pixels of horizontal travel and a horizontal velocity above 300
	 * pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	/**
	 * The only direct child, created by the first addView; every added view goes inside it.
	 */
	private LinearLayout internalWrapper;
	private int status = STATUS_NONE;

	private boolean gestureDetection;
	private GestureDetector mGestureDetector;
	private int centerViewResId;
	private int threshold;

	/**
	 * Recent pointer positions, with x as key and y as value, kept to at most ten and cleared when
	 * a gesture ends.
	 */
	private Queue<KeyValuePair<Float, Float>> lastEvents;

	public AutoFocusHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Attributes are read without a namespace, so they must appear unprefixed in the layout,
		// and the AttributeSet must not be null.
		this.gestureDetection = attrs.getAttributeBooleanValue(null, "gestureDetection", false);
		// -1 means no center view, which makes focusView return at once.
		this.centerViewResId = attrs.getAttributeResourceValue(null, "centerView", -1);
		// The attribute is read as a plain number, with a default of 6 pixels of mean movement.
		this.threshold = attrs.getAttributeIntValue(null, "threshold", 6);

		this.lastEvents = new LinkedList<KeyValuePair<Float, Float>>();
		this.mGestureDetector = new GestureDetector(new MyGestureDetector());
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		// The params are stored on the child so that the one-argument addView can see a
		// MATCH_PARENT width.
		child.setLayoutParams(params);
		this.addView(child);
	}

	@Override
	public void addView(View view)
	{
		// add wrapper
		if (this.internalWrapper == null)
		{
			// The wrapper is created on the first add and is the only view passed to the
			// superclass, because a HorizontalScrollView holds a single direct child.
			this.internalWrapper = new LinearLayout(this.getContext());
			this.internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.internalWrapper.setOrientation(LinearLayout.HORIZONTAL);

			super.addView(this.internalWrapper);
		}

		// checks width for MATCH_PARENT to resize to screen resolution
		ViewGroup.LayoutParams vglp = view.getLayoutParams();

		// A MATCH_PARENT child is resized to the full display width and height in pixels, so it
		// fills one screen page; with a non-Activity context it keeps its params.
		if (vglp != null && vglp.width == LayoutParams.MATCH_PARENT && getContext() instanceof Activity)
		{
			DisplayMetrics dm = new DisplayMetrics();

			((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

			view.setLayoutParams(new LinearLayout.LayoutParams(dm.widthPixels, dm.heightPixels));
		}

		this.internalWrapper.addView(view);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return this.handleEvents(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return this.handleEvents(ev);
	}

	private boolean handleEvents(MotionEvent ev)
	{
		// The size is read before the current point is added, and that point contributes zero
		// distance, so the sums are averaged over the earlier points. Example: earlier x values
		// 100, 104 and 110 with current x 112 give (12 + 8 + 2) / 3 ≈ 7.3, which is above the
		// default 6. On the first event the divisor is zero, both averages become NaN, and no
		// state change follows.
		int tmpListMotionEventsSize = this.lastEvents.size();
		float tmpDifX = 0;
		float tmpDifY = 0;
		boolean superOnTouch = false;

		this.lastEvents.add(new KeyValuePair<Float, Float>(ev.getX(), ev.getY()));

		Iterator<KeyValuePair<Float, Float>> it = this.lastEvents.iterator();

		KeyValuePair<Float, Float> kvp;

		while (it.hasNext())
		{
			kvp = it.next();

			tmpDifX += Math.abs(kvp.key - ev.getX());
			tmpDifY += Math.abs(kvp.value - ev.getY());
		}

		tmpDifX = tmpDifX / tmpListMotionEventsSize;
		tmpDifY = tmpDifY / tmpListMotionEventsSize;

		// Status changes only from NONE, so once a direction is chosen it holds for the rest of
		// the gesture.
		if (tmpDifX > this.threshold || tmpDifY > this.threshold)
		{
			if (this.status == STATUS_NONE && tmpDifX > tmpDifY)
			{
				if (this.status != STATUS_GALLERY_SCROLL)
				{
					// Rewriting the action to ACTION_DOWN makes super.onTouchEvent and the gesture
					// detector begin a fresh drag from this point.
					ev.setAction(MotionEvent.ACTION_DOWN);
					this.status = STATUS_GALLERY_SCROLL;
				}
			}
			else if (this.status == STATUS_NONE)
			{
				// The vertical case rewrites the event too, but the superclass never sees it, and
				// handleEvents returns false until the gesture ends.
				ev.setAction(MotionEvent.ACTION_DOWN);

				this.status = STATUS_SCROLLVIEW_SCROLL;
			}
		}

		if (this.status == STATUS_GALLERY_SCROLL)
		{
			// Only a horizontal gesture reaches the scroll view's own handling, and its result
			// becomes the return value.
			superOnTouch = super.onTouchEvent(ev);

			// without a handled fling, re-center on release or cancel
			if (!this.gestureDetection || !this.mGestureDetector.onTouchEvent(ev))
			{
				// Snapping happens only on release or cancel, so moves in the middle of a drag are
				// not re-centered.
				if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
				{
					this.centerView();
				}
			}
		}

		// Dropping the oldest point after each add keeps at most ten points between calls.
		if (this.lastEvents.size() > 10)
		{
			this.lastEvents.poll();
		}

		// The reset comes after the release has been handled, so the next gesture starts from NONE
		// with no history.
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// stop and reset system
			this.status = STATUS_NONE;
			this.lastEvents.clear();
		}

		return superOnTouch;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Runs on every measure pass, so the centerView child is re-centered whenever the layout
		// is measured again.
		this.focusView();
	}

	private void focusView()
	{
		if (this.centerViewResId == -1)
		{
			return;
		}

		// viewStartX adds up measured widths to give each child's left edge in the wrapper.
		// Example: an 800-wide child starting at 1600 in a 480-wide view scrolls to 1600 + (800 −
		// 480) / 2 = 1760.
		int viewStartX = 0;

		for (int i = 0; i < this.internalWrapper.getChildCount(); i++)
		{
			View view = this.internalWrapper.getChildAt(i);

			if (this.centerViewResId == view.getId())
			{
				int tmpScrollX = viewStartX;

				if (view.getMeasuredWidth() < this.getMeasuredWidth())
				{
					tmpScrollX = viewStartX - (this.getMeasuredWidth() - view.getMeasuredWidth()) / 2;
				}
				else
					if (view.getMeasuredWidth() > this.getMeasuredWidth())
					{
						tmpScrollX = viewStartX + (view.getMeasuredWidth() - this.getMeasuredWidth()) / 2;
					}

				// HorizontalScrollView clamps scrollTo to its content range, so a narrow leftmost
				// child cannot cause a negative scroll.
				this.scrollTo(tmpScrollX, 0);

				break;
			}

			viewStartX += view.getMeasuredWidth();
		}
	}

	private void centerView()
	{
		// A plain release passes 1, which gives an offset of 0 and snaps to the child under the
		// middle of the viewport.
		this.centerView(1);
	}

	/**
	 * skipViews moves the target point by whole viewport widths: positive values move right by
	 * skipViews − 1 widths, negative values move left by −skipViews − 1 widths, so 1 and −1 both
	 * mean no shift.
	 */
	private void centerView(int skipViews)
	{
		int offset = 0;

		if(skipViews < 0) { // when flinging we move the entire widget view instead
			offset = skipViews + 1;
		} else {
			offset = skipViews - 1;
		}

		int scrollX = this.getScrollX();
		// The content x at the middle of the viewport; integer division halves the width first.
		// Example: width 480 and scrollX 700 give 940.
		float center = (this.getMeasuredWidth() / 2) + scrollX;

		int viewWidthTotal = 0;
		int viewStartX = 0;

		for (int i = 0; i < this.internalWrapper.getChildCount(); i++)
		{
			View view = this.internalWrapper.getChildAt(i);

			viewWidthTotal += view.getMeasuredWidth();

			// The point searched for is center moved by offset widths; with offset 2 in the
			// example above it is 940 + 960 = 1900.
			float tmpCenter = center + (this.getMeasuredWidth() * offset);

			// clicked not moved, start was first view and first view is in the center
			if (offset == 0 && scrollX == 0) {
				this.smoothScrollTo(0, 0);
				return;
			}

			// The child whose span (viewStartX, viewWidthTotal] holds the target is scrolled so
			// its middle meets the viewport middle. Example: a 480-wide child at 1800 with center
			// 940 and scrollX 700 gives 700 + (240 − (940 − 1800)) = 1800.
			if (viewStartX < tmpCenter && tmpCenter <= viewWidthTotal)
			{
				int itemOffsetToCenter = (int) center - viewStartX;
				int itemOffsetShouldBeFromCenter = view.getMeasuredWidth() / 2;

				scrollX = scrollX + (itemOffsetShouldBeFromCenter - itemOffsetToCenter);

				this.smoothScrollTo(scrollX, 0);

				break;
			}
			else
			{
				// if we skip to many views then we lock the the scroll to the rightMost view. (fling effect)
				if (this.getMeasuredWidth() + scrollX == this.internalWrapper.getMeasuredWidth())
				{
					this.smoothScrollTo(this.internalWrapper.getMeasuredWidth(), 0);
					break;
				}
			}

			viewStartX += view.getMeasuredWidth();
		}
	}

	/**
	 * Turns a fast horizontal fling into a snap across several views: a leftward swipe centers
	 * further right, a rightward swipe further left, with one more viewport width per 1600 pixels
	 * per second of velocity. Example: velocityX −3500 on a leftward swipe gives skipViews 3, an
	 * offset of 2 widths. A slow or short swipe returns false, so the release falls back to plain
	 * centering.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean doFling = true;

			try
			{
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					AutoFocusHorizontalScrollView.this.centerView((int) Math.abs(velocityX / 1600) + 1);
				}
				else
					if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
					{
						AutoFocusHorizontalScrollView.this.centerView(-((int) Math.abs(velocityX / 1600) + 1));
					}
					else
					{
						doFling = false;
					}
			}
			catch (Exception e)
			{
				// Any exception is logged and counted as no fling, so handleEvents still centers
				// on release.
				Debug.d("There was an error processing the Fling event:" + e.getMessage());
				doFling = false;
			}

			return doFling;
		}
	}
}
