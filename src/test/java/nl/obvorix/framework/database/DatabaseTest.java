/*
 * Defines a small library schema (authors, books with an author relation, and a visit prediction)
 * on a Database subclass and checks the database layer end to end against it. Each test opens a
 * fresh LibraryDb and takes its factories by the index they were added in initTables. Database
 * work runs inside Background.run, since direct calls are refused. Tests cover table DDL, saving
 * and reading every column type, the object cache, relation filling, deletes and clearing, change
 * listeners with held notifications, and prediction counting and querying. Database debug mode is
 * switched through a static field of Application and is switched off again after each test.
 */
package nl.obvorix.framework.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.framework.Background;
import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.database.meta.DbField;
import nl.obvorix.framework.database.meta.DbRelation;
import nl.obvorix.framework.prediction.MostPopulairPredictionResult;
import nl.obvorix.framework.prediction.Prediction;
import nl.obvorix.framework.prediction.PredictionCondition;
import nl.obvorix.framework.prediction.PredictionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(IntranetTestRunner.class)
public class DatabaseTest {

	public static class Author extends Model {
		@DbField(name = "name", type = DbField.TYPE_VARCHAR, options = DbField.OPTION_NONE, defaultValue = DbField.DEFAULT_NULL)
		String name;
	}

	/**
	 * Book has one field per DbField type, so a round trip through book() and getById checks each
	 * column type's conversion.
	 */
	public static class Book extends Model {
		@DbField(name = "title", type = DbField.TYPE_VARCHAR, options = DbField.OPTION_NONE, defaultValue = DbField.DEFAULT_NOT_NULL)
		String title;
		@DbField(name = "summary", type = DbField.TYPE_TEXT, options = DbField.OPTION_NONE, defaultValue = DbField.DEFAULT_NULL)
		String summary;
		@DbField(name = "pages", type = DbField.TYPE_INT, options = DbField.OPTION_NONE, defaultValue = "0")
		int pages;
		@DbField(name = "price", type = DbField.TYPE_DOUBLE, options = DbField.OPTION_NONE, defaultValue = DbField.DEFAULT_NULL)
		double price;
		@DbField(name = "rating", type = DbField.TYPE_FLOAT, options = DbField.OPTION_NONE, defaultValue = DbField.DEFAULT_NULL)
		float rating;
		@DbField(name = "available", type = DbField.TYPE_BOOL, options = DbField.OPTION_NONE, defaultValue = DbField.DEFAULT_NULL)
		boolean available;
		@DbField(name = "isbn", type = DbField.TYPE_LONG, options = DbField.OPTION_NONE, defaultValue = DbField.DEFAULT_NULL)
		long isbn;
		/**
		 * The tests never assign this field; the first test expects saving a book to fill it from
		 * its saved author's id, and it stays 0 for a book without an author.
		 */
		@DbField(name = "authorId", type = DbField.TYPE_INT, options = DbField.OPTION_NONE, defaultValue = "0")
		int authorId;
		/**
		 * factory = 0 points at the factory at index 0 of initTables, which is AuthorFactory, so
		 * changing the order there breaks this relation.
		 */
		@DbRelation(relationField = "authorId", factory = 0)
		Author author;
	}

	static class AuthorFactory extends Factory<Author> {
		AuthorFactory(Database db) {
			super("author", new Author(), db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	static class BookFactory extends Factory<Book> {
		BookFactory(Database db) {
			super("book", new Book(), db);
		}

		/**
		 * Loads all books, then looks up the relation declared on authorId and fills author on
		 * each; a book whose authorId matches no author is left with a null author, as the second
		 * book in the first test shows.
		 */
		List<Book> getAllWithAuthors() {
			List<Book> books = getAll();
			fillDbRelations(books, findDbRelationField("authorId"));
			return books;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Counts how often a page was visited at an hour. */
	static class VisitPrediction extends Prediction {
		VisitPrediction(Database db) {
			super("visits", db);
		}

		/**
		 * Builds a row whose keys match getPredictionStructure and hands it to learn, so repeated
		 * calls for the same page and hour add to the same combination.
		 */
		void visited(String page, int hour) {
			ContentValues values = new ContentValues();
			values.put("page", page);
			values.put("hour", hour);
			learn(values);
		}

		@Override
		public Map<String, DATA_TYPES> getPredictionStructure() {
			Map<String, DATA_TYPES> structure = new HashMap<String, DATA_TYPES>();
			structure.put("page", DATA_TYPES.STRING);
			structure.put("hour", DATA_TYPES.INT);
			return structure;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	static class LibraryDb extends Database {
		LibraryDb(Context context) {
			super("library", 1, context);
		}

		/**
		 * The order of the add calls fixes the indices that getFactory and DbRelation.factory use:
		 * 0 author, 1 book, 2 visits.
		 */
		@Override
		public void initTables(List<IFactory> factories) {
			factories.add(new AuthorFactory(this));
			factories.add(new BookFactory(this));
			factories.add(new VisitPrediction(this));
		}
	}

	private LibraryDb db;
	private AuthorFactory authors;
	private BookFactory books;

	@Before
	public void openDatabase() {
		db = new LibraryDb(Application.getContext());
		// getFactory is generic, so the type of the target field decides the cast; a wrong index
		// here fails with a ClassCastException.
		authors = db.getFactory(0);
		books = db.getFactory(1);
	}

	private static void setDatabaseDebugMode(boolean enabled) throws Exception {
		// The flag is set through reflection; passing null as the target works because the field
		// is static.
		Field debug = Application.class.getDeclaredField("DEBUG_MODE_DATABASE_ENABLED");
		debug.setAccessible(true);
		debug.set(null, enabled);
	}

	@After
	public void databaseDebugOff() throws Exception {
		setDatabaseDebugMode(false);
	}

	/**
	 * Fills every column with a value other than its default, so a read back that lost a column
	 * would show up; the author is only linked here, not saved.
	 */
	private Book book(String title, Author author) {
		Book book = new Book();
		book.title = title;
		book.summary = "About " + title;
		book.pages = 321;
		book.price = 19.95;
		book.rating = 4.5f;
		book.available = true;
		book.isbn = 9789000000001L;
		book.author = author;
		return book;
	}

	@Test
	public void aFactorySavesReadsAndDeletesItsModels() throws Exception {
		// The statement must start with the autoincrement id column and then title, the first
		// declared field; NOT NULL comes from DEFAULT_NOT_NULL and "default '0'" from the pages
		// default value.
		assertTrue(books.getCreateTableStatement().startsWith("CREATE TABLE \"book\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \"title\" VARCHAR(255)   NOT NULL,"));
		assertTrue(books.getCreateTableStatement().contains("\"price\" DOUBLE"));
		assertTrue(books.getCreateTableStatement().contains("\"pages\" INTEGER   default '0'"));

		Author anna = new Author();
		anna.name = "Anna";
		Book first = book("First", anna);
		Book second = book("Second", null);
		// The author is saved first so it has an id when the first book is saved. The second save
		// of the same book updates its row, which is why the ids end at 1 and 2 rather than 3.
		Background.run(() -> {
			authors.save(anna);
			books.save(first);
			books.save(second);
			second.title = "Second, revised";
			books.save(second);
			return null;
		});
		assertEquals(1, first.getId());
		assertEquals(2, second.getId());

		// Emptying the caches makes the next getById read from the table, hence a new instance; a
		// second getById in a row is answered from the cache with the same instance.
		Application.getObjectCacheManager().clearAllCaches();
		Book read = Background.run(() -> books.getById(1));
		assertNotSame(first, read);
		assertEquals("First", read.title);
		assertEquals("About First", read.summary);
		assertEquals(321, read.pages);
		assertEquals(19.95, read.price, 0);
		assertEquals(4.5f, read.rating, 0);
		assertTrue(read.available);
		assertEquals(9789000000001L, read.isbn);
		assertEquals(anna.getId(), read.authorId);
		assertSame(read, Background.run(() -> books.getById(1)));

		// getByIds takes an Integer array; id 2 must show the revised title from the update.
		assertEquals("Second, revised", Background.run(() -> books.getByIds(new Integer[] { 2 })).get(0).title);
		assertEquals(2, Background.run(() -> books.getAll()).size());
		assertTrue(Background.run(() -> books.getRandomRecord()).getId() > 0);

		// The books come back in id order here, so index 0 is the book with the saved author and
		// index 1 the one without.
		List<Book> withAuthors = Background.run(() -> books.getAllWithAuthors());
		assertEquals("Anna", withAuthors.get(0).author.name);
		assertNull(withAuthors.get(1).author);

		assertTrue(Background.run(() -> books.delete(read)));
		assertNull(Background.run(() -> books.getById(1)));
		// A model that was never saved has no row, so delete reports false rather than throwing.
		assertFalse(Background.run(() -> books.delete(new Book())));
		assertTrue(Background.run(() -> books.deleteAll()));
		assertTrue(Background.run(() -> books.getAll()).isEmpty());

		// a cleared database starts its ids over, and the old models are gone from the cache
		Book one = book("One", null);
		Book two = book("Two", null);
		Background.run(() -> {
			db.clearDatabase();
			books.save(one);
			books.save(two);
			return null;
		});
		// The second book gets id 2 only because clearDatabase reset the id sequence after ids 1
		// and 2 were already used.
		assertEquals(2, two.getId());
		assertEquals(List.of(one, two), Background.run(() -> books.getAll()));
	}

	@Test
	public void aQueryWithoutColumnsReadsThemAllAlsoWithALimit() throws Exception {
		// Debug mode is on so the query logging path also runs for a query with null columns.
		setDatabaseDebugMode(true);
		Background.run(() -> {
			books.save(book("First", null));
			return null;
		});
		// Runs the same query once without a limit and once with limit "1"; both must return every
		// column so that title can be found by name.
		for (String limit : new String[] { null, "1" }) {
			assertEquals("First", Background.run(() -> {
				Cursor c = db.query("book", null, null, null, null, null, limit);
				c.moveToFirst();
				String title = c.getString(c.getColumnIndexOrThrow("title"));
				c.close();
				return title;
			}));
		}
	}

	@Test
	public void theDatabaseRefusesTheUiThread() {
		try {
			// Called outside Background.run, the factory must throw IllegalStateException.
			books.getAll();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void listenersHearChangesAndHeldNotificationsComeOnceEach() throws Exception {
		final List<Integer> heard = new ArrayList<Integer>();
		AbstractDatabaseDataChangeListener listener = new AbstractDatabaseDataChangeListener() {
			@Override
			public void notify(int type) {
				heard.add(type);
			}
		};
		// Listeners are registered statically and keyed by table name, so this one is removed in
		// finally to keep it from hearing other tests.
		Database.addDatabaseDataChangeListener("book", listener);
		try {
			Book book = book("Heard", null);
			Background.run(() -> {
				books.save(book);
				books.save(book);
				books.delete(book);
				return null;
			});
			// Type 1 follows each save, insert or update alike, and type 2 follows the delete.
			assertEquals(List.of(1, 1, 2), heard);

			heard.clear();
			// While notifications are held nothing is delivered; on release each type that
			// occurred is delivered once, so two saves and a deleteAll give 1 and 2.
			db.holdNotifications();
			Background.run(() -> {
				books.save(book("One", null));
				books.save(book("Two", null));
				books.deleteAll();
				return null;
			});
			assertTrue(heard.isEmpty());
			db.releaseNotifications();
			assertEquals(List.of(1, 2), heard);

			heard.clear();
			Background.run(() -> {
				db.clearDatabase();
				return null;
			});
			// clearDatabase yields type 3 twice for this listener.
			assertEquals(List.of(3, 3), heard);
		} finally {
			Database.removeDatabaseDataChangeListener("book", listener);
		}
	}

	@Test
	public void aPredictionLearnsCombinationsRanksValuesAndHandsQueriesToAStrategy() throws Exception {
		// database debug mode logs each query, also one without selection args
		setDatabaseDebugMode(true);
		VisitPrediction visits = db.getFactory(2);
		// Learns news at hour 9 three times, agenda at 9 once and it's me at 17 twice; the
		// apostrophe in it's me checks that a value with a quote is stored and matched.
		List<MostPopulairPredictionResult<?>> ranked = Background.run(() -> {
			visits.visited("news", 9);
			visits.visited("news", 9);
			visits.visited("news", 9);
			visits.visited("agenda", 9);
			visits.visited("it's me", 17);
			visits.visited("it's me", 17);
			return visits.getMostPopulair("page", List.<Object>of("agenda", "it's me", "news", "unknown"));
		});
		// unknown was never learned, so only three candidates are ranked. Percentages are relative
		// to the top count: news 3 of 3 gives 1, it's me 2 of 3 gives about 0.667, and agenda has
		// count 1.
		assertEquals(3, ranked.size());
		assertEquals("news", ranked.get(0).getResultColumnValue());
		assertEquals(3, ranked.get(0).getCount());
		assertEquals(1f, ranked.get(0).getPercentage(), 0.001);
		assertEquals("it's me", ranked.get(1).getResultColumnValue());
		assertEquals(2f / 3f, ranked.get(1).getPercentage(), 0.001);
		assertEquals(1, ranked.get(2).getCount());

		// a strategy that picks the most visited page under the conditions
		List<PredictionCondition<?>> at9 = new ArrayList<PredictionCondition<?>>();
		// Together the conditions select hour 9 and a page other than news, which leaves only
		// agenda.
		at9.add(new PredictionCondition<Integer>("hour", PredictionCondition.COMPARATOR.EQUAL, 9));
		at9.add(new PredictionCondition<String>("page", PredictionCondition.COMPARATOR.NOT_EQUAL, "news"));
		// query hands the result column and the conditions to the strategy; this one joins each
		// condition's SQL with AND, so at9 gives the hour test AND the page test, and keeps the
		// row with the highest count.
		PredictionResult result = Background.run(() -> visits.query((column, conditions) -> {
			StringBuilder where = new StringBuilder();
			for (PredictionCondition<?> condition : conditions) {
				where.append(where.length() == 0 ? "" : " AND ").append(condition.getCondition());
			}
			android.database.Cursor c = db.rawQuery("SELECT " + column + " FROM visits WHERE " + where + " ORDER BY count DESC LIMIT 1");
			c.moveToFirst();
			PredictionResult predicted = new PredictionResult();
			predicted.addResult(column, c.getString(0));
			c.close();
			return predicted;
		}, "page", at9));
		assertEquals("agenda", result.getValue("page"));
	}
}
