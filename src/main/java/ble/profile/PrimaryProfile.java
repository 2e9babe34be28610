/*
 * Supplies the primary reader's service, transmit and receive characteristic UUIDs, in that order.
 */
package ble.profile;

public class PrimaryProfile extends GattProfile {

    public PrimaryProfile() {
        super("3cf3a6ab-4d0f-485d-94ec-8c58de83612a",
                "53370930-e43f-42ef-9914-4055b83f8a2e",
                "981c480d-bd85-457a-b6bb-7d0d14dd52a2");
    }
}
