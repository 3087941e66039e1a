/*
 * Replacement for the Flickr API, which can't be reached from here: an HTTPS server on
 * 127.0.0.1:443 for api.flickr.com, flickr.com and live.staticflickr.com (the test JVM's hosts
 * file and trust store point those names at it). It keeps its API keys, photos and galleries from
 * flickr.properties, issues frobs and tokens, checks signatures, answers REST calls in JSON
 * wrapped as jsonFlickrApi(...), stores uploads and serves the photos' images.
 */
package flickr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrServer {

	public static final String IMAGE_HOST = "https://live.staticflickr.com/65535/";

	/** One photo: its data, and the bytes of an uploaded one. */
	public static class Photo {
		public String id, title, tags, owner, colour;
		public long uploaded;
		public byte[] upload;

		String secret() {
			return md5(id).substring(0, 10);
		}
	}

	private final Map<String, String> secrets = new HashMap<>();
	private final Map<String, Photo> photos = new LinkedHashMap<>();
	private final Map<String, List<String>> galleries = new HashMap<>();
	/** frob -> api key; authorized frobs move to authorizedFrobs */
	private final Map<String, String> frobs = new HashMap<>();
	private final Map<String, String> authorizedFrobs = new HashMap<>();
	/** token -> api key */
	private final Map<String, String> tokens = new HashMap<>();
	private final HttpsServer server;
	private long nextPhotoId = 9000;

	public FlickrServer() throws Exception {
		Properties data = new Properties();
		try (InputStream in = FlickrServer.class.getResourceAsStream("flickr.properties")) {
			data.load(in);
		}
		for (String name : data.stringPropertyNames()) {
			String value = data.getProperty(name);
			if (name.startsWith("key.")) {
				secrets.put(name.substring(4), value);
			} else if (name.startsWith("photo.")) {
				String[] fields = value.split("\\|");
				Photo photo = new Photo();
				photo.id = name.substring(6);
				photo.title = fields[0];
				photo.tags = fields[1];
				photo.owner = fields[2];
				photo.uploaded = Long.parseLong(fields[3]);
				photo.colour = fields[4];
				photos.put(photo.id, photo);
			} else if (name.startsWith("gallery.")) {
				galleries.put(name.substring(8), Arrays.asList(value.split(",")));
			}
		}

		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("flickr.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Photo getPhoto(String id) {
		return photos.get(id);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, Object> params = parameters(exchange);
			if (path.startsWith("/services/rest")) {
				send(exchange, "application/json", ("jsonFlickrApi(" + rest(params) + ")").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/services/upload")) {
				send(exchange, "text/xml", upload(params).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/services/auth")) {
				String error = authorize(params);
				send(exchange, "text/html", ("<html><body>" + (error == null ? "You gave the application access." : error)
						+ "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				image(exchange, path.substring(path.lastIndexOf('/') + 1));
			}
		} catch (Exception e) {
			send(exchange, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private synchronized String rest(Map<String, Object> params) throws JSONException {
		String error = checkKey(params);
		String method = String.valueOf(params.get("method"));
		if (error != null) {
			return failure(100, error);
		}
		JSONObject answer = new JSONObject();
		switch (method) {
			case "flickr.auth.getFrob": {
				// A missing api_sig is answered with code 96 here as well, whereas Flickr answers
				// 97 for a missing signature and 96 only for a wrong one.
				if ((error = checkSignature(params, true)) != null) {
					return failure(96, error);
				}
				String frob = UUID.randomUUID().toString().replace("-", "");
				frobs.put(frob, (String) params.get("api_key"));
				answer.put("frob", new JSONObject().put("_content", frob));
				break;
			}
			case "flickr.auth.getToken": {
				if ((error = checkSignature(params, true)) != null) {
					return failure(96, error);
				}
				String frob = (String) params.get("frob");
				if (!params.get("api_key").equals(authorizedFrobs.remove(frob))) {
					return failure(108, "Invalid frob");
				}
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, (String) params.get("api_key"));
				// Always reports delete permission, whatever perms were asked for.
				answer.put("auth", new JSONObject().put("token", new JSONObject().put("_content", token))
						.put("perms", new JSONObject().put("_content", "delete")));
				break;
			}
			case "flickr.photos.search":
				answer.put("photos", page(params, newestFirst().stream().filter(photo -> matches(photo, params)).toList()));
				break;
			case "flickr.photos.getRecent":
				answer.put("photos", page(params, newestFirst()));
				break;
			case "flickr.galleries.getPhotos": {
				List<String> ids = galleries.get(String.valueOf(params.get("gallery_id")));
				if (ids == null) {
					return failure(1, "Gallery not found");
				}
				answer.put("photos", page(params, ids.stream().map(photos::get).toList()));
				break;
			}
			default:
				return failure(112, "Method \"" + method + "\" not found");
		}
		return answer.put("stat", "ok").toString();
	}

	private List<Photo> newestFirst() {
		return photos.values().stream().sorted(Comparator.comparingLong((Photo photo) -> photo.uploaded).reversed()).toList();
	}

	private synchronized String upload(Map<String, Object> params) {
		String error = checkKey(params);
		if (error == null) {
			error = checkSignature(params, true);
		}
		if (error == null && !tokens.containsKey(params.get("auth_token"))) {
			error = "Invalid auth token";
		}
		if (error == null && !(params.get("photo") instanceof byte[])) {
			error = "No photo specified";
		}
		if (error != null) {
			// Every upload error comes back with code 98. Flickr keeps 98 for a failed login or
			// token and uses other codes for a missing photo (2), a bad key (100) or a bad or
			// missing signature (96, 97).
			return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n\t<err code=\"98\" msg=\"" + error + "\" />\n</rsp>";
		}
		Photo photo = new Photo();
		photo.id = String.valueOf(nextPhotoId++);
		photo.title = params.containsKey("title") ? (String) params.get("title") : "";
		photo.tags = params.containsKey("tags") ? ((String) params.get("tags")).replace(' ', ',') : "";
		photo.owner = "uploader";
		photo.uploaded = System.currentTimeMillis() / 1000;
		photo.upload = (byte[]) params.get("photo");
		photos.put(photo.id, photo);
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<photoid>" + photo.id + "</photoid>\n</rsp>";
	}

	private synchronized String authorize(Map<String, Object> params) {
		String error = checkKey(params);
		if (error == null) {
			error = checkSignature(params, true);
		}
		// Grants access as soon as the frob is valid, with no sign-in and no choice of
		// permissions. Flickr makes the user log in and approve the access.
		if (error == null && !params.get("api_key").equals(frobs.remove(params.get("frob")))) {
			error = "Invalid frob";
		}
		if (error == null) {
			authorizedFrobs.put((String) params.get("frob"), (String) params.get("api_key"));
		}
		return error;
	}

	private String checkKey(Map<String, Object> params) {
		return secrets.containsKey(params.get("api_key")) ? null : "Invalid API Key (Key not found)";
	}

	/**
	 * The MD5 of the secret followed by every text parameter but api_sig, sorted by name.
	 */
	private String checkSignature(Map<String, Object> params, boolean required) {
		Object given = params.get("api_sig");
		if (given == null) {
			return required ? "Missing signature" : null;
		}
		StringBuilder signed = new StringBuilder(secrets.get(params.get("api_key")));
		for (Map.Entry<String, Object> param : new TreeMap<>(params).entrySet()) {
			if (!param.getKey().equals("api_sig") && param.getValue() instanceof String) {
				signed.append(param.getKey()).append(param.getValue());
			}
		}
		return md5(signed.toString()).equals(given) ? null : "Invalid signature";
	}

	private static boolean matches(Photo photo, Map<String, Object> params) {
		Object text = params.get("text");
		// Text is matched against title and tags only, while Flickr's text search also covers
		// descriptions.
		if (text != null && !(photo.title + " " + photo.tags).toLowerCase(Locale.ENGLISH).contains(((String) text).toLowerCase(Locale.ENGLISH))) {
			return false;
		}
		Object tags = params.get("tags");
		// Any one listed tag is enough, and tag_mode is ignored, so Flickr's tag_mode=all has no
		// effect here.
		if (tags != null) {
			List<String> photoTags = Arrays.asList(photo.tags.split(","));
			return Arrays.stream(((String) tags).split(",")).anyMatch(tag -> photoTags.contains(tag.trim()));
		}
		return true;
	}

	private static JSONObject page(Map<String, Object> params, List<Photo> found) throws JSONException {
		// per_page is not capped here, while Flickr limits it to 500.
		int perPage = params.containsKey("per_page") ? Integer.parseInt((String) params.get("per_page")) : 100;
		int page = params.containsKey("page") ? Integer.parseInt((String) params.get("page")) : 1;
		List<String> extras = Arrays.asList(String.valueOf(params.get("extras")).split(","));
		JSONArray list = new JSONArray();
		for (Photo photo : found.subList(Math.min(found.size(), (page - 1) * perPage), Math.min(found.size(), page * perPage))) {
			JSONObject record = new JSONObject().put("id", photo.id).put("owner", photo.owner).put("secret", photo.secret())
					.put("server", "65535").put("title", photo.title).put("ispublic", 1).put("isfriend", 0).put("isfamily", 0);
			if (extras.contains("url_sq")) {
				record.put("url_sq", IMAGE_HOST + photo.id + "_" + photo.secret() + "_s.png");
			}
			if (extras.contains("url_m")) {
				record.put("url_m", IMAGE_HOST + photo.id + "_" + photo.secret() + "_m.png");
			}
			list.put(record);
		}
		return new JSONObject().put("page", page).put("pages", (found.size() + perPage - 1) / perPage)
				.put("perpage", perPage).put("total", found.size()).put("photo", list);
	}

	private static String failure(int code, String message) throws JSONException {
		return new JSONObject().put("stat", "fail").put("code", code).put("message", message).toString();
	}

	/** A photo's image: the uploaded bytes, or a picture in the photo's colour; 75 or 240 wide. */
	private void image(HttpExchange exchange, String file) throws IOException {
		String[] parts = file.replace(".png", "").split("_");
		Photo photo = parts.length == 3 ? getPhoto(parts[0]) : null;
		if (photo == null || !photo.secret().equals(parts[1])) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		if (photo.upload != null) {
			send(exchange, "image/png", photo.upload);
			return;
		}
		boolean small = parts[2].equals("s");
		BufferedImage image = new BufferedImage(small ? 75 : 240, small ? 75 : 180, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(new Color(Integer.parseInt(photo.colour, 16)));
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, "image/png", png.toByteArray());
	}

	/** The query's parameters, and those of a multipart/form-data body (files as bytes). */
	private static Map<String, Object> parameters(HttpExchange exchange) throws IOException {
		Map<String, Object> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type != null && type.startsWith("multipart/form-data")) {
			byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]*).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, boundary, 0);
			while (start >= 0) {
				int headersStart = start + boundary.length + 2;
				int next = indexOf(body, boundary, headersStart);
				if (next < 0) {
					break;
				}
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
				String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
				String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
				params.put(name, headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
				start = next;
			}
		}
		return params;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
