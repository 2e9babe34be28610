/*
 * A checked exception that carries only a caller-supplied message.
 */
package com.rosslare.blelib.exceptions;

public class AccessCoarseNoPermission extends Exception {

    public AccessCoarseNoPermission(String message) {
        super(message);
    }
}
