package net.brilazo.yottaguard.listeners;

/**
 * Implemented by the host so the navigation drawer can report which position was selected.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);
}
