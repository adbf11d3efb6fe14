/*
 * Lifecycle states of an ad, from idle to closed or failed.
 */
package com.sytaDor.ads;

public enum AdState {
    IDLE,
    LOADING,
    LOADED,
    OPENED,
    CLOSED,
    FAILED,
}
