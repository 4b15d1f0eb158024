package com.dorbevo.bsmaps;

/**
 * The screen size in pixels, stored at launch; static, so it lives for the process.
 */
public class Counters {

    static int screenWidth = 0;
    static int screenHeight = 0;
}
