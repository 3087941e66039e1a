/*
 * Resolves an id for a requested type; clear releases the lookup source.
 */
package nl.obvorix.framework.view.viewmap;

public interface ViewGetter
{
    public Object get(Class<?> clazz, int id);
    public void clear();
}
