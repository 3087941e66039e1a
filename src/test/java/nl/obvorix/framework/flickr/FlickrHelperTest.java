/*
 * Drives the static FlickrHelper against a FlickrServer that is started before and stopped after
 * each test. It covers getting a frob, authorizing it by opening the authentication link, trading
 * it for a token, saving and reloading those, and signing requests. It also checks searches,
 * recent and gallery photos with lazily loaded images, authenticated upload, and the error answers
 * for an unknown method and a wrong secret. Helper state is static, so each test inits and clears
 * it first.
 */
package nl.obvorix.framework.flickr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import nl.obvorix.espria.intranet.AppFixture;
import nl.obvorix.espria.intranet.IntranetTestRunner;
import nl.obvorix.framework.Background;
import nl.obvorix.framework.app.Activity;
import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.cache.lazy.ILazyObjectContainer;
import nl.obvorix.framework.util.KeyValuePair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import flickr.FlickrServer;

@RunWith(IntranetTestRunner.class)
public class FlickrHelperTest {

	private static final String API_KEY = "3fc5c8948b27060c";
	private static final String SECRET = "5b7ef52ce8ce6847";
	private static final String GALLERY = "72157621327066283";

	private FlickrServer flickr;

	@Before
	public void start() throws Exception {
		flickr = new FlickrServer();
		Robolectric.buildActivity(Activity.class).setup();
		// init loads any saved frob and token, so clear follows to start each test
		// unauthenticated, even after a test that called save.
		FlickrHelper.init(SECRET, API_KEY);
		FlickrHelper.clear();
	}

	@After
	public void stop() {
		flickr.stop();
	}

	/** What the user's browser shows for the link. */
	private static String open(String link) throws Exception {
		// Opening the link is what authorizes the frob at the server, which authenticate() relies
		// on.
		try (InputStream in = new URL(link).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The order matters: the frob must exist before the link can be built, and it must be
	 * authorized through the link before createNewToken can trade it for a token.
	 */
	private static void authenticate() throws Exception {
		Background.run(() -> {
			FlickrHelper.createNewFrob();
			return null;
		});
		assertTrue(open(FlickrHelper.getAuthenticationLink()).contains("You gave the application access"));
		Background.run(() -> {
			FlickrHelper.createNewToken();
			return null;
		});
	}

	/**
	 * Reads the arguments as key, value pairs, e.g. options("text", "canal") gives {text=canal};
	 * an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> options(String... pairs) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			options.put(pairs[i], pairs[i + 1]);
		}
		return options;
	}

	private static List<String> titles(List<FlickrPhoto> photos) {
		List<String> titles = new ArrayList<String>();
		for (FlickrPhoto photo : photos) {
			titles.add(photo.getTitle());
		}
		return titles;
	}

	@Test
	public void theFrobIsAuthorizedThroughTheLinkAndTradedForAKeptToken() throws Exception {
		authenticate();
		assertTrue(FlickrHelper.isAuthenticated());
		String frob = FlickrHelper.getFrob();
		String token = FlickrHelper.getToken();
		// save stores frob and token, clear empties the helper, and a later init restores both.
		FlickrHelper.save();
		FlickrHelper.clear();
		assertFalse(FlickrHelper.isAuthenticated());
		FlickrHelper.init(SECRET, API_KEY);
		assertEquals(frob, FlickrHelper.getFrob());
		assertEquals(token, FlickrHelper.getToken());
	}

	@Test
	public void aSignatureKeepsItsLeadingZeros() throws Exception {
		// a frob whose link signature starts with a zero digit
		int n = 0;
		String sig;
		do {
			FlickrHelper.setFrob("frob" + ++n);
			// Recomputes the link signature as MD5 over the secret followed by each parameter name
			// and value in name order; %032x pads to 32 hex digits, keeping a leading zero that
			// BigInteger.toString(16) would drop.
			byte[] md5 = MessageDigest.getInstance("MD5").digest((SECRET + "api_key" + API_KEY + "frob" + FlickrHelper.getFrob() + "permsdelete").getBytes(StandardCharsets.UTF_8));
			sig = String.format("%032x", new BigInteger(1, md5));
		} while (sig.charAt(0) != '0');
		String link = FlickrHelper.getAuthenticationLink();
		// The helper must end the link with the same zero-padded digest.
		assertTrue(link.endsWith("&api_sig=" + sig));
		// the replacement checks the signature before it looks the frob up
		assertTrue(open(link).contains("Invalid frob"));
	}

	@Test
	public void searchRecentAndGalleryPhotosWithTheirImages() throws Exception {
		// The extras ask for the small and medium image URLs that the lazy loading at the end
		// uses.
		KeyValuePair<HashMap<String, String>, Vector<FlickrPhoto>> canal = Background.run(() -> FlickrHelper.search(options("text", "canal", "extras", "url_sq,url_m")));
		assertEquals(List.of("Boats on the canal", "Canal houses"), titles(canal.value));
		assertEquals("2", canal.key.get("total"));

		// With one photo per page, page 2 holds the second of two matches, so pages is 2.
		KeyValuePair<HashMap<String, String>, Vector<FlickrPhoto>> flowers = Background.run(() -> FlickrHelper.search(options("tags", "flowers", "per_page", "1", "page", "2", "extras", "url_sq,url_m")));
		assertEquals(List.of("Tulip fields"), titles(flowers.value));
		assertEquals("2", flowers.key.get("pages"));

		Vector<FlickrPhoto> recent = Background.run(() -> FlickrHelper.getResentPhotos("url_sq,url_m")).value;
		assertEquals("Spring in the park", recent.get(0).getTitle());
		assertEquals("Harbour at dawn", recent.get(4).getTitle());

		List<FlickrPhoto> gallery = Background.run(() -> FlickrHelper.getGalleryPhotos(GALLERY));
		assertEquals(List.of("Tulip fields", "Boats on the canal"), titles(gallery));

		FlickrPhoto photo = gallery.get(0);
		final List<ILazyObjectContainer> loaded = new ArrayList<ILazyObjectContainer>();
		// Loading all parts calls back once per image, small and medium, so the wait is for two
		// calls; the widths 75 and 240 are what the test expects of the served images.
		Application.getLazyCacheManager().loadObject(photo, ILazyObjectContainer.LAZY_LOAD_PART_ALL, loaded::add);
		AppFixture.waitFor(() -> loaded.size() == 2);
		assertEquals(75, photo.getSmallImage().getIntrinsicWidth());
		assertEquals(240, photo.getMediumImage().getIntrinsicWidth());
	}

	@Test
	public void anUploadIsStoredAndAnsweredWithItsPhotoId() throws Exception {
		File file = File.createTempFile("upload", ".png");
		Files.write(file.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		// Without a token the upload is not sent and returns null.
		assertNull(Background.run(() -> FlickrHelper.upload(file, options("title", "No token"))));

		authenticate();
		// The upload answers with the new photo id, which is used to look up what the server
		// stored: the title and the exact file bytes.
		String id = Background.run(() -> FlickrHelper.upload(file, options("title", "My upload", "tags", "mine")));
		assertEquals("My upload", flickr.getPhoto(id).title);
		assertArrayEquals(Files.readAllBytes(file.toPath()), flickr.getPhoto(id).upload);
		assertEquals("My upload", Background.run(() -> FlickrHelper.search(options("tags", "mine", "extras", "url_sq,url_m"))).value.get(0).getTitle());
	}

	@Test
	public void failuresAreAnsweredTheWayFlickrDoes() throws Exception {
		List<KeyValuePair<String, Object>> unknown = new ArrayList<KeyValuePair<String, Object>>();
		unknown.add(new KeyValuePair<String, Object>("method", "flickr.photos.unknown"));
		JSONObject answer = Background.run(() -> FlickrHelper.makeRequest(unknown, FlickrHelper.REST_ENDPOINT));
		assertEquals("fail", answer.getString("stat"));
		assertEquals(112, answer.getInt("code"));

		// A wrong secret makes every signature invalid; only this test is affected, because
		// start() calls init again.
		FlickrHelper.init("not-the-secret", API_KEY);
		List<KeyValuePair<String, Object>> frob = new ArrayList<KeyValuePair<String, Object>>();
		frob.add(new KeyValuePair<String, Object>("method", "flickr.auth.getFrob"));
		answer = Background.run(() -> FlickrHelper.makeRequestAuth(frob, new ArrayList<KeyValuePair<String, Object>>(), FlickrHelper.REST_ENDPOINT));
		assertEquals(96, answer.getInt("code"));
		assertEquals("Invalid signature", answer.getString("message"));
		Background.run(() -> {
			FlickrHelper.createNewFrob();
			return null;
		});
		// When getting a frob fails, the frob is left as an empty string.
		assertEquals("", FlickrHelper.getFrob());
	}
}
