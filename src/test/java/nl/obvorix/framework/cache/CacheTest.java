/*
 * Tests the cache layers. FileManager stores files in named folders on external storage and, past
 * a byte limit, deletes the least recently modified files. MemCacheManager evicts least recently
 * used entries by count or by bytes. The lazy cache loads image rows from memory, then disk, then
 * the network through a local HTTP server, and calls a listener when a load completes.
 * ObjectCacheManager keeps a separate cache per class, keyed by cache id. Storage is marked
 * mounted before each test.
 */
package nl.obvorix.framework.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import nl.obvorix.espria.intranet.AppFixture;
import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.framework.LocalServer;
import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.cache.lazy.ILazyLoadListener;
import nl.obvorix.framework.cache.lazy.ILazyObjectContainer;
import nl.obvorix.framework.cache.lazy.ImageLazyObject;
import nl.obvorix.framework.cache.lazy.LazyObject;
import nl.obvorix.framework.cache.object.ICachable;
import nl.obvorix.framework.cache.object.ObjectCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(IntranetTestRunner.class)
public class CacheTest {

	@Before
	public void mountStorage() {
		// Marks external storage as mounted so that FileManager can write in each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static byte[] bytes(int size, int value) {
		byte[] bytes = new byte[size];
		java.util.Arrays.fill(bytes, (byte) value);
		return bytes;
	}

	@Test
	public void theFileCacheWritesReadsAndClears() throws Exception {
		FileManager files = new FileManager("notes");
		assertTrue(files.write("a", bytes(10, 1), false));
		// Without the overwrite flag, an existing name is left unchanged and write returns false.
		assertFalse(files.write("a", bytes(10, 2), false));
		assertTrue(files.has("a"));
		assertArrayEquals(bytes(10, 1), files.read("a"));
		assertTrue(files.write("a", bytes(5, 3), true));
		assertArrayEquals(bytes(5, 3), files.read("a"));
		FileInputStream in = files.getFileInputStream("a");
		assertEquals(3, in.read());
		in.close();

		assertTrue(files.clear("a"));
		assertFalse(files.has("a"));
		files.write("b", bytes(1, 1), false);
		assertTrue(files.clearAll());
		assertFalse(files.has("b"));
	}

	@Test
	public void pastItsLimitTheFileCacheDeletesTheLeastRecentlyModifiedFirst() {
		// The limit is 1000 bytes: a and b together take 800.
		FileManager files = new FileManager("limited", 1000);
		files.write("a", bytes(400, 1), true);
		files.write("b", bytes(400, 2), true);
		long now = System.currentTimeMillis();
		files.getFile("a").setLastModified(now - 20000);
		files.getFile("b").setLastModified(now - 10000);
		// The read refreshes a's modification time, so b becomes the oldest file. Adding c (1200
		// bytes in total) then deletes b, leaving 800 bytes, and d raises it to 810.
		files.read("a"); // a read counts as use
		files.write("c", bytes(400, 3), true);
		files.write("d", bytes(10, 4), true);
		assertFalse(files.has("b"));
		assertTrue(files.has("a") && files.has("c") && files.has("d"));

		// the limit also holds for what an earlier run left in the folder
		files.getFile("c").setLastModified(now - 30000);
		// Now a, c, d and e add up to 1010 bytes, and c has been made the oldest. The manager
		// opened next on the same folder must not still hold c once it has written f.
		files.write("e", bytes(200, 5), true);
		FileManager restarted = new FileManager("limited", 1000);
		restarted.write("f", bytes(10, 6), true);
		assertFalse(restarted.has("c"));
		assertTrue(restarted.has("a") && restarted.has("e"));
	}

	@Test
	public void theMemoryCacheEvictsTheLeastRecentlyUsedPastItsCountOrBytes() {
		MemCacheManager byCount = new MemCacheManager(2);
		byCount.add("a", "A", 1);
		byCount.add("b", "B", 1);
		// Adding an existing key is refused and returns false; the get that follows marks a as
		// recently used, so adding c evicts b.
		assertFalse(byCount.add("b", "B2", 1));
		assertEquals("A", byCount.get("a"));
		byCount.add("c", "C", 1);
		assertNull(byCount.get("b"));
		assertEquals("A", byCount.get("a"));
		assertEquals("C", byCount.get("c"));

		// At most 10 entries and 100 bytes: x (60) plus y (50) comes to 110, so x is evicted.
		MemCacheManager byBytes = new MemCacheManager(10, 100);
		byBytes.add("x", "X", 60);
		byBytes.add("y", "Y", 50);
		assertNull(byBytes.get("x"));
		assertEquals("Y", byBytes.get("y"));
		try {
			// A single 200-byte entry can never fit, so it is rejected and y stays in the cache.
			byBytes.add("z", "Z", 200);
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("Y", byBytes.get("y"));
		}
	}

	/** A list row with one image. */
	static class Row implements ILazyObjectContainer {
		final ImageLazyObject image;

		Row(String url) {
			image = new ImageLazyObject(url);
		}

		public void clearLazyObjects() {
			image.clearData();
		}

		/**
		 * The part argument is ignored; the single image is returned for every part.
		 */
		public List<LazyObject<?>> getLazyObjects(String part) {
			List<LazyObject<?>> objects = new ArrayList<LazyObject<?>>();
			objects.add(image);
			return objects;
		}
	}

	@Test
	public void anImageLoadsFromMemoryThenDiskThenTheNetwork() throws Exception {
		// The 4 x 3 size is checked later: the width after the network load and the height after
		// the disk load.
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The server sends the same PNG for every request and records each request, which is how
		// the test checks that only one network load happens.
		LocalServer server = new LocalServer((exchange, body) -> LocalServer.send(exchange, 200, png.toByteArray()));
		String url = server.url("/photo.png");
		final List<ILazyObjectContainer> loaded = new ArrayList<ILazyObjectContainer>();
		ILazyLoadListener listener = loaded::add;

		Row network = new Row(url);
		Application.getLazyCacheManager().loadObject(network, ILazyObjectContainer.LAZY_LOAD_PART_ALL, listener);
		// Loading from the network is asynchronous, so the test polls until the listener has fired
		// once.
		AppFixture.waitFor(() -> loaded.size() == 1);
		assertSame(network, loaded.get(0));
		Drawable drawable = network.image.getData();
		assertEquals(4, drawable.getIntrinsicWidth());
		assertEquals(1, server.requests.size());

		Row memory = new Row(url);
		Application.getLazyCacheManager().loadObject(memory, ILazyObjectContainer.LAZY_LOAD_PART_ALL, listener);
		// A memory hit fills the row at once with the same Drawable instance, without waiting.
		assertSame(drawable, memory.image.getData());

		Application.getLazyCacheManager().clearMemCache();
		Row disk = new Row(url);
		Application.getLazyCacheManager().loadObject(disk, ILazyObjectContainer.LAZY_LOAD_PART_ALL, listener);
		// The disk load calls the listener again, and the request count staying at 1 shows the
		// network was not used.
		AppFixture.waitFor(() -> loaded.size() == 2);
		assertEquals(3, disk.image.getData().getIntrinsicHeight());
		assertEquals(1, server.requests.size());
		server.stop();
	}

	static class Person implements ICachable<String> {
		final String id;

		Person(String id) {
			this.id = id;
		}

		/**
		 * The cache id is the only key; Team shares it through inheritance.
		 */
		public String getCacheId() {
			return id;
		}
	}

	static class Team extends Person {
		Team(String id) {
			super(id);
		}
	}

	@Test
	public void theObjectCacheKeepsOneCachePerClass() {
		ObjectCacheManager<String> caches = Application.getObjectCacheManager();
		Person anna = new Person("1");
		Team sales = new Team("1");
		assertTrue(caches.add(anna));
		assertTrue(caches.add(sales));
		// A second Person with id "1" is refused, while the Team with the same id was accepted
		// because it belongs to another class's cache.
		assertFalse(caches.add(new Person("1")));
		assertSame(anna, caches.get(Person.class, "1"));
		assertSame(sales, caches.get(Team.class, "1"));
		assertTrue(caches.remove(anna));
		// Removing the Person empties only the Person cache; the Team with the same id stays.
		assertNull(caches.get(Person.class, "1"));
		assertNotNull(caches.get(Team.class, "1"));
	}
}
