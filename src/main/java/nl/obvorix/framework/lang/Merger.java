/*
 * Copies the values of @MergeField fields from one object onto another by reflection. merge first
 * has loadFields scan the target's runtime class and cache its annotated fields in a static map.
 * It then reads each cached field from the source and writes it to the target, which it returns.
 */
package nl.obvorix.framework.lang;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import nl.obvorix.framework.util.ArrayUtils;
import nl.obvorix.framework.util.debug.Debug;

public class Merger
{
	/**
	 * Maps a runtime class to its annotated fields; an entry is added once per class and never
	 * removed.
	 */
	private static final HashMap<Class<?>, ArrayList<Field>> classFieldMap = new HashMap<Class<?>, ArrayList<Field>>();

	private static final void loadFields(Object object)
	{
		if (!classFieldMap.containsKey(object.getClass()))
		{
			Stack<Class<?>> classes = new Stack<Class<?>>();
			classes.add(object.getClass());
			
			Field[] fields;
			ArrayList<Field> mergeFieldList = new ArrayList<Field>();
			
			while (!classes.isEmpty())
			{
				Class<?> clazz = classes.pop();
				
				fields = clazz.getDeclaredFields();
				if (!ArrayUtils.isEmpty(fields))
				{
					for(Field field : fields)
					{
						for (Annotation annotation : field.getAnnotations())
						{
							if(annotation instanceof MergeField)
							{
								mergeFieldList.add(field);
							}
					    }
					}
				}
			}
			// An empty list is stored as well, so a class without annotated fields is not scanned
			// again.
			classFieldMap.put(object.getClass(), mergeFieldList);
		}
	}

	public static <T extends IMergable> T merge(T to, T from)
	{
		loadFields(to);
		ArrayList<Field> fields = classFieldMap.get(to.getClass());

		// One try covers the whole loop, so an exception is logged and ends the copying; fields
		// already copied stay copied and to is still returned.
		try
		{
			for (Field field : fields)
			{
				field.setAccessible(true);
				field.set(to, field.get(from));
				field.setAccessible(false);
			}
		}
		catch (IllegalArgumentException e)
		{
			Debug.e(e);
		}
		catch (IllegalAccessException e)
		{
			Debug.e(e);
		}
		return to;
	}
}
