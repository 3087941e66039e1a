/*
 * Fills the annotated fields of an object with views or fragments found by id, and uses a
 * ViewGetter for the lookups. Fields marked with MapTo are collected from the object's class and
 * its superclasses. The walk stops after the class named by the MapTillParent annotation on the
 * class, or after the class itself when it has no such annotation. Both the field list for each
 * class and its stop class are cached, so each class is scanned once; preloadFieldMapping fills
 * that cache ahead of populate.
 */
package nl.obvorix.framework.view.viewmap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obvorix.framework.util.ArrayUtils;
import nl.obvorix.framework.util.CollectionUtils;
import nl.obvorix.framework.util.KeyValuePair;
import nl.obvorix.framework.util.debug.Debug;

public class ViewMapperImpl {

    /**
     * Keyed by the concrete class: its MapTo fields paired with their ids, or null when it has
     * none.
     */
    private Map<Class<?>, List<KeyValuePair<Field, Integer>>> mapperLookup;
    /**
     * Keyed by class: the topmost class to scan, which is the MapTillParent value or the class
     * itself.
     */
    private Map<Class<?>, Class<?>> parentsLookupTable;

    public ViewMapperImpl()
    {
        super();

        this.mapperLookup = new HashMap<Class<?>, List<KeyValuePair<Field, Integer>>>();
        this.parentsLookupTable = new HashMap<Class<?>, Class<?>>();
    }

    public void populate(ViewGetter vGetter, Object obj)
    {
        if (obj == null)
        {
            throw new IllegalArgumentException("obj is null, aborting.");
        }
        if (vGetter == null)
        {
            throw new IllegalArgumentException("vGetter is null, aborting.");
        }

        List<KeyValuePair<Field, Integer>> fieldMapping = this.getFieldMapping(obj.getClass(), this.getPoplulateTillParentClass(obj.getClass()));

        if (!CollectionUtils.isEmpty(fieldMapping))
        {
            for (KeyValuePair<Field, Integer> fieldTuple: fieldMapping)
            {
                Field field = fieldTuple.key;

                try
                {
                    // The field's declared type is passed along, so a getter such as
                    // ActivityViewGetter can route Fragment fields to the fragment manager.
                    Object mappedTo = vGetter.get(field.getType(), fieldTuple.value);

                    // A null lookup ends the whole populate call with an exception, and fields set
                    // in earlier iterations stay set.
                    if (mappedTo == null)
                    {
                        throw new IllegalStateException("Could not find resource with id:" + fieldTuple.value + " for field:" + field);
                    }

                    // Accessibility is switched on only for the write and switched off again in
                    // finally, even when the lookup threw.
                    field.setAccessible(true);

                    try
                    {
                        field.set(obj, mappedTo);
                    }
                    catch (IllegalArgumentException iaEx)
                    {
                        // A type mismatch, such as a view put into a field of another type, is
                        // logged, and the loop moves on to the next field.
                        Debug.e("Could not put " + mappedTo.getClass() + " in field: " + field.getName(), iaEx);
                    }
                }
                catch(IllegalAccessException e)
                {
                    Debug.e("Unable to set mapping for: " + field.getName());
                }
                finally
                {
                    field.setAccessible(false);
                }
            }
        }
    }

    /**
     * Caches the answer for every class it is asked about, including classes without the
     * annotation, which map to themselves, so the annotation is read once per class.
     */
    private Class<?> getPoplulateTillParentClass(Class<?> lookupClass)
    {
        Class<?> tmp = this.parentsLookupTable.get(lookupClass);

        if (tmp != null)
        {
            lookupClass = tmp;
        }
        else
        {
            MapTillParent tmpMapTillType = lookupClass.getAnnotation(MapTillParent.class);

            if (tmpMapTillType != null)
            {
                tmp = tmpMapTillType.value();

                this.parentsLookupTable.put(lookupClass, tmp);

                lookupClass = tmp;
            }
            else
            {
                this.parentsLookupTable.put(lookupClass, lookupClass);
            }
        }

        return lookupClass;
    }

    public void preloadFieldMapping(Class<?> lookupClass)
    {
        this.getFieldMapping(lookupClass, this.getPoplulateTillParentClass(lookupClass));
    }

    private List<KeyValuePair<Field, Integer>> getFieldMapping(Class<?> lookupClass, Class<?> populateTillParent)
    {
        // The loop stops at the stop class's superclass, so the stop class itself is scanned.
        // Example: C extends B extends A with MapTillParent(B) on C scans C and B but not A. If
        // the stop class is not an ancestor, the walk runs up to Object.
        Class<?> populateTillClass = populateTillParent.getSuperclass();

        if (!this.mapperLookup.containsKey(lookupClass))
        {
            List<KeyValuePair<Field, Integer>> fieldList = new ArrayList<KeyValuePair<Field, Integer>> ();

            Class<?> tmpLookupClass = lookupClass;

            do
            {
                // getDeclaredFields includes private fields but not inherited ones, so the loop
                // climbs the hierarchy itself, and the fields of the subclass come first.
                Field[] declaredFields = tmpLookupClass.getDeclaredFields();

                if (!ArrayUtils.isEmpty(declaredFields))
                {
                    for (Field field : declaredFields)
                    {
                        MapTo mapTo = field.getAnnotation(MapTo.class);

                        if (mapTo != null)
                        {
                            Integer value = mapTo.value();

                            fieldList.add(new KeyValuePair<Field, Integer>(field, value));
                        }
                    }
                }

                tmpLookupClass = tmpLookupClass.getSuperclass();
            }
            while (tmpLookupClass != null && tmpLookupClass != populateTillClass);

            // An empty result is stored as null, which populate treats as nothing to do.
            // containsKey still marks the class as scanned.
            this.mapperLookup.put(lookupClass, fieldList.size() == 0 ? null : fieldList);
        }

        return this.mapperLookup.get(lookupClass);
    }
}
