/*
 * A checked exception with a message; BleManagerScanTest expects scan to throw it when
 * BLUETOOTH_SCAN is denied.
 */
package com.rosslare.blelib.exceptions;

public class AccessFineNoPermission extends Exception {

    public AccessFineNoPermission(String message) {
        super(message);
    }
}
