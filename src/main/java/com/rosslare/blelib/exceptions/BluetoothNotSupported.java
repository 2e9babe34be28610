/*
 * A checked exception with a message; scan throws it when Bluetooth is reported unsupported.
 */
package com.rosslare.blelib.exceptions;

public class BluetoothNotSupported extends Exception {

    public BluetoothNotSupported(String message) {
        super(message);
    }
}
