/*
 * Holds a level and an enabled flag, which change only together through setState and start as 0
 * and false; nothing checks a level against the 0 to 3 constants.
 */
package com.dorbevo.bsmaps;

public class StateHolder {
    static int stateNone = 0;
    static int stateOne = 1;
    static int stateTwo = 2;
    static int stateThree = 3;

    private int level = 0;
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setState(int level, boolean enabled) {
        this.level = level;
        this.enabled = enabled;
    }

    public int getLevel() {
        return level;
    }
}
