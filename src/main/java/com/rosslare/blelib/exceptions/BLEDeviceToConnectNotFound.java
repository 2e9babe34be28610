/*
 * A checked exception with a message; connect(null) throws it, per BleManagerConnectTest.
 */
package com.rosslare.blelib.exceptions;

public class BLEDeviceToConnectNotFound extends Exception {

    public BLEDeviceToConnectNotFound(String message) {
        super(message);
    }
}
