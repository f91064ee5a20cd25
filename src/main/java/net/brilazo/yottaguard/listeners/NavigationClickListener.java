/*
 * Declares a single callback that reports a navigation click by its integer position.
 */
package net.brilazo.yottaguard.listeners;

public interface NavigationClickListener {
    void onNavigationClick(int position);
}
