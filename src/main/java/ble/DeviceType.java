/*
 * Lists three device kinds; neither constructor stores a value.
 */
package ble;

public enum DeviceType {
    Unknown(Integer.MIN_VALUE),
    AxTrax,
    BioAdmin;

    DeviceType() {}

    DeviceType(int value) {}
}
