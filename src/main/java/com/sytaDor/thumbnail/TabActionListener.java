/*
 * Receives tab selection and removal events, each given by position.
 */
package com.sytaDor.thumbnail;

public interface TabActionListener {

    void onTabSelected(int position);

    void onTabRemoved(int position);
}
