/*
 * Names three kinds of content as plain constants with no extra state or behavior.
 */
package app.print;

public enum ContentType {
    DEFAULT,
    FILES,
    IMAGES
}
