package ble.protocol.secondary;

import ble.protocol.Message;

/**
 * Carries no length of its own: GattCallback ends a secondary reply at the frame that opens
 * with MessageFragmenter.LAST.
 */
public class SecondaryMessage extends Message {
}
