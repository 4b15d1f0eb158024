package com.dorbevo.bsmaps;

/**
 * Static counters that live for the process and start again at zero with it.
 */
public class Counters {

    static int loadCount = 0;
    static int errorCount = 0;
}
