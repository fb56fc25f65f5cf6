/*
 * Driver option value that also exposes raw bytes via getBytes.
 */
package app.print.model;

import app.print.DriverOptionValue;

public interface BinaryPayload extends DriverOptionValue {
    byte[] getBytes();
}
