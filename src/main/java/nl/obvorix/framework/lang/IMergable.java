/*
 * Empty marker interface; Merger.merge accepts only objects whose type implements it.
 */
package nl.obvorix.framework.lang;

public interface IMergable {

}
