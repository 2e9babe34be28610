/*
 * A checked exception with a message; scan throws it while Bluetooth is off.
 */
package com.rosslare.blelib.exceptions;

public class BluetoothNotEnabled extends Exception {

    public BluetoothNotEnabled(String message) {
        super(message);
    }
}
