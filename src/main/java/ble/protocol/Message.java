/*
 * Keeps fragments in a TreeMap keyed by their short index, so getData joins them in ascending
 * index order whatever order they arrived in. A second fragment under the same index replaces the
 * first.
 */
package ble.protocol;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/**
 * A message in fragments, kept under their indexes. A request holds its data (the BLE id) as its one
 * fragment; a reply is filled frame by frame. getData joins the fragments in index order.
 */
public abstract class Message {

    private final TreeMap<Short, byte[]> fragments = new TreeMap<>();

    public void setBleId(byte[] bleId) {
        // Clearing first leaves a reused message holding only the new id, as fragment 0.
        fragments.clear();
        addFragment((short) 0, bleId);
    }

    public void addFragment(short index, byte[] fragment) {
        fragments.put(index, fragment);
    }

    public byte[] getData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] fragment : fragments.values()) {
            data.write(fragment, 0, fragment.length);
        }
        return data.toByteArray();
    }

    /**
     * Whole once it holds anything; a message that carries its own length overrides this.
     */
    public boolean isComplete() {
        return !fragments.isEmpty();
    }
}
