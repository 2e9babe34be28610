/*
 * Supplies the secondary reader's service, transmit and receive characteristic UUIDs, in that
 * order.
 */
package ble.profile;

public class SecondaryProfile extends GattProfile {

    public SecondaryProfile() {
        super("250f6559-7b08-4d49-ac51-e5c46e5591c4",
                "1c2c2ab4-c072-4d18-a8ad-f1c3c33762f1",
                "c4cea0ac-f9e3-4c5c-ac4c-4a6c11937c87");
    }
}
