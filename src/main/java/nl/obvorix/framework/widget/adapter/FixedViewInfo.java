package nl.obvorix.framework.widget.adapter;

import java.io.Serializable;

/**
 * A header or footer row of an AbstractBasicAdapter: its view type, its data and whether it can
 * be selected.
 */
public class FixedViewInfo implements Serializable {

	private static final long serialVersionUID = 3286915034816345117L;

	private final int type;
	/**
	 * Must be Serializable because the whole info is; a non-serializable value would fail when the
	 * info is written.
	 */
	private final Serializable data;
	private final boolean isSelectable;

	public FixedViewInfo(int type, Serializable data, boolean isSelectable) {
		this.type = type;
		this.data = data;
		this.isSelectable = isSelectable;
	}

	public int getType() {
		return type;
	}

	public Serializable getData() {
		return data;
	}

	public boolean isSelectable() {
		return isSelectable;
	}
}
