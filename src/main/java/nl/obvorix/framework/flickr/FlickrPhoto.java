/*
 * Holds one photo's fields read from a Flickr JSON record and exposes its square and medium images
 * as lazily loaded objects. setData fills the fields and builds one image loader per size. The
 * small and medium lists each hold one loader, and the all list holds both, small first.
 * getLazyObjects hands these lists out by part name, and getSmallImage and getMediumImage return
 * the loaded Drawable or null.
 */
package nl.obvorix.framework.flickr;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nl.obvorix.framework.cache.lazy.ILazyObjectContainer;
import nl.obvorix.framework.cache.lazy.ImageLazyObject;
import nl.obvorix.framework.cache.lazy.LazyObject;

import org.json.JSONObject;

public class FlickrPhoto implements ILazyObjectContainer {

	public static final String LAZY_LOAD_PART_MEDIUM_PICTURES = "medium_pictures";

	public static final String LAZY_LOAD_PART_SMALL_PICTURES = "small_pictures";

	/**
	 * These lists stay null until setData calls clearLazyObjects, so setData must run before
	 * getLazyObjects or the image getters.
	 */
	private List<LazyObject<?>> smallLazyObjects;

	private List<LazyObject<?>> mediumLazyObjects;

	private List<LazyObject<?>> allLazyObjects;

	/**
	 * Each size list holds a single loader, so both positions are 0 within their own list.
	 */
	private static final int LAZY_SMALL_IMAGE_POS = 0;

	private static final int LAZY_MEDIUM_IMAGE_POS = 0;

	private String id;
	private String owner;
	private String secret;
	private String server;
	private String title;
	private String ispublic;
	private String isfriend;
	private String isfamily;
	private String url_sq;
	private String url_m;

	/**
	 * Every key is read with getString, which throws when the key is absent, so a record fetched
	 * without the url_sq and url_m extras fails here.
	 */
	public void setData(JSONObject data) throws Exception {
		clearLazyObjects();
		this.id = data.getString("id");
		this.owner = data.getString("owner");
		this.secret = data.getString("secret");
		this.server = data.getString("server");
		this.title = data.getString("title");
		this.ispublic = data.getString("ispublic");
		this.isfriend = data.getString("isfriend");
		this.isfamily = data.getString("isfamily");
		this.url_sq = data.getString("url_sq");
		this.url_m = data.getString("url_m");

		ImageLazyObject lazyMediumImage = new ImageLazyObject(this.url_m);
		ImageLazyObject lazySmallImage = new ImageLazyObject(this.url_sq);

		smallLazyObjects.add(LAZY_SMALL_IMAGE_POS, lazySmallImage);
		mediumLazyObjects.add(LAZY_MEDIUM_IMAGE_POS, lazyMediumImage);

		// These copies run after the two adds, so the all list holds the small loader and then the
		// medium one.
		allLazyObjects.addAll(smallLazyObjects);
		allLazyObjects.addAll(mediumLazyObjects);
	}

	public String getId() {
		return id;
	}

	public String getOwner() {
		return owner;
	}

	public String getSecret() {
		return secret;
	}

	public String getServer() {
		return server;
	}

	public String getTitle() {
		return title;
	}

	public String getIspublic() {
		return ispublic;
	}

	public String getIsfriend() {
		return isfriend;
	}

	public String getIsfamily() {
		return isfamily;
	}

	public String getUrl_s() {
		return url_sq;
	}

	@Override
	public List<LazyObject<?>> getLazyObjects(String part) {
		if (part.equals(LAZY_LOAD_PART_ALL)) {
			return allLazyObjects;
		} else if (part.equals(LAZY_LOAD_PART_SMALL_PICTURES)) {
			return smallLazyObjects;
		} else if (part.equals(LAZY_LOAD_PART_MEDIUM_PICTURES)) {
			return mediumLazyObjects;
		}
		// An unknown part name gets a new empty list rather than null.
		return new ArrayList<LazyObject<?>>();
	}

	public Drawable getSmallImage() {
		return smallLazyObjects.get(LAZY_SMALL_IMAGE_POS).getData() != null ? (Drawable) smallLazyObjects.get(
				LAZY_SMALL_IMAGE_POS).getData() : null;
	}

	public Drawable getMediumImage() {
		return mediumLazyObjects.get(LAZY_MEDIUM_IMAGE_POS).getData() != null ? (Drawable) mediumLazyObjects.get(
				LAZY_MEDIUM_IMAGE_POS).getData() : null;
	}

	@Override
	public void clearLazyObjects() {
		smallLazyObjects = new Vector<LazyObject<?>>();
		mediumLazyObjects = new Vector<LazyObject<?>>();
		allLazyObjects = new Vector<LazyObject<?>>();
	}

}
