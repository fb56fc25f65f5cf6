/*
 * Holds one lexical token: its kind, text and start and end line and column, plus public links
 * named next and specialToken; toString returns the image.
 */
package parser;

import java.io.Serializable;

public class Token implements Serializable {
    public int kind;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;
    public String image;

    public Token next;
    public Token specialToken;

    public Token(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    public Token() {
    }

    public static Token newToken(int kind, String image) {
        return new Token(kind, image);
    }

    @Override
    public String toString() {
        return this.image;
    }
}
