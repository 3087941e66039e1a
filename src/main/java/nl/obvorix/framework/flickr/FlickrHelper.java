/*
 * Talks to the Flickr REST and upload services through static methods that share one api key,
 * secret, frob, token and response format. Sign-in runs in steps. init stores the key and secret
 * and restores frob and token from shared preferences, createNewFrob fetches a frob,
 * getAuthenticationLink builds the authorization URL for that frob, createNewToken trades the frob
 * for a token, and save persists both. Requests are built as lists of key-value pairs; signed
 * calls sort them, hash them with the secret through getApiSig and append api_sig. JSON answers
 * pass through parseRequestToJson, and photo lists become FlickrPhoto objects in
 * getPhotosFromJson.
 */
package nl.obvorix.framework.flickr;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.net.ConnectionManager;
import nl.obvorix.framework.net.UrlConnector;
import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.KeyValuePairComparableAsc;
import nl.obvorix.framework.util.debug.Debug;
import nl.obvorix.framework.xml.GenericXmlParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrHelper {

	// flickr endpoints
	public static final String REST_ENDPOINT = "https://api.flickr.com/services/rest/";
	public static final String UPLOAD_ENDPOINT = "https://api.flickr.com/services/upload/";
	public static final String AUTH_ENDPOINT = "https://flickr.com/services/auth/";

	/**
	 * Static state shared by every method. After load, frob and token are empty strings when
	 * nothing was saved, and format is the value sent as the format parameter on each request.
	 */
	private static String apiKey;
	private static String secret;
	private static String frob;
	private static String token;
	private static String format = "json";

	private FlickrHelper() {

	}

	/**
	 * Initiates the FlickrHelper
	 * 
	 * @param apiKey
	 *            The Api key to use.
	 * @param secret
	 *            The secret to use
	 */
	public static void init(String secret, String apiKey) {
		// init must run before any request, since apiKey and secret start out null and load calls
		// Application.getActivity() to reach the preferences.
		FlickrHelper.secret = secret;
		FlickrHelper.apiKey = apiKey;
		load();
	}

	/**
	 * @return Whether a non-empty token is available.
	 */
	public static boolean isAuthenticated() {
		// Both null and the empty string count as signed out, and clear or a load with no saved
		// token leaves the empty string.
		return token != null && !token.equals("") ? true : false;
	}

	/**
	 * Creates the Api signation.
	 */
	private static String getApiSig(List<KeyValuePair<String, Object>> args) {
		// The signature input is the secret followed by each key and value in list order, with no
		// separators. For example, secret s with api_key=k and format=json gives
		// sapi_keykformatjson, so callers sort the pairs by key first.
		StringBuilder sb = new StringBuilder();
		sb.append(FlickrHelper.secret);
		for (KeyValuePair<String, Object> pair : args) {
			sb.append(pair.key);
			sb.append(pair.value);
		}
		String sig = null;
		try {
			byte[] bytes;
			// getBytes uses the platform default charset, so non-ASCII values are hashed as that
			// encoding's bytes.
			bytes = sb.toString().getBytes();
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(bytes);
			byte[] messageDigestMD5 = messageDigest.digest();
			// Signum 1 makes the 16 digest bytes read as a non-negative number, so the hex form
			// never carries a minus sign.
			BigInteger number = new BigInteger(1, messageDigestMD5);
			// Padded to the digest's full 32 hex digits, leading zeros included.
			sig = String.format("%032x", number);
			return sig;
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the error is logged and null is returned to the caller as the
			// signature.
			Debug.e(e);
		}
		return sig;
	}

	/**
	 * Writes frob and token to the private framework_flickr preferences; commit writes
	 * synchronously, and its boolean result is ignored.
	 */
	public static void save() {
		SharedPreferences sh = Application.getActivity().getSharedPreferences(
				"framework_flickr", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();
		editor.putString("frob", frob);
		editor.putString("token", token);
		editor.commit();
	}

	private static void load() {
		SharedPreferences sh = Application.getActivity().getSharedPreferences(
				"framework_flickr", Context.MODE_PRIVATE);
		// Reads the values save wrote and falls back to empty strings, so isAuthenticated is false
		// on a first start.
		frob = sh.getString("frob", "");
		token = sh.getString("token", "");
	}

	public static void createNewFrob() {
		// The three pairs are added already in key order (api_key, format, method), so they are
		// signed without sorting.
		List<KeyValuePair<String, Object>> params = new ArrayList<KeyValuePair<String, Object>>();
		// add standard parameters
		params.add(new KeyValuePair<String, Object>("api_key", apiKey));
		params.add(new KeyValuePair<String, Object>("format", format));
		params.add(new KeyValuePair<String, Object>("method",
				"flickr.auth.getFrob"));

		// sign the post params
		params.add(new KeyValuePair<String, Object>("api_sig",
				getApiSig(params)));
		// Unlike createNewToken, this call sends its signed parameters as a POST body.
		UrlConnector uc = ConnectionManager.getInstance().get();
		uc.setUrl(REST_ENDPOINT, UrlConnector.HTTP_POST);
		uc.addPostParams(params);

		try {
			// A null result from parseRequestToJson makes getString throw; the catch below logs
			// it, and frob keeps its old value.
			JSONObject jdata = parseRequestToJson(uc.execute());
			Debug.d(jdata);
			if (jdata.getString("stat").equals("ok")) {
				// Only an ok status replaces frob, and the new value is not stored until save is
				// called.
				frob = ((JSONObject) jdata.get("frob")).getString("_content");
			} else {
				Debug.d(jdata);
			}
		} catch (Exception e) {
			Debug.d(e);
		}
	}

	private static String getQueryString(List<KeyValuePair<String, Object>> params) {
		StringBuilder sb = new StringBuilder();

		for (KeyValuePair<String, Object> kv : params) {
			// Joins pairs as key=value with & between them, using sb.length() to skip the
			// separator before the first pair. Values appear as their toString text without
			// encoding; for example, api_key=k and format=json give api_key=k&format=json.
			sb.append(String.format("%s%s=%s", sb.length() == 0 ? "" : "&",
					kv.key, kv.value));
		}
		return sb.toString();
	}

	public static String getFrob() {
		return FlickrHelper.frob;
	}

	public static void setFrob(String frob) {
		FlickrHelper.frob = frob;
	}

	public static void setToken(String token) {
		FlickrHelper.token = token;
	}

	public static String getToken() {
		return FlickrHelper.token;
	}

	public static String getAuthenticationLink() {
		List<KeyValuePair<String, Object>> args = new ArrayList<KeyValuePair<String, Object>>();
		args.add(new KeyValuePair<String, Object>("api_key", apiKey));
		args.add(new KeyValuePair<String, Object>("frob", frob));
		args.add(new KeyValuePair<String, Object>("perms", "delete"));

		// The three keys are already alphabetical, so sorting leaves them in place, and the URL
		// below lists the same values in the order the signature covered.
		Collections.sort(args, new KeyValuePairComparableAsc(Locale.ENGLISH));
		return String
				.format("https://flickr.com/services/auth/?api_key=%s&frob=%s&perms=%s&api_sig=%s",
						apiKey, frob, "delete", getApiSig(args));
	}

	/**
	 * Parses the request to a JSONObject and return the JSONObject. If it was
	 * not possible to convert it to a JSONObject it returns null.
	 */
	private static final JSONObject parseRequestToJson(byte[] buffer) {
		String res;
		res = new String(buffer);
		// Drops the first 14 characters and the last one to reach the JSON text. For example, a
		// 30-character answer keeps characters 14 through 28, while answers shorter than 14
		// characters are parsed whole.
		if (res.length() >= 14) {
			res = res.substring(14, res.length() - 1);
		}
		JSONObject jdata = null;
		try {
			// Unparsable text is logged and null is returned, so every caller has to cope with a
			// null object.
			jdata = new JSONObject(res);
		} catch (JSONException e) {
			Debug.d(e);
		}
		return jdata;
	}

	public static void createNewToken() {
		List<KeyValuePair<String, Object>> params = new ArrayList<KeyValuePair<String, Object>>();
		// add standard parameters
		params.add(new KeyValuePair<String, Object>("api_key", apiKey));
		params.add(new KeyValuePair<String, Object>("format", format));
		params.add(new KeyValuePair<String, Object>("frob", frob));
		params.add(new KeyValuePair<String, Object>("method",
				"flickr.auth.getToken"));
		// sign the get params
		Collections.sort(params, new KeyValuePairComparableAsc(Locale.ENGLISH));
		params.add(new KeyValuePair<String, Object>("api_sig",
				getApiSig(params)));

		UrlConnector uc = ConnectionManager.getInstance().get();
		// This call puts its signed parameters in the URL query and sends it with GET.
		uc.setUrl(REST_ENDPOINT + "?" + getQueryString(params),
				UrlConnector.HTTP_GET);
		try {
			// make the request
			JSONObject jdata = parseRequestToJson(uc.execute());
			// A null parse result or a missing key throws into the catch and leaves token
			// unchanged; a new token is not stored until save runs.
			if (jdata.getString("stat").equals("ok")) {

				// The token text sits under auth.token._content in the answer.
				FlickrHelper.token = ((JSONObject) (((JSONObject) jdata
						.get("auth")).get("token")))
						.getString("_content");

			} else {
				Debug.d(jdata);
			}
		} catch (Exception e) {
			Debug.d(e);
		}
	}

	/**
	 * Adds api_key and format to the caller's list itself, so reusing one list for two calls
	 * repeats those pairs, and no signature is added. Returns null when the request throws or the
	 * answer cannot be parsed.
	 */
	public static JSONObject makeRequest(List<KeyValuePair<String, Object>> params,
			String url) {
		// {{ add the api key and requested data format
		params.add(new KeyValuePair<String, Object>("api_key",
				apiKey));
		params.add(new KeyValuePair<String, Object>("format",
				format));
		// }}
		UrlConnector uc = ConnectionManager.getInstance().get();
		uc.setUrl(url, UrlConnector.HTTP_POST);
		uc.addPostParams(params);

		JSONObject jo;
		try {
			jo = parseRequestToJson(uc.execute());
			return jo;
		} catch (Exception e) {
			Debug.d(e);
		}

		return null;
	}

	/**
	 * Only params plus api_key, auth_token and format are sorted and signed; finalParams are
	 * appended after api_sig and fall outside the signature. params is changed in place.
	 */
	public static JSONObject makeRequestAuth(List<KeyValuePair<String, Object>> params,
			List<KeyValuePair<String, Object>> finalParams, String url) {
		// {{ add the api key and requested data format
		params.add(new KeyValuePair<String, Object>("api_key",
				apiKey));
		params.add(new KeyValuePair<String, Object>("auth_token", token));
		params.add(new KeyValuePair<String, Object>("format",
				format));
		// }}
		// sign the get params
		Collections.sort(params, new KeyValuePairComparableAsc(Locale.ENGLISH));
		params.add(new KeyValuePair<String, Object>("api_sig",
				getApiSig(params)));
		// add the other params
		params.addAll(finalParams);

		UrlConnector uc = ConnectionManager.getInstance().get();
		uc.setUrl(url, UrlConnector.HTTP_POST);
		uc.addPostParams(params);
		JSONObject jo;
		try {
			jo = parseRequestToJson(uc.execute());
			return jo;
		} catch (Exception e) {
			// Failures are logged as errors here, unlike in makeRequest, and null is returned.
			Debug.e(e);
		}
		return null;
	}

	/**
	 * @param photoSetId The id of the gallery
	 * @return The photos of the gallery.
	 */
	public static List<FlickrPhoto> getGalleryPhotos(
			String photoSetId) {
		// The default extras ask for url_sq and url_m, which FlickrPhoto.setData reads for every
		// photo.
		return getGalleryPhotos(photoSetId, null, null,
				"url_sq,url_m");
	}

	/**
	 * @param photosetId The id of the gallery
	 * @param perPage
	 *            The number of photos to return per page, or null to omit it.
	 * @param page
	 *            The page of results to return, or null to omit it.
	 * @param extras
	 *            A comma-delimited list of extra information to fetch for each
	 *            returned record, or null to omit it.
	 * @return The photos of the gallery; empty when the answer holds none.
	 */
	public static List<FlickrPhoto> getGalleryPhotos(
			String photosetId, String perPage, String page, String extras) {
		List<KeyValuePair<String, Object>> params = new ArrayList<KeyValuePair<String, Object>>();
		params.add(new KeyValuePair<String, Object>("method",
				"flickr.galleries.getPhotos"));
		params.add(new KeyValuePair<String, Object>("gallery_id", photosetId));

		if (extras != null) {
			params.add(new KeyValuePair<String, Object>("extras", extras));
		}
		if (page != null) {
			params.add(new KeyValuePair<String, Object>("page", page));
		}
		if (perPage != null) {
			params.add(new KeyValuePair<String, Object>("per_page",
					perPage));
		}
		for (KeyValuePair<String, Object> nvp : params) {
			Debug.d("name=" + nvp.key + "  value=" + nvp.value);
		}
		// The gallery call is sent unsigned; a null answer reaches getPhotosFromJson, which then
		// yields an empty list.
		JSONObject jdata = makeRequest(params, REST_ENDPOINT);
		Debug.d(jdata);
		return getPhotosFromJson(jdata).value;
	}

	private static KeyValuePair<HashMap<String, String>, Vector<FlickrPhoto>> getPhotosFromJson(
			JSONObject jdata) {
		// Pairs page metadata with the parsed photos. Any exception ends parsing, including a null
		// jdata or a photo lacking a field that setData reads. Photos read before the exception
		// are kept, and meta stays empty when the failure happens in the loop, because its entries
		// are put only afterwards.
		Vector<FlickrPhoto> photos = new Vector<FlickrPhoto>();
		HashMap<String, String> meta = new HashMap<String, String>();
		try {
			JSONObject jphotos = jdata.getJSONObject("photos");
			JSONArray jphoto = jphotos.getJSONArray("photo");
			for (int i = 0; i < jphoto.length(); i++) {
				JSONObject data = jphoto.getJSONObject(i);
				FlickrPhoto photo = new FlickrPhoto();
				photo.setData(data);
				photos.add(photo);
			}
			meta.put("page", jphotos.getString("page"));
			meta.put("pages", jphotos.getString("pages"));
			meta.put("perpage", jphotos.getString("perpage"));
			meta.put("total", jphotos.getString("total"));
		} catch (Exception e) {
			// return whatever was parsed so far
		}

		return new KeyValuePair<HashMap<String, String>, Vector<FlickrPhoto>>(
				meta, photos);
	}

	/**
	 * @param options
	 *            The {@link Map} that contains the options.
	 * @return A {@link KeyValuePair} containing the meta data of the answer
	 *         <br>
	 *         and a {@link Vector} with {@link FlickrPhoto}'s.
	 */
	public static KeyValuePair<HashMap<String, String>, Vector<FlickrPhoto>> search(
			Map<String, String> options) {
		List<KeyValuePair<String, Object>> params = new ArrayList<KeyValuePair<String, Object>>();
		params.add(new KeyValuePair<String, Object>("method",
				"flickr.photos.search"));

		// Each option becomes one pair, and options.get re-reads the value the entry already
		// holds.
		for (Map.Entry<String, String> entry : options.entrySet()) {
			params.add(new KeyValuePair<String, Object>(entry.getKey(), options
					.get(entry.getKey())));
		}

		// Sorting orders the options by key ahead of the api_key and format pairs that makeRequest
		// appends; the request itself is not signed.
		Collections.sort(params, new KeyValuePairComparableAsc(Locale.ENGLISH));

		JSONObject jphotos = makeRequest(params, REST_ENDPOINT);
		return getPhotosFromJson(jphotos);
	}

	public static KeyValuePair<HashMap<String, String>, Vector<FlickrPhoto>> getResentPhotos(
			String extras) {
		List<KeyValuePair<String, Object>> params = new ArrayList<KeyValuePair<String, Object>>();
		params.add(new KeyValuePair<String, Object>("method",
				"flickr.photos.getRecent"));
		// extras is added even when it is null.
		params.add(new KeyValuePair<String, Object>("extras", extras));
		JSONObject jphotos = makeRequest(params, REST_ENDPOINT);
		return getPhotosFromJson(jphotos);
	}

	public static String upload(File file, Map<String, String> options) {
		// Signs api_key, auth_token and the options after sorting them by key, then appends the
		// photo File so it is sent but not signed. The XML answer becomes a map from element name
		// to a list of attribute maps. The result is the _data text of the first photoid element
		// when the first rsp element has stat ok; otherwise, or on any error, it is null.
		List<KeyValuePair<String, Object>> getParams = new ArrayList<KeyValuePair<String, Object>>();
		List<KeyValuePair<String, Object>> postParams = new ArrayList<KeyValuePair<String, Object>>();
		postParams.add(new KeyValuePair<String, Object>("photo", file));
		getParams.add(new KeyValuePair<String, Object>("api_key", apiKey));
		getParams.add(new KeyValuePair<String, Object>("auth_token", token));

		for (Map.Entry<String, String> entry : options.entrySet()) {
			getParams.add(new KeyValuePair<String, Object>(entry.getKey(),
					options.get(entry.getKey())));
		}
		// sign the get params
		Collections.sort(getParams,
				new KeyValuePairComparableAsc(Locale.ENGLISH));
		getParams.add(new KeyValuePair<String, Object>("api_sig",
				getApiSig(getParams)));
		// add the other params
		getParams.addAll(postParams);

		UrlConnector uc = ConnectionManager.getInstance().get();
		uc.setUrl(UPLOAD_ENDPOINT, UrlConnector.HTTP_POST);
		uc.addPostParams(getParams);
		try {
			Object obj = uc.execute(new GenericXmlParser());
			if (obj instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Vector<HashMap<String, String>>> res = (Map<String, Vector<HashMap<String, String>>>) obj;

				String stat = res.get("rsp").get(0).get("stat");
				if (stat.equals("ok")) {
					return res.get("photoid").get(0).get("_data");
				}
			}
		} catch (Exception e) {
			Debug.d(e);
		}

		return null;
	}

	public static void clear() {
		// Empties frob and token in memory only; the stored values stay until save runs again.
		FlickrHelper.frob = "";
		FlickrHelper.token = "";
	}

}
