/*
 * Holds a printer's printable image area, paper size and resolutions and flattens them into a
 * Parcel: the Rect first, then width, height, horizontal and vertical resolution as ints.
 */
package com.torrofen.printingsdk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class PrinterContext implements Parcelable {
	private Rect imageArea;
	private int paperWidth;
	private int paperHeight;
	private int hResolution;
	private int vResolution;

	public static final Creator<PrinterContext> CREATOR = new Creator<PrinterContext>() {
		@Override
		public PrinterContext[] newArray(int size) {
			return new PrinterContext[size];
		}

		@Override
		public PrinterContext createFromParcel(Parcel source) {
			// Arguments are evaluated left to right, so the four readInt calls land in paperWidth,
			// paperHeight, hResolution and vResolution, matching the write order below.
			return new PrinterContext((Rect)source.readParcelable(Rect.class.getClassLoader()),
					source.readInt(), source.readInt(), source.readInt(), source.readInt());
		}
	};

	public PrinterContext(Rect imageArea, int paperWidth, int paperHeight,
						  int hResolution, int vResolution) {
		this.imageArea = imageArea;
		this.paperWidth = paperWidth;
		this.paperHeight = paperHeight;
		this.hResolution = hResolution;
		this.vResolution = vResolution;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(imageArea, 0);
		dest.writeInt(paperWidth);
		dest.writeInt(paperHeight);
		dest.writeInt(hResolution);
		dest.writeInt(vResolution);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
