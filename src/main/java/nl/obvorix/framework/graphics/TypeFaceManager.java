/*
 * Caches each Typeface by font file name in a static map, so later requests for a name get the
 * same instance, and applies fonts to TextViews found by id under a root view.
 */
package nl.obvorix.framework.graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import nl.obvorix.framework.util.KeyValuePair;

/**
 * This static object provides methods to load fonts from assets/fonts directory.
 */
public class TypeFaceManager {
	private static Map<String, Typeface> fonts = new HashMap<String, Typeface>();
	
	private TypeFaceManager(){}
	
	public static final Typeface getTypeFace(Context context, String font){
		Typeface face = fonts.get(font);
		if(face == null){
			face = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
			fonts.put(font, face);
		}
		return face;
	}
	
	/**
	 * Each pair maps a view id to a font file name; a null array, a null pair or an id not found
	 * under root is skipped, and a view that is found must be a TextView.
	 */
	public static void setFonts(View root, KeyValuePair<Integer, String>[] fontCombination){
		if(fontCombination != null){
			for(KeyValuePair<Integer, String> kvp : fontCombination){
				if(kvp != null){
					TextView tView = (TextView)root.findViewById(kvp.key);
					if(tView != null){
						setFont(root.getContext(), tView, kvp.value);
					}
				}
			}
		}
	}
	
	public static void setFont(Context context, TextView tv, String font){
		tv.setTypeface(getTypeFace(context, font));
	}
}
