/*
 * Callbacks the PIN lock raises on a wrong PIN and after it is dismissed.
 */
package com.sytaDor.pinlock;

public interface PinListener {
    void onWrongPin();

    void onLockDismissed();
}
