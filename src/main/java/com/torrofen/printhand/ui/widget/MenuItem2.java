package com.torrofen.printhand.ui.widget;

/**
 * One dashboard menu entry in the menu settings: its id, icon, label and stored position. Entries
 * sort by position.
 */
public class MenuItem2 implements Comparable<MenuItem2> {

	private final String id;
	private final int icon;
	private final int label;
	private final int position;

	public MenuItem2(String id, int icon, int label, int position) {
		this.id = id;
		this.icon = icon;
		this.label = label;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public int getIcon() {
		return icon;
	}

	public int getLabel() {
		return label;
	}

	@Override
	public int compareTo(MenuItem2 other) {
		return Integer.compare(position, other.position);
	}

}
