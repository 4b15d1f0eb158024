/*
 * Holds two empty hook methods that do nothing unless overridden.
 */
package com.dorbevo.bsmaps;

public class Callbacks {
    public void onMapIdChanged() {

    }
    public void onLoadMapName() {

    }
}
