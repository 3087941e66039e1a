/*
 * Downloads an image over HTTP, decodes it into a Drawable held through a soft reference, and
 * estimates its memory size for the memory cache. It can also rebuild the Drawable from raw bytes
 * kept on disk. load hands back both the decoded object and its bytes, so a caller can keep the
 * bytes on disk.
 */
package nl.obvorix.framework.cache.lazy;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import nl.obvorix.framework.net.ConnectionManager;
import nl.obvorix.framework.net.UrlConnector;
import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.debug.Debug;

public class ImageLazyObject extends LazyObject<Drawable>
{
	private static final int BYTE_IN_BITS = 8;
	private static final int MAX_BYTES_PER_PIXEL = 32;
	private static final String IMAGE_SRC_NAME = "image";

	public static final String ALPHA_8 = Bitmap.Config.ALPHA_8.toString();   //1
	public static final String ARGB_4444 = Bitmap.Config.ARGB_4444.toString();  //2
	public static final String ARGB_8888 = Bitmap.Config.ARGB_8888.toString();  //4
	public static final String RGB_565 = Bitmap.Config.RGB_565.toString();	//2

	public ImageLazyObject(String imageUrl)
	{
		super(imageUrl);
	}

	@Override
	public KeyValuePair<Object, byte[]> load()
	{
		UrlConnector uc = ConnectionManager.getInstance().get();
		uc.setUrl(key, UrlConnector.HTTP_GET);
		byte[] bytes = uc.execute();
		// The connector is returned to its pool once the bytes are in hand.
		uc.recycle();
		
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		Drawable d = Drawable.createFromStream(bais, "test");
		
		try
		{
			bais.close();
		} catch (IOException e)
		{
			Debug.e(e);
		}
		
		// A null Drawable here means decoding failed, which callers treat as a failed load.
		return new KeyValuePair<Object, byte[]>(d, bytes);
	}

	@Override
	public int getByteSize()
	{
		Drawable d = data.get();
		if(d == null)
		{
			// Only valid after setData and while the soft reference still holds the Drawable.
			throw new IllegalStateException("Drawable was null!");
		}
		
		// For a 100x50 image: 100*50*32/8 = 20000 bytes.
		return (d.getIntrinsicHeight() * d.getIntrinsicWidth() *  MAX_BYTES_PER_PIXEL)/BYTE_IN_BITS;
	}

	/**
	 * Create the drawable from a byte[]
	 * 
	 * @param bytes
	 * @return
	 */
	public Object createObjectFromDisk(byte[] bytes)
	{
		Drawable drawable = null;
		// Null input yields null, which callers treat as a disk miss.
		if (bytes == null){
			drawable = null;
		} else
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			drawable = Drawable.createFromStream(bais, IMAGE_SRC_NAME);
			try
			{
				bais.close();
			} catch (IOException e)
			{
				Debug.e(e);
			}
		}
		return drawable;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void setData(Object value)
	{
		// The value must be a Drawable, or the cast throws.
		data = new SoftReference<Drawable>((Drawable)value);
	}


}
