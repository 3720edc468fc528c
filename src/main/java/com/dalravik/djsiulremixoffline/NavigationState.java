package com.dalravik.djsiulremixoffline;

/**
 * Navigation bookkeeping that a dashboard resets when it leaves for an entry.
 */
final class NavigationState {

    /**
     * Static, so every caller reads and changes the same values.
     */
    static boolean pending;
    static int count;

    private NavigationState() {
    }
}
