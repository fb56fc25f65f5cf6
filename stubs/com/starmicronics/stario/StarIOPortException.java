// Stand-in for the StarIO SDK's StarIOPortException (the StarIO library is not served).
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
