/*
 * Turns a Gallery into a pager of fixed views. Children passed to addView(child, params) are not
 * attached to the Gallery directly. They are stored in pages, which the adapter set in the
 * constructor hands out by position.
 */
package nl.obvorix.framework.widget.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * A Gallery of a fixed set of views: views given to addView become its pages, in order.
 */
public class StaticGallery extends Gallery {

	private final List<View> pages = new ArrayList<View>();

	private final BaseAdapter pageAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object getItem(int position) {
			return pages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the stored view itself and ignores convertView, so each page is the same
			// instance every time it is shown.
			return pages.get(position);
		}
	};

	public StaticGallery(Context context) {
		super(context);
		setAdapter(pageAdapter);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		child.setLayoutParams(params);
		pages.add(child);
		pageAdapter.notifyDataSetChanged();
	}
}
