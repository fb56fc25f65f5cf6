package com.torrofen.printhand.ui.widget;

/**
 * One album photo: its id, the source of its largest and of its smallest size, and whether it is
 * marked for printing.
 */
public class ImageItem {

	public final long id;
	public final String max;
	public final String min;
	private boolean checked;

	public ImageItem(long id, String max, String min) {
		this.id = id;
		this.max = max;
		this.min = min;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
