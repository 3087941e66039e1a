package nl.obvorix.framework.view.viewmap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ViewMapper looks for MapTo fields in the class and its superclasses up to and including this
 * one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MapTillParent
{
    Class<?> value();
}
