/*
 * Checks reflection-driven mapping. JsonMapper fills an annotated Employee from a JSON object,
 * calling its start and end hooks and routing one field through a callback. Merger copies only the
 * @MergeField fields of a Profile. ViewMapper.populate fills @MapTo view fields of activities, a
 * custom layout, a fragment and an adapter row, walking superclasses only as far as @MapTillParent
 * allows. populate is expected to throw when an id cannot be found or when the activity was never
 * created.
 */
package nl.obvorix.framework.view.viewmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.espria.intranet.R;
import nl.obvorix.framework.app.Activity;
import nl.obvorix.framework.app.fragments.FragmentActivity;
import nl.obvorix.framework.json.IJsonObject;
import nl.obvorix.framework.json.JsonArray;
import nl.obvorix.framework.json.JsonField;
import nl.obvorix.framework.json.JsonMapper;
import nl.obvorix.framework.lang.IMergable;
import nl.obvorix.framework.lang.MergeField;
import nl.obvorix.framework.lang.Merger;
import nl.obvorix.framework.widget.adapter.AdaptersTest.Row;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(IntranetTestRunner.class)
public class MappingTest {

	public static class Employee implements IJsonObject {
		@JsonField(name = "age", type = JsonField.TYPE_INT, options = JsonField.OPTION_NONE) int age;
		@JsonField(name = "salary", type = JsonField.TYPE_DOUBLE, options = JsonField.OPTION_NONE) double salary;
		/**
		 * A boxed Double declared as TYPE_FLOAT. The assertion allows 0.0001 of error, a margin
		 * that a value passed through a float would still meet.
		 */
		@JsonField(name = "height", type = JsonField.TYPE_FLOAT, options = JsonField.OPTION_NONE) Double height;
		@JsonField(name = "name", type = JsonField.TYPE_STRING, options = JsonField.OPTION_NONE) String name;
		@JsonField(name = "manager", type = JsonField.TYPE_BOOL, options = JsonField.OPTION_NONE) boolean manager;
		/**
		 * 12345678901 exceeds the int range, so this field shows that TYPE_LONG keeps the full
		 * 64-bit value.
		 */
		@JsonField(name = "badge", type = JsonField.TYPE_LONG, options = JsonField.OPTION_NONE) long badge;
		/**
		 * With OPTION_USE_CALLBACK the test expects the value to go through
		 * setJsonFieldDataCallback rather than straight into the field, hence the "callback:"
		 * prefix on photo.
		 */
		@JsonField(name = "photo", type = JsonField.TYPE_STRING, options = JsonField.OPTION_USE_CALLBACK) String photo;
		/**
		 * The JSON's team holds one member whose own team is an empty array. The test expects that
		 * to become an empty list, not null.
		 */
		@JsonArray(name = "team", clazz = Employee.class, options = JsonField.OPTION_NONE) List<Employee> team;
		/**
		 * Has no annotation, so the mapper never fills it. It records the order in which the start
		 * and end hooks are called.
		 */
		final List<String> steps = new ArrayList<String>();

		public void startParsingJson() {
			steps.add("start");
		}

		public void setJsonFieldDataCallback(JSONObject data, String fieldName, int type) {
			photo = "callback:" + data.optString(fieldName);
		}

		/**
		 * Empty because no array field uses the callback option.
		 */
		public void setJsonArrayDataCallback(JSONObject data, String fieldName, Class<?> clazz) {
		}

		public void endParsingJson() {
			steps.add("end");
		}
	}

	public static class Profile implements IMergable {
		/**
		 * Only name is marked, so merging copies name from the source and leaves the target's own
		 * note alone.
		 */
		@MergeField String name;
		String note;
	}

	@Test
	public void jsonFieldsOfEachTypeArraysAndCallbacksAreFilled() throws Exception {
		JSONObject json = new JSONObject("{\"age\": 41, \"salary\": 3500.5, \"height\": 1.8, \"name\": \"Anna\", \"manager\": true,"
				+ " \"badge\": 12345678901, \"photo\": \"anna.png\", \"team\": [{\"name\": \"Bram\", \"age\": 30, \"team\": []}]}");
		Employee anna = JsonMapper.fillModel(new Employee(), json);
		assertEquals(41, anna.age);
		assertEquals(3500.5, anna.salary, 0);
		assertEquals(1.8, anna.height, 0.0001);
		assertEquals("Anna", anna.name);
		assertTrue(anna.manager);
		assertEquals(12345678901L, anna.badge);
		assertEquals("callback:anna.png", anna.photo);
		assertEquals(List.of("start", "end"), anna.steps);
		assertEquals("Bram", anna.team.get(0).name);
		assertEquals(30, anna.team.get(0).age);
		assertTrue(anna.team.get(0).team.isEmpty());

		Profile to = new Profile();
		to.note = "mine";
		Profile from = new Profile();
		from.name = "Anna";
		from.note = "theirs";
		assertSame(to, Merger.merge(to, from));
		assertEquals("Anna", to.name);
		assertEquals("mine", to.note);
	}

	public static class Question extends Activity {
		@MapTo(R.id.dialogQuestion_msg) TextView message;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// All three Question classes inflate this one layout, so it must hold every id that
			// any of them maps.
			setContentView(R.layout.dialog_download);
		}
	}

	/**
	 * Lets mapping include the fields declared up to Question. PlainQuestion, which lacks this
	 * annotation, shows that otherwise only the subclass's own fields are filled.
	 */
	@MapTillParent(Question.class)
	public static class DownloadQuestion extends Question {
		@MapTo(R.id.dialogQuestion_download) Button download;
	}

	public static class PlainQuestion extends Question {
		@MapTo(R.id.dialogQuestion_title) TextView title;
	}

	public static class LoginForm extends LinearLayout {
		@MapTo(R.id.dialogLogin_username) EditText username;

		public LoginForm(Context context) {
			super(context);
			LayoutInflater.from(context).inflate(R.layout.dialog_login, this, true);
			// Runs after the inflate into this, because the children must exist before their ids
			// can be found.
			ViewMapper.populate(this);
		}
	}

	public static class Pane extends Fragment {
		@MapTo(R.id.dialogQuestion_cancel) Button cancel;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.dialog_wifi, container, false);
			// The two-argument form searches the given view. This is needed because the fragment's
			// getView stays null until onCreateView returns.
			ViewMapper.populate(this, view);
			return view;
		}
	}

	@Test
	public void mapToFieldsAreFilledUpToTheirParentAndAMissingIdFailsLoudly() {
		DownloadQuestion activity = Robolectric.buildActivity(DownloadQuestion.class).setup().get();
		ViewMapper.populate(activity);
		assertSame(activity.findViewById(R.id.dialogQuestion_download), activity.download);
		assertSame(activity.findViewById(R.id.dialogQuestion_msg), activity.message);

		PlainQuestion plain = Robolectric.buildActivity(PlainQuestion.class).setup().get();
		ViewMapper.populate(plain);
		assertSame(plain.findViewById(R.id.dialogQuestion_title), plain.title);
		// message is declared in Question, and PlainQuestion has no @MapTillParent, so it stays
		// null.
		assertNull(plain.message);

		Context context = RuntimeEnvironment.getApplication();
		LoginForm form = new LoginForm(context);
		assertSame(form.findViewById(R.id.dialogLogin_username), form.username);

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Pane pane = new Pane();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commit();
		// Runs the committed transaction now, so onCreateView has populated the pane before the
		// assertion.
		host.getSupportFragmentManager().executePendingTransactions();
		assertSame(pane.getView().findViewById(R.id.dialogQuestion_cancel), pane.cancel);

		View rowView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
		// The test expects Row's constructor alone to fill its text field from the row view.
		assertSame(rowView.findViewById(android.R.id.text1), new Row(rowView).text);

		try {
			// A dialog with no content view holds none of the ids. The exception message is
			// expected to name the numeric id that could not be found.
			ViewMapper.populate(new Dialog(plain) {
				@MapTo(R.id.dialogQuestion_title) TextView missing;
			});
			fail();
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage().contains(String.valueOf(R.id.dialogQuestion_title)));
		}
		try {
			// Without setup the activity's onCreate never ran, and populate is expected to reject
			// it with IllegalArgumentException.
			ViewMapper.populate(Robolectric.buildActivity(PlainQuestion.class).get());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
