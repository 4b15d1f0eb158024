/*
 * Empty hook; ProfileFragment overrides onLoadMaps to fetch the next page of maps.
 */
package com.dorbevo.bsmaps;

public class LoadMapsListener {
    public void onLoadMaps() {

    }
}
