// Stand-in for the StarIO Extension SDK's StarIoExt (the SDK is not served): picks the command
// builder stand-in's command set for a printer emulation.
package app.printer.raster;

/**
 * Picks the raster command set for a Star printer emulation.
 */
public class StarRasterFactory {

    public enum StarPrinterModel {
        StarPRNT, StarPRNTL, StarLine, StarGraphic, StarDotImpact, EscPosMobile, EscPos, None
    }

    public static StarRasterBuilder createCommandBuilder(StarPrinterModel model) {
        return new StarRasterBuilder(model == StarPrinterModel.EscPos || model == StarPrinterModel.EscPosMobile);
    }
}
