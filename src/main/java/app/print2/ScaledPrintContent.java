/*
 * Wraps another PrintJobFactory so that several of its pages print on each sheet. createJob picks
 * a grid from pagesPerSheet and the paper orientation, then has the wrapped factory lay out its
 * pages on paper turned to match a slot's shape, at a resolution reduced by the square root of
 * pagesPerSheet. It then computes the fit scale and centring offsets and passes everything to
 * ScaledPages. With one page per sheet or fewer, the wrapped job is returned unchanged.
 */
package app.print2;

import android.graphics.Paint;
import android.graphics.Rect;

import app.print.PrintJobFactory;
import app.print.UnitConverter;
import app.print.model.PaperSize;
import app.print.model.Resolution;

public final class ScaledPrintContent implements PrintJobFactory {
  
  private final PrintJobFactory printContent;
  private final int pagesPerSheet;
  
  public ScaledPrintContent(PrintJobFactory printContent, int pagesPerSheet) {
    this.printContent = printContent;
    this.pagesPerSheet = pagesPerSheet;
  }
  
  public final int getPagesPerSheet() {
    return pagesPerSheet;
  }
  
  /** {@inheritDoc} */
  @Override public PageSource createJob(PaperSize paper, Resolution printoutMode) {
    if (this.pagesPerSheet <= 1) {
      PageSource pageSource = printContent.createJob(paper, printoutMode);
      return pageSource;
    }
    int rows = 1;
    int columns = 1;
    // The grid is columns by rows. 2 gives 1x2 on portrait and 2x1 on landscape paper, 4 gives
    // 2x2, 6 gives 2x3 on portrait and 3x2 on landscape, 9 gives 3x3 and 16 gives 4x4; any other
    // value keeps a single slot.
    switch (pagesPerSheet) {
      case 2:
        if (!paper.portrait) {
          columns = 2;
        }
        else {
          columns = 1;
        }
      break;
      case 4:
        columns = 2;
      break;
      case 6:
        if (paper.portrait) {
          columns = 2;
        }
        else {
          columns = 3;
        }
      break;
      case 9:
        columns = 3;
      break;
      case 16:
        columns = 4;
      break;
    }
    switch (pagesPerSheet) {
      case 2:
        if (paper.portrait) {
          rows = 2;
        }
      break;
      case 4:
        rows = 2;
      break;
      case 6:
        if (!paper.portrait) {
          rows = 2;
        }
        else {
          rows = 3;
        }
      break;
      case 9:
        rows = 3;
      break;
      case 16:
        rows = 4;
      break;
    }
    int slotWidth = paper.imageArea.width() / columns;
    int slotHeight = paper.imageArea.height() / rows;
    // A square slot counts as landscape because the test is strict.
    boolean slotPortrait = (slotHeight > slotWidth);
    // The source pages are laid out on a paper rotated to match the slot orientation
    PaperSize scaledPaper = paper;
    // Turning the paper swaps its width and height and rotates the image area. For a 600 by 800
    // paper with area (10, 20, 590, 780), the turned paper is 800 by 600 with area (20, 10, 780,
    // 590).
    if (slotPortrait != paper.portrait) {
      scaledPaper = new PaperSize(paper.getId(), paper.height, paper.width,
          new Rect(paper.imageArea.top, paper.width - paper.imageArea.right,
              paper.imageArea.bottom, paper.width - paper.imageArea.left),
          paper.custom);
    }
    float scale = (float)Math.sqrt(pagesPerSheet);
    // For 4 pages per sheet the divisor is 2, so 600 by 600 becomes 300 by 300; the results are
    // truncated to int.
    Resolution printoutMode2 = new Resolution(printoutMode.getId(), (int)(printoutMode.hResolution / scale), (int)(printoutMode.vResolution / scale), printoutMode.profile);
    // Slot size is recomputed at the full printer resolution, replacing the paper-unit values that
    // served only the orientation test.
    slotWidth = UnitConverter.toPoints(paper.imageArea.width(), printoutMode.hResolution) / columns;
    slotHeight = UnitConverter.toPoints(paper.imageArea.height(), printoutMode.vResolution) / rows;
    int imageWidth = UnitConverter.toPoints(scaledPaper.width, printoutMode2.hResolution);
    int imageHeight = UnitConverter.toPoints(scaledPaper.height, printoutMode2.vResolution);
    int srcX = UnitConverter.toPoints(scaledPaper.imageArea.left, printoutMode2.hResolution);
    int srcY = UnitConverter.toPoints(scaledPaper.imageArea.top, printoutMode2.vResolution);
    int regionWidth = UnitConverter.toPoints(scaledPaper.imageArea.width(), printoutMode2.hResolution);
    int regionHeight = UnitConverter.toPoints(scaledPaper.imageArea.height(), printoutMode2.vResolution);
    // The smaller ratio fits the whole turned page into a slot with its aspect kept. For example,
    // a 300 by 400 slot and a 400 by 500 page give min(0.75, 0.8) = 0.75, and offsetY = (400 -
    // 375) / 2 = 12 centres it vertically.
    float scale2 = Math.min(slotWidth / (float)imageWidth, slotHeight / (float)imageHeight);
    int offsetX = (slotWidth - (int)(imageWidth * scale2)) / 2;
    int offsetY = (slotHeight - (int)(imageHeight * scale2)) / 2;
    Paint paint = PaperOptions.helpers.createPaint();
    // Adding srcX and srcY times the scale moves each slot's origin to where the source image area
    // starts, so ScaledPage places only the scaled image area.
    return new ScaledPages(printContent.createJob(scaledPaper, printoutMode2), this, rows, columns, slotWidth, offsetX + (int)(srcX * scale2), slotHeight, offsetY + (int)(srcY * scale2), (int)(regionWidth * scale2), (int)(regionHeight * scale2), srcX, scale2, srcY, paint);
  }
  
  /** {@inheritDoc} */
  @Override public String getName() {
    String name = printContent.getName();
    return name;
  }
  
}
