/*
 * Drives the framework's list adapters through small subclasses that all inflate the platform's
 * one-text row and bind it with Row. Row writes the item, its position and the length it was
 * given, so the shown text reveals how each adapter numbers its rows. The tests cover headers and
 * footers placed around a basic adapter's list, and saving and restoring that list. They also
 * cover a loading adapter that shows a loading row and asks for the next page when its last item
 * is drawn. A lazy adapter must load the shown row and its neighbours. An expandable adapter must
 * page from its last group or child and drop its footer once everything is loaded.
 */
package nl.obvorix.framework.widget.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obvorix.espria.intranet.AppFixture;
import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.framework.cache.lazy.ILazyObjectContainer;
import nl.obvorix.framework.cache.lazy.LazyObject;
import nl.obvorix.framework.threading.CustomRunnable;
import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.view.viewmap.MapTo;
import nl.obvorix.framework.widget.list.ExpandableListViewWrapper;
import nl.obvorix.framework.widget.list.IExpandableGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(IntranetTestRunner.class)
public class AdaptersTest {

	/**
	 * The platform's simple_list_item_1 holds a single TextView with id text1, which both Row and
	 * shown() rely on.
	 */
	private static final int ROW = android.R.layout.simple_list_item_1;
	private final Context context = RuntimeEnvironment.getApplication();

	/** A row that shows what it was bound to. */
	public static class Row extends AbstractAdapterViewItemView<Object> {
		/**
		 * Public because MappingTest builds a Row directly to check that this field is filled.
		 */
		@MapTo(android.R.id.text1) public TextView text;

		public Row(View convertView) {
			super(convertView);
		}

		protected void init(Context context, View convertView) {
		}

		public void setInfoObject(Object info, int position, int length) {
			// For the second of three list items this gives "b 1/3". Headers and footers show
			// "0/1", so position and length are counted within the item's own section, not across
			// the whole adapter.
			text.setText(info + " " + position + "/" + length);
		}
	}

	private static String shown(View view) {
		// Casts without a check, so the view must contain a TextView with id text1.
		return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
	}

	static class Names extends AbstractBasicAdapter<String> {
		Names(Context context) {
			super(context);
		}

		protected int getFixedItemLayoutEmptyAdapter() {
			return ROW;
		}

		protected AbstractAdapterViewItemView<Object> getNewFixedAdapterViewEmptyAdapter(View convertView) {
			return new Row(convertView);
		}

		protected int getItemLayout(int viewType) {
			return ROW;
		}

		protected AbstractAdapterViewItemView<Object> getNewAdapterView(View convertView, int viewType) {
			return new Row(convertView);
		}
	}

	@Test
	public void theBasicAdapterPlacesHeadersThenItsListThenFooters() {
		Names names = new Names(context);
		// Going by the isEnabled checks below, the false makes the header disabled and the true
		// leaves the footer enabled. The header is kept so it can be removed later.
		FixedViewInfo header = names.addHeaderItem(names.TYPE_EMPTY_ADAPTER, "Top", false);
		names.addToList(List.of("a", "b", "c"));
		names.addFooterItem(names.TYPE_EMPTY_ADAPTER, "Bottom", true);

		// One header, three items and one footer make 5 rows, with list item b at adapter position
		// 2.
		assertEquals(5, names.getCount());
		assertEquals("Top", names.getItem(0));
		assertEquals("b", names.getItem(2));
		assertEquals("Bottom", names.getItem(4));
		// Fixed rows report id -1, and list rows report their adapter position, so b gives 2. The
		// header's view type is -2, while list rows use 0.
		assertEquals(-1L, names.getItemId(0));
		assertEquals(2L, names.getItemId(2));
		assertEquals(-1L, names.getItemId(4));
		assertEquals(-2, names.getItemViewType(0));
		assertEquals(0, names.getItemViewType(3));
		assertEquals("Top 0/1", shown(names.getView(0, null, null)));
		assertEquals("b 1/3", shown(names.getView(2, null, null)));
		assertEquals("Bottom 0/1", shown(names.getView(4, null, null)));
		// A single disabled header makes areAllItemsEnabled false, and removing it makes it true
		// again.
		assertFalse(names.areAllItemsEnabled());
		assertFalse(names.isEnabled(0));
		assertTrue(names.isEnabled(2));
		assertTrue(names.isEnabled(4));
		assertTrue(names.removeHeader(header));
		assertTrue(names.areAllItemsEnabled());

		Map<String, Object> saved = new HashMap<String, Object>();
		// The header was removed before the save, so the new adapter gets back three items and the
		// footer, 4 rows, with the footer last at position 3.
		names.onSaveNonConfigurationChangeObjects(saved);
		Names restored = new Names(context);
		restored.onLoadNonConfigurationChangeObjects(saved);
		assertEquals(4, restored.getCount());
		assertEquals("Bottom", restored.getItem(3));

		// a list handed in as an ArrayList comes back too, and nothing saved restores nothing
		names.setList(new ArrayList<String>(List.of("x", "y")));
		// Saving into the same map replaces the earlier list, so after loading, restored holds x
		// and y ahead of the footer.
		names.onSaveNonConfigurationChangeObjects(saved);
		restored.onLoadNonConfigurationChangeObjects(saved);
		assertEquals("y", restored.getItem(1));
		// Loading an empty map leaves restored as it was: x, y and the footer still count 3.
		restored.onLoadNonConfigurationChangeObjects(new HashMap<String, Object>());
		assertEquals(3, restored.getCount());
	}

	static class Pages extends AbstractLoadingAdapter<String> {
		/**
		 * Counts calls to loadDataSet, which is how the tests see that a page was requested.
		 */
		int loads;

		Pages(Context context) {
			super(context);
		}

		/**
		 * Acts as a finished background load: it adds the page and then reports the load done.
		 */
		void deliver(String... page) {
			addToList(List.of(page));
			loadDataSetDone();
		}

		protected CustomRunnable loadDataSet() {
			loads++;
			// Returns no task. The test supplies each page itself through deliver.
			return null;
		}

		protected Serializable getFixedItemLoadingData() {
			return "Loading";
		}

		protected int getFixedItemLayoutLoading() {
			return ROW;
		}

		protected AbstractAdapterViewItemView<Object> getNewFixedAdapterViewLoading(View convertView) {
			return new Row(convertView);
		}

		protected int getFixedItemLayoutEmptyAdapter() {
			return ROW;
		}

		protected AbstractAdapterViewItemView<Object> getNewFixedAdapterViewEmptyAdapter(View convertView) {
			return new Row(convertView);
		}

		protected int getItemLayout(int viewType) {
			return ROW;
		}

		protected AbstractAdapterViewItemView<Object> getNewAdapterView(View convertView, int viewType) {
			return new Row(convertView);
		}
	}

	@Test
	public void theLoadingAdapterShowsItsFooterAndPagesAtTheLastItem() {
		Pages pages = new Pages(context);
		// Reset starts the first load at once. Until a page arrives, the only row is the loading
		// row, shown as "Loading 0/1".
		pages.reset(false);
		assertEquals(1, pages.loads);
		assertEquals("Loading 0/1", shown(pages.getView(0, null, null)));

		pages.deliver("a", "b");
		// Two items plus the loading row make 3.
		assertEquals(3, pages.getCount());
		// Drawing the first item asks for nothing. Drawing the last item, at position 1, asks once
		// for the next page, and drawing it again while that load is pending asks no more.
		pages.getView(0, null, null);
		assertEquals(1, pages.loads);
		pages.getView(1, null, null);
		pages.getView(1, null, null);
		assertEquals(2, pages.loads);
		assertTrue(pages.isLoading());

		pages.deliver("c");
		// After the last page and setAllObjectsLoaded the loading row is gone: a, b and c make 3
		// rows, and drawing the last one loads nothing.
		pages.setAllObjectsLoaded();
		assertEquals(3, pages.getCount());
		pages.getView(2, null, null);
		assertEquals(2, pages.loads);
		assertEquals(2, pages.getViewTypeCount());
	}

	/** A lazily loaded text. */
	static class Caption extends LazyObject<String> {
		/**
		 * Static, so it collects loads from every Caption. Each append is made under its own lock
		 * because load may run off the test thread.
		 */
		static final List<String> loaded = new ArrayList<String>();

		Caption(String key) {
			super(key);
		}

		public KeyValuePair<Object, byte[]> load() {
			synchronized (loaded) {
				loaded.add(key);
			}
			// Pairs the object to keep, "caption of" plus the key, with the key's bytes.
			return new KeyValuePair<Object, byte[]>("caption of " + key, key.getBytes());
		}

		protected void setData(Object object) {
			data = new java.lang.ref.SoftReference<String>((String) object);
		}

		public int getByteSize() {
			return 10;
		}

		/**
		 * Returns null for any bytes, so the test only sees captions produced by load.
		 */
		public Object createObjectFromDisk(byte[] bytes) {
			return null;
		}
	}

	static class Photo implements ILazyObjectContainer, Serializable {
		/**
		 * Transient, so serializing a Photo writes no caption.
		 */
		final transient Caption caption;

		Photo(String key) {
			caption = new Caption(key);
		}

		public void clearLazyObjects() {
			caption.clearData();
		}

		public List<LazyObject<?>> getLazyObjects(String part) {
			return new ArrayList<LazyObject<?>>(List.of(caption));
		}

		public String toString() {
			// Row shows a Photo through this method, so the row text is whatever the caption's
			// getData returns.
			return String.valueOf(caption.getData());
		}
	}

	static class Photos extends AbstractLazyLoadingAdapter<Photo> {
		Photos(Context context) {
			super(context, 1);
		}

		protected CustomRunnable loadDataSet() {
			return null;
		}

		protected Serializable getFixedItemLoadingData() {
			return "Loading";
		}

		protected int getFixedItemLayoutLoading() {
			return ROW;
		}

		protected AbstractAdapterViewItemView<Object> getNewFixedAdapterViewLoading(View convertView) {
			return new Row(convertView);
		}

		protected int getFixedItemLayoutEmptyAdapter() {
			return ROW;
		}

		protected AbstractAdapterViewItemView<Object> getNewFixedAdapterViewEmptyAdapter(View convertView) {
			return new Row(convertView);
		}

		protected int getItemLayout(int viewType) {
			return ROW;
		}

		protected AbstractAdapterViewItemView<Object> getNewAdapterView(View convertView, int viewType) {
			return new Row(convertView);
		}
	}

	@Test
	public void theLazyAdapterLoadsTheShownRowAndPreloadsItsNeighbours() throws Exception {
		Photos photos = new Photos(context);
		final int[] changes = new int[1];
		photos.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		photos.addToList(List.of(new Photo("p0"), new Photo("p1"), new Photo("p2"), new Photo("p3")));
		// Zeroes the counter after addToList, so only the notifications that follow the getView
		// below are counted.
		changes[0] = 0;
		// Showing row 1 is expected to load p1 and its neighbours p0 and p2 but not p3, with one
		// change notification each, hence three.
		photos.getView(1, null, null);
		AppFixture.waitFor(() -> changes[0] == 3);
		// Sorted because the three loads may finish in any order.
		assertEquals(List.of("p0", "p1", "p2"), Caption.loaded.stream().sorted().toList());
		// Drawn again after loading, row 1 now shows its caption.
		assertEquals("caption of p1 1/4", shown(photos.getView(1, null, null)));
	}

	static class Department implements IExpandableGroup {
		final List<String> people;

		Department(String... people) {
			this.people = List.of(people);
		}

		public List<?> getChildren() {
			return people;
		}

		public String toString() {
			// Gives group rows their text, for example "department of 2 0/2".
			return "department of " + people.size();
		}
	}

	static class Departments extends AbstractLazyLoadingExpandableListAdapter {
		int loads;

		Departments(ExpandableListViewWrapper listView, Context context) {
			super(listView, context);
		}

		protected CustomRunnable loadDataSet() {
			loads++;
			return null;
		}

		void deliver(Department... page) {
			addToList(List.of(page));
			loadDataSetDone();
		}

		void done() {
			setAllObjectsLoaded();
		}

		protected int getGroupLayout(int groupPosition) {
			return ROW;
		}

		protected int getChildLayout(int groupPosition, int childPosition) {
			return ROW;
		}

		protected AbstractAdapterViewItemView<IExpandableGroup> getNewGroupAdapterView(View convertView, int groupPosition) {
			// An item view of its own, because groups are bound as IExpandableGroup, and Row,
			// typed on Object, cannot be returned where that type is required.
			return new AbstractAdapterViewItemView<IExpandableGroup>(convertView) {
				@MapTo(android.R.id.text1) TextView text;

				protected void init(Context context, View convertView) {
				}

				public void setInfoObject(IExpandableGroup info, int position, int length) {
					text.setText(info + " " + position + "/" + length);
				}
			};
		}

		protected AbstractAdapterViewItemView<Object> getNewChildAdapterView(View convertView, int groupPosition, int childPosition) {
			return new Row(convertView);
		}
	}

	@Test
	public void theExpandableAdapterShowsGroupsAndChildrenAndPagesAtTheLastOne() {
		ExpandableListView list = new ExpandableListView(context);
		// The assertions count footers on the wrapped ExpandableListView to see when the loading
		// row is added and removed.
		Departments departments = new Departments(new ExpandableListViewWrapper(list, new TextView(context)), context);
		// Starts the first load, which adds one footer to the list view.
		departments.loadNextDataSet();
		assertEquals(1, list.getFooterViewsCount());
		departments.deliver(new Department("Anna", "Bram"), new Department("Cees"));

		assertEquals(2, departments.getGroupCount());
		assertEquals(2, departments.getChildrenCount(0));
		assertEquals("Bram", departments.getChild(0, 1));
		// Group 0 of two groups, and child 1 of group 0's two children, as the numbering shows.
		assertEquals("department of 2 0/2", shown(departments.getGroupView(0, false, null, null)));
		assertEquals("Bram 1/2", shown(departments.getChildView(0, 1, true, null, null)));
		assertEquals(1, departments.loads);

		// the last group when collapsed, or its last child when expanded, asks for the next page
		departments.getGroupView(1, false, null, null);
		assertEquals(2, departments.loads);
		departments.deliver(new Department("Dirk"));
		// Group 2 is now the last group but expanded, so drawing it loads nothing. Only its last
		// child, Dirk at index 0, asks for the third page.
		departments.getGroupView(2, true, null, null);
		assertEquals(2, departments.loads);
		departments.getChildView(2, 0, true, null, null);
		assertEquals(3, departments.loads);

		// An empty page followed by done removes the footer, and the last group, drawn collapsed,
		// then asks for nothing more.
		departments.deliver();
		departments.done();
		assertEquals(0, list.getFooterViewsCount());
		departments.getGroupView(2, false, null, null);
		assertEquals(3, departments.loads);
	}
}
