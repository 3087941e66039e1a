package nl.obvorix.framework.widget.list;

import java.util.List;

/**
 * A group row of an expandable list, with the children shown under it.
 */
public interface IExpandableGroup {
	/**
	 * Must not be null; the adapter reads its size for every group.
	 */
	public List<?> getChildren();
}
