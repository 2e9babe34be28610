/*
 * A checked exception that carries only the message passed to its constructor.
 */
package com.rosslare.blelib.exceptions;

public class BLENotSupported extends Exception {

    public BLENotSupported(String message) {
        super(message);
    }
}
