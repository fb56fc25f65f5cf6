/*
 * Option that carries nothing beyond its id.
 */
package app.print.model;

public class PlainOption extends Option {
    public PlainOption(String id) {
        super(id);
    }
}
