package app.printer.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The colour flag that a printer's name gives its capabilities, by which the generic drivers are chosen. */
public class PrinterCapabilitiesTest {
    private static boolean color(String model) {
        return new PrinterCapabilities(new PrinterCapabilities.Params(model, null, false, null)).getColor();
    }

    @Test
    public void onlyAWordStartingWithCMarksAColourModel() {
        assertFalse(color("Brother MFC-L2710DW"));
        assertTrue(color("Canon iR C3025"));
    }
}
