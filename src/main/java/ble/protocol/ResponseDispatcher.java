/*
 * Each dispatch makes a Handler on the main looper and posts onResponse to it, so the listener
 * runs later, on the main thread. The default onResponse does nothing.
 */
package ble.protocol;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a reply on to its listener on the main looper, since Bluetooth callbacks come on
 * another thread.
 */
public class ResponseDispatcher {

    public interface Listener {
        default void onResponse() {
        }
    }

    public void dispatch(Listener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onResponse);
    }
}
