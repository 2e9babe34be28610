/*
 * A checked exception that carries only the message it is given.
 */
package com.rosslare.blelib.exceptions;

public class ApiVersionNotSupported extends Exception {

    public ApiVersionNotSupported(String message) {
        super(message);
    }
}
